package de.talnetec.payment;

/**
 * Receives either the prepared Device or the TalnetecError describing why preparation failed.
 */
public interface DevicePreparationListener {

    void onDone(Device device);

    void onError(TalnetecError talnetecError);

}
