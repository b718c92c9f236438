package com.adyen.library;

/**
 * Progress and result of adding a device or reading its identity.
 */
public interface AddDeviceListener {

    enum ProcessStatus {
        PREPARING, IDENTIFY, REGISTER, SYNCACTION, SYNCDEVICE, VERIFY
    }

    enum CompletedStatus {
        OK, ERROR, ERROR_NONETWORK, ERROR_NOROUTE, ERROR_IDENTIFY, ERROR_REGISTER, ERROR_SYNCACTION,
        ERROR_SYNCDEVICE, ERROR_VERIFY, TIMEOUT
    }

    void onProgress(ProcessStatus status, String message);

    /**
     * deviceData is null when the device was not identified.
     */
    void onAddDeviceComplete(CompletedStatus status, String message, DeviceData deviceData);
}
