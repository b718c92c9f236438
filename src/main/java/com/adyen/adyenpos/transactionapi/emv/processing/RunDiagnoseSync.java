/*
 * Converts one LogEvent into a diagnoseSync message and sends it to the PSP sync endpoint. The
 * request combines the event's fields with the Android device id, the stored app id and a fixed
 * Android platform value. The reply is parsed into a DiagnoseSyncResponse. Failures are swallowed
 * without logging, and the method then returns null.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.provider.Settings;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.DiagnoseSyncRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.DiagnoseSyncResponse;
import com.adyen.library.LogEvent;
import com.adyen.services.posregistersync.PaymentDevicePlatform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class to execute DiagnoseSync xml message
 */
public class RunDiagnoseSync {

    private static final String tag = "adyen-lib-" + RunDiagnoseSync.class.getSimpleName();

    /**
     * Main run method
     *
     * @param event LogEvent to send through the DiagnoseSync message
     * @return DiagnoseSyncResponse
     */
    public static DiagnoseSyncResponse run(LogEvent event, Context context) {
        DiagnoseSyncResponse response = null;

        try {
            // Building the request sits inside the try block, so a failure while building also
            // makes the method return null.
            DiagnoseSyncRequest request = createDiagnoseSyncRequest(event, context);
            String responseXml = (String) RunSoapRequest.exchangeWithPspSync("diagnoseSync", request.getXmlMessage(), context);
            response = DiagnoseSyncResponse.parseXml(responseXml);
        } catch (Exception e) {
            // This error needs no logging, only return the response
        }

        return response;
    }

    /**
     * Creates an DiagnoseSync xml message
     *
     * @param event LogEvent
     * @return DiagnoseSyncRequest
     */
    private static DiagnoseSyncRequest createDiagnoseSyncRequest(LogEvent event, Context context) {
        DiagnoseSyncRequest diagnoseSyncRequest = new DiagnoseSyncRequest();

        diagnoseSyncRequest.setUniqueTerminalId(event.getUniqueTerminalId());
        diagnoseSyncRequest.setData(event.getData());
        // The event time in epoch milliseconds is formatted in the device's default time zone with
        // millisecond precision, and Locale.US keeps the digits in ASCII.
        diagnoseSyncRequest.setTimeStamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(event.getTimeStamp())));
        diagnoseSyncRequest.setPaymentDevicePlatform(PaymentDevicePlatform.Android);

        // The configured-name field carries the device's Settings.Secure ANDROID_ID, not a name
        // that the user has set.
        diagnoseSyncRequest.setPosRegisterConfiguredName(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        diagnoseSyncRequest.setAppId(new Preferences(context).getAppId());
        diagnoseSyncRequest.setComponent(event.getComponent());
        diagnoseSyncRequest.setComponentDetail(event.getComponentDetail());
        diagnoseSyncRequest.setEventType(event.getEventType());
        diagnoseSyncRequest.setKey1(event.getKey1());
        diagnoseSyncRequest.setKey2(event.getKey2());
        diagnoseSyncRequest.setKey3(event.getKey3());

        return diagnoseSyncRequest;
    }
}
