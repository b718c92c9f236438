package com.adyen.library.callbacks;

import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.library.DeviceInfo;

/**
 * Connection events of the default device. Called off the main thread.
 */
public interface TerminalConnectionListener {

    void onConnected(DeviceInfo deviceInfo);

    void onDisconnected(DeviceInfo deviceInfo);

    void onConnecting(DeviceInfo deviceInfo, int attempt);

    void onConnectingFailed(DeviceInfo deviceInfo, String message);

    /**
     * Called for every status; deviceInfo is null without a default device.
     */
    void onStatusChanged(TerminalConnectionStatus status, DeviceInfo deviceInfo, String message);
}
