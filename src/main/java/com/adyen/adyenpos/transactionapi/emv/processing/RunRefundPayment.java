/*
 * Sends a refund modification for an earlier payment to the payment service's "refund" operation
 * and returns a ModificationResponse. The request carries the merchant account from preferences
 * plus the amount and references from RefundData. When the reply has no response value, or the
 * exchange fails, checkErrors fills in an error text so the caller gets a result object instead of
 * an exception.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.text.TextUtils;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.modificationapi.RefundPaymentRequest;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;

public class RunRefundPayment {

    private static final String tag = "adyen-lib-" + RunRefundPayment.class.getSimpleName();

    public static ModificationResponse run(Context context, RefundData refundData) {

        RefundPaymentRequest refundPaymentRequest = createRefundPaymentRequest(context, refundData);
        // Created up front so checkErrors has an object to write to when the exchange or the parse
        // throws before a parsed response exists.
        ModificationResponse refundPaymentResponse = new ModificationResponse();

        String response = null;
        try {

            response = (String) RunSoapRequest.exchangeWithPspPayment("refund", refundPaymentRequest.getXmlMessage(), context);
            refundPaymentResponse = ModificationResponse.parseXml(response);
            // A parsed reply with no response value is treated as a failure. A null parse result
            // is returned as null, with no error text.
            if (refundPaymentResponse != null && refundPaymentResponse.getResponse() == null) {
                checkErrors(refundPaymentResponse, response, null);
            }

        } catch (Exception e) {
            LogDiagnose.e(tag, "ERROR: ", e, false);
            // If the exchange itself threw, response is still null here, so the lookup falls
            // through to the exception message.
            checkErrors(refundPaymentResponse, response, e.getMessage());
        }

        LogDiagnose.i(tag,
                String.format("run RefundPaymentRequest[%s] completed", refundPaymentRequest),
                DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);

        return refundPaymentResponse;
    }

    private static RefundPaymentRequest createRefundPaymentRequest(Context context, RefundData refundData) {

        // get preferences
        Preferences prefs = new Preferences(context);

        // set up data
        RefundPaymentRequest refundPaymentRequest = new RefundPaymentRequest();

        refundPaymentRequest.setMerchantAccount(prefs.getMerchantAccount());
        refundPaymentRequest.setModificationAmount(refundData.getModificationAmount());
        refundPaymentRequest.setOriginalReference(refundData.getOriginalReference());
        refundPaymentRequest.setReference(refundData.getReference());

        return refundPaymentRequest;
    }

    /**
     * Error text is chosen in priority order: a SOAP fault in the body, then an HTML error page,
     * then the cleaned exception message. TextUtils.isEmpty treats null and "" alike at each step.
     */
    private static void checkErrors(ModificationResponse modificationResponse, String response, String exceptionMessage) {
        String error = Util.getSoapError(response);
        if (TextUtils.isEmpty(error)) {
            error = Util.getHtmlError(response);
        }
        if (TextUtils.isEmpty(error)) {
            error = Util.extractExceptionMessage(exceptionMessage);
        }
        modificationResponse.setError(error);
    }

}
