package com.adyen.library.real;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.adyen.library.BtScanListener;
import com.adyen.library.DeviceInfo;

/**
 * Bluetooth discovery of terminals (names starting with "adyen" or "talnetec", as in
 * getDeviceList). Every terminal found goes to the listener, then onBtScanFinished when discovery
 * ends or is stopped.
 */
public class BtScanner {

    private final Context context;

    public BtScanner(Context context) {
        this.context = context;
    }

    public void scanAvailableBtDevices(final BtScanListener listener) {
        BluetoothAdapter adapter = BtConnection.getDefaultAdapter();
        if (adapter == null) {
            listener.onBtScanFinished();
            return;
        }
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    report((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE), listener);
                } else {
                    context.unregisterReceiver(this);
                    listener.onBtScanFinished();
                }
            }
        };
        context.registerReceiver(receiver, filter);
        if (!adapter.startDiscovery()) {
            context.unregisterReceiver(receiver);
            listener.onBtScanFinished();
        }
    }

    /**
     * Ends a running discovery; the scanning receiver then reports onBtScanFinished.
     */
    public void stopScanBtDevices() {
        BtConnection.cancelDiscovery();
    }

    /**
     * Reports the device to the listener if it is a terminal.
     */
    static void report(BluetoothDevice device, BtScanListener listener) {
        String name = device.getName();
        if (name != null && (name.startsWith("adyen") || name.startsWith("talnetec"))) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setDeviceId(device.getAddress());
            deviceInfo.setFriendlyName(name);
            deviceInfo.setConnectionType(DeviceInfo.TYPE_BT);
            deviceInfo.setPaired(device.getBondState() == BluetoothDevice.BOND_BONDED);
            listener.onBtDeviceFound(deviceInfo);
        }
    }
}
