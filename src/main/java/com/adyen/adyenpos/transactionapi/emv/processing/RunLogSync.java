package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;

import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.LogSyncRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.LogSyncResponse;
import com.adyen.library.LogEvent;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.PaymentDevicePlatform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class to execute LogSync xml message
 */
public class RunLogSync {

    private static final String tag = "adyen-lib-" + RunLogSync.class.getSimpleName();

    /**
     * Main run method
     *
     * @param event LogEvent to send through the LogSync message
     * @param pspReference String transaction reference of corresponding transaction
     * @return LogSyncResponse
     */
    public static LogSyncResponse run(LogEvent event, String pspReference, Context context) {
        LogSyncResponse response = null;

        try {
            LogSyncRequest request = createLogSyncRequest(event, pspReference);
            String responseXml = (String) RunSoapRequest.exchangeWithPspSync("logSync", request.getXmlMessage(), context);
            response = LogSyncResponse.parseXml(responseXml);
        } catch (Exception e) {
            LogDiagnose.e(tag, "ERROR: ", e, false);
            // Don't return an error response
        }

        return response;
    }

    /**
     * Creates an LogSync xml message
     *
     * @param event LogEvent
     * @param pspReference String transaction reference of corresponding transaction
     * @return LogSyncRequest
     */
    private static LogSyncRequest createLogSyncRequest(LogEvent event, String pspReference) {
        LogSyncRequest request = new LogSyncRequest();

        request.setPspReference(pspReference);
        request.setTenderReference(event.getTenderReference());
        request.setUniqueTerminalId(event.getUniqueTerminalId());
        request.setLogData(event.getData());
        request.setTimeStamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(event.getTimeStamp())));
        request.setPaymentDevicePlatform(PaymentDevicePlatform.Android);

        return request;
    }
}
