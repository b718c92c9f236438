package com.adyen.library;

/**
 * Receives the Bluetooth devices found by a scan, one call per device, then the end of the scan.
 */
public interface BtScanListener {

    void onBtDeviceFound(DeviceInfo deviceInfo);

    void onBtScanFinished();
}
