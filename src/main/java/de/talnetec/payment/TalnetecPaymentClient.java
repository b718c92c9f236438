/*
 * Implements the payment client on top of the terminal library and the backend facade. These come
 * in through the constructor together with a task executor, a callback executor, a merchant event
 * logger and a card type identifier. Each preparation or payment call checks its arguments, then
 * builds a new task object that gets these shared collaborators. The client keeps no per-call
 * state. Listing devices and checking readiness query the terminal library directly.
 */
package de.talnetec.payment;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

class TalnetecPaymentClient implements PaymentClient {
    private final PhpBackendApiFacade phpBackendApiFacade;
    private final Executor callbackExecutor;
    private final Executor taskExecutor;
    private final AdyenTerminalLibrary adyenTerminalLibrary;
    private final EventMerchantLogger eventLogger;
    private final CardTypeIdentifier cardTypeIdentifier;

    TalnetecPaymentClient(PhpBackendApiFacade phpBackendApiFacade, Executor taskExecutor, Executor callbackExecutor, AdyenTerminalLibrary adyenTerminalLibrary, EventMerchantLogger eventLogger, CardTypeIdentifier cardTypeIdentifier) {
        this.phpBackendApiFacade = phpBackendApiFacade;
        this.callbackExecutor = callbackExecutor;
        this.taskExecutor = taskExecutor;
        this.adyenTerminalLibrary = adyenTerminalLibrary;
        this.eventLogger = eventLogger;
        this.cardTypeIdentifier = cardTypeIdentifier;
    }

    /**
     * Creates a separate DevicePreparationTask for each call and starts it asynchronously. A null
     * device fails at once with NullPointerException, before any task exists.
     */
    @Override
    public void prepareDevice(PairedDevice pairedDevice, DevicePreparationListener listener) {
        if (pairedDevice == null) {
            throw new NullPointerException("Null device can not be added.");
        }
        DevicePreparationTask task = new DevicePreparationTask(pairedDevice, adyenTerminalLibrary, eventLogger, taskExecutor, callbackExecutor);
        task.startAsync(listener);
    }

    /**
     * Same setup as prepareDevice, but it blocks in startAndWait and returns the prepared Device.
     */
    @Override
    public Device prepareDeviceAndWait(PairedDevice pairedDevice) {
        if (pairedDevice == null) {
            throw new NullPointerException("Null device can not be added.");
        }
        DevicePreparationTask task = new DevicePreparationTask(pairedDevice, adyenTerminalLibrary, eventLogger, taskExecutor, callbackExecutor);
        return task.startAndWait();
    }

    /**
     * Converts each Bluetooth device reported by the terminal library into a PairedDevice built
     * from its address and name. If nothing is paired, the result is an empty list. The result
     * cannot be modified.
     */
    @Override
    public List<PairedDevice> getPairedDevices() {
        Set<BluetoothDevice> pairedTalnetecDevices = adyenTerminalLibrary.getPairedTalnetecDevices();
        List<PairedDevice> pairedDevices = new ArrayList<>(pairedTalnetecDevices.size());
        for (BluetoothDevice pairedTalnetecDevice : pairedTalnetecDevices) {
            pairedDevices.add(new PairedDevice(pairedTalnetecDevice.getAddress(), pairedTalnetecDevice.getName()));
        }
        return Collections.unmodifiableList(pairedDevices);
    }

    /**
     * The device is checked before the request, so when both are null the exception names the
     * device.
     */
    @Override
    public PaymentTask createPaymentTask(PaymentRequest paymentRequest, Device device) {
        if (device == null) {
            throw new NullPointerException("Can not make payment when device is null");
        }
        if (paymentRequest == null) {
            throw new NullPointerException("Can not make payment with null payment request");
        }
        return new PaymentTask(device, paymentRequest, adyenTerminalLibrary, phpBackendApiFacade, cardTypeIdentifier, eventLogger, taskExecutor, callbackExecutor);
    }

    /**
     * Unlike the other methods, a null argument here raises IllegalArgumentException instead of
     * NullPointerException.
     */
    @Override
    public boolean isDevicePrepared(String deviceId) {
        if (deviceId == null) {
            throw new IllegalArgumentException("Device id can not be null");
        }

        AdyenTerminalData adyenDevice = adyenTerminalLibrary.getDefaultTerminal();
        // True only when a default terminal exists, its id equals deviceId and it is currently
        // connected. A matching but disconnected terminal gives false.
        return adyenDevice != null && adyenDevice.getId().equals(deviceId) && adyenTerminalLibrary.isDefaultTerminalConnected();
    }
}
