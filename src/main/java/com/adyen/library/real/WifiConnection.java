package com.adyen.library.real;

import android.content.Context;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.transactionapi.emv.processing.RunSoapRequest;
import com.adyen.library.util.Util;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.io.IOException;

/**
 * A Wi-Fi device keeps no open link: each call is an HTTPS request to its PosRegister service, so
 * "connected" means that service answers.
 */
public class WifiConnection {

    public static void connectDevice(String deviceId, Context context) throws IOException {
        if (!isActive(deviceId, context)) {
            throw new IOException("Device " + deviceId + " is not reachable");
        }
    }

    public static boolean isActive(String deviceId, Context context) {
        String soapVersion = new DevicePreferences(context).getSoapVersion();
        if (Text.isEmptyOrNull(soapVersion)) {
            soapVersion = RunSoapRequest.DEFAULT_SOAP_VERSION;
        }
        String url = String.format(RunSoapRequest.WIFI_REMOTE_URL, Util.digitsToAddress(deviceId, context), soapVersion);
        return UrlPostClient.isReachable(url, true);
    }
}
