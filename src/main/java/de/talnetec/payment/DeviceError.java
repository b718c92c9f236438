package de.talnetec.payment;

/**
 * Subtype of TalnetecError. Every constructor only passes its arguments through.
 */
public class DeviceError extends TalnetecError {

    public DeviceError() {
    }

    public DeviceError(String detailMessage) {
        super(detailMessage);
    }

    public DeviceError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DeviceError(Throwable throwable) {
        super(throwable);
    }
}
