package de.talnetec.payment;

/**
 * Subtype of TalnetecError for a terminal that is not connected over Bluetooth.
 */
public class BluetoothError extends TalnetecError {

    public BluetoothError(String detailMessage) {
        super(detailMessage);
    }
}
