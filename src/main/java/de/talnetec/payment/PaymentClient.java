/*
 * Package-private contract for preparing a paired device by callback or by blocking, listing
 * paired devices, checking whether one is prepared, and creating payment tasks.
 */
package de.talnetec.payment;

import java.util.List;

/**
 * Implemented by TalnetecPaymentClient, one instance per registration.
 */
interface PaymentClient {

    void prepareDevice(PairedDevice pairedDevice, DevicePreparationListener listener);

    Device prepareDeviceAndWait(PairedDevice pairedDevice);

    List<PairedDevice> getPairedDevices();

    boolean isDevicePrepared(String deviceId);

    PaymentTask createPaymentTask(PaymentRequest paymentRequest, Device device);

}
