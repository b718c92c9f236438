/*
 * Forwards each PaymentClient call to whichever inner client is current at call time; package code
 * can swap that client through setPaymentClient, and isDevicePrepared is the only method that
 * checks its argument first.
 */
package de.talnetec.payment;

import java.util.List;

/**
 * Public payment client that delegates all calls to an internal {@link PaymentClient}.
 */
public class Talnetec implements PaymentClient {
    /**
     * Not final, so setPaymentClient can replace it after construction.
     */
    private PaymentClient paymentClient;

    Talnetec(PaymentClient paymentClient) {
        this.paymentClient = paymentClient;
    }

    @Override
    public void prepareDevice(final PairedDevice pairedDevice, DevicePreparationListener listener) {
        paymentClient.prepareDevice(pairedDevice, listener);
    }

    @Override
    public Device prepareDeviceAndWait(PairedDevice pairedDevice) {
        return paymentClient.prepareDeviceAndWait(pairedDevice);
    }

    @Override
    public List<PairedDevice> getPairedDevices() {
        return paymentClient.getPairedDevices();
    }

    @Override
    public PaymentTask createPaymentTask(PaymentRequest paymentRequest, Device device) {
        return paymentClient.createPaymentTask(paymentRequest, device);
    }

    @Override
    public boolean isDevicePrepared(String deviceId) {
        // A null id is rejected here and never reaches the inner client.
        if (deviceId == null) {
            throw new IllegalArgumentException("Device id can not be null");
        }
        return paymentClient.isDevicePrepared(deviceId);
    }

    // replaces the instance of the internal payment client
    void setPaymentClient(PaymentClient paymentClient) {
        this.paymentClient = paymentClient;
    }
}
