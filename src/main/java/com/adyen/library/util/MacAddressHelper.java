/*
 * Reports device identifiers: the Bluetooth address via BtConnection, the Wi-Fi MAC from
 * WifiManager and the ANDROID_ID setting. The Wi-Fi and Android ID lookups use a static Context
 * that only the one-argument constructor sets, so one must be constructed first; each new instance
 * replaces it for all callers.
 */
package com.adyen.library.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.adyen.library.real.BtConnection;

public class MacAddressHelper {

    private static final String tag = "adyen-lib-" + MacAddressHelper.class.getSimpleName();

    static Context context;

    public MacAddressHelper(){}

    public MacAddressHelper(Context context){
        MacAddressHelper.context = context;
    }

    public static String getBluetoothMacAddress() {
        return BtConnection.getAddress();
    }

    public static String getWifiMacAddress() {

        String wifiMacAddress = null;
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Without a Wi-Fi service the result stays null.
        if (wifiMan != null) {
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            wifiMacAddress = wifiInf.getMacAddress();
        }

        return wifiMacAddress;
    }

    public static String getAndroidDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
