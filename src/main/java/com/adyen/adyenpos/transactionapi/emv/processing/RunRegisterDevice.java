/*
 * Registers the terminal with the registration service. It sends the merchant account and app ID
 * from Preferences, plus the terminal's identity and version details from DevicePreferences. No
 * password is passed, so authentication relies on the stored user name and token. After a Failed
 * result, if the stored token is less than a minute old, run sleeps and then calls itself again.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.text.TextUtils;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.RegisterDeviceRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.RegisterDeviceResponse;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;

public class RunRegisterDevice {

    private static final String tag = "adyen-lib-" + RunRegisterDevice.class.getSimpleName();
    /**
     * Token age in milliseconds below which a Failed registration is retried after a wait.
     */
    private static final long MINIMAL_TOKEN_AGE_BEFORE_UTILIZE = 60000;

    public static RegisterDeviceResponse run(Context context) {

        RegisterDeviceRequest registerDeviceRequest = createRegisterDeviceRequest(context);
        RegisterDeviceResponse registerDeviceResponse = new RegisterDeviceResponse();

        String response = null;
        try {

            response = (String) RunSoapRequest.exchangeWithPspRegister("registerDevice", registerDeviceRequest.getXmlMessage(), context, null);
            registerDeviceResponse = RegisterDeviceResponse.parseXml(response);

        } catch (Exception e) {
            LogDiagnose.e(tag, "ERROR: ", e, false);

            String error = Util.getSoapError(response);

            if (TextUtils.isEmpty(error)) {
                error = Util.getHtmlError(response);
            }

            // Only when no SOAP fault or HTML error page was found does this branch set the status
            // to Failed and fall back to the exception message.
            if (error == null) {
                registerDeviceResponse.setRegisterDeviceStatus(com.adyen.services.posregistration.RegisterDeviceResponse.RegisterDeviceStatus.Failed);
                error = Util.extractExceptionMessage(e.getMessage());
            }

            registerDeviceResponse.soaperror = error;

        }

        // Retry rule: when the status is Failed and the token is younger than
        // MINIMAL_TOKEN_AGE_BEFORE_UTILIZE, wait half the remaining time and call run again. For
        // example, a token 20000 ms old leaves 40000 ms, so the thread sleeps 20000 ms. The retry
        // recomputes the age and, if it fails again, waits about half of the new remainder. A null
        // parse result skips this check.
        if (registerDeviceResponse != null
                && registerDeviceResponse.getRegisterDeviceStatus() == com.adyen.services.posregistration.RegisterDeviceResponse.RegisterDeviceStatus.Failed) {
            Preferences preferences = new Preferences(context);
            long tokenTime = preferences.getTokenTime();
            // The age is the current time minus getTokenTime, so the stored time must be in epoch
            // milliseconds.
            long tokenAge = System.currentTimeMillis() - tokenTime;

            if (tokenAge < MINIMAL_TOKEN_AGE_BEFORE_UTILIZE) {

                long sleeptime = (MINIMAL_TOKEN_AGE_BEFORE_UTILIZE - tokenAge) / 2;
                String s = String.format("sleeping for %s milliseconds before use token", sleeptime);
                try {
                    Thread.sleep(sleeptime);
                    registerDeviceResponse = run(context);
                } catch (InterruptedException ie) {
                    LogDiagnose.e(tag, "", ie, false);
                }
            }
        }

        return registerDeviceResponse;

    }

    /**
     * A separate Preferences instance is created for each of the two values read from it.
     */
    private static RegisterDeviceRequest createRegisterDeviceRequest(Context context) {
        DevicePreferences devicePreferences = new DevicePreferences(context);

        RegisterDeviceRequest registerDeviceRequest = new RegisterDeviceRequest();
        registerDeviceRequest.setMerchantAccount(new Preferences(context).getMerchantAccount());
        registerDeviceRequest.setAppId(new Preferences(context).getAppId());
        registerDeviceRequest.setTerminalId(devicePreferences.getTerminalId());
        registerDeviceRequest.setTerminalSerialNumber(devicePreferences.getSerialNumber());
        registerDeviceRequest.setTerminalType(devicePreferences.getBrandModel());
        registerDeviceRequest.setTerminalApiVersion(devicePreferences.getApiVersion());
        registerDeviceRequest.setTerminalHardwareVersion(devicePreferences.getHardwareVersion());
        registerDeviceRequest.setTerminalOsVersion(devicePreferences.getOsVersion());

        return registerDeviceRequest;

    }

}
