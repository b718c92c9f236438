/*
 * Builds a cancel-or-refund or scheduled-refund modification request from RefundData and merchant
 * preferences, then sends it to the PSP with the request type as the SOAP action. The reply is
 * parsed into a ModificationResponse, and run always returns a non-null response. When parsing
 * gives no object or no result, or the exchange throws, checkErrors fills the response's error
 * with the first non-empty message it finds, searching the SOAP fault, then the HTML error, then
 * the exception text.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.text.TextUtils;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.modificationapi.CancelOrRefundPosModificationRequest;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.payment.PosRequestData;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;

/**
 * Class to execute CancelOrRefundPosPayment and ScheduleRefund SoapRequest
 */
public class RunCancelOrRefundPosPayment {

    public static final String CANCEL_OR_REFUND = "cancelOrRefund";
    public static final String SCHEDULE_REFUND = "scheduleRefund";

    private static final String tag = "adyen-lib-" + RunCancelOrRefundPosPayment.class.getSimpleName();

    /**
     * requestType is used both as the request's type and as the SOAP action name, so callers pass
     * one of the two constants above.
     */
    public static ModificationResponse run(Context context, String requestType, RefundData refundData) {
        CancelOrRefundPosModificationRequest request = createModificationRequest(context, requestType, refundData);
        String responseXml = null;
        // Starting with an empty response means the catch block always has an object to attach an
        // error to, even when the exchange throws before parsing.
        ModificationResponse response = new ModificationResponse();

        try {
            responseXml = (String) RunSoapRequest.exchangeWithPspPos(requestType, request.getXmlMessage(), context);

            // Create response object
            response = ModificationResponse.parseXml(responseXml);
            // A parsed object without an inner response is treated as a failure, the same as a
            // null parse result.
            if (response == null || response.getResponse() == null) {
                if (response == null) {
                    response = new ModificationResponse();
                }
                checkErrors(response, responseXml, null);
            }
        } catch (Exception e) {
            LogDiagnose.e(tag, "ERROR: ", e, false);
            // responseXml is still null here if the exchange itself threw, so only the exception
            // message can supply the error.
            checkErrors(response, responseXml, e.getMessage());
        }

        // The log line is written on both the success path and the error path.
        LogDiagnose.i(tag, String.format("run CancelOrRefundPayment[%s] completed", request), DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);
        return response;
    }

    private static CancelOrRefundPosModificationRequest createModificationRequest(Context context, String requestType, RefundData refundData) {
        Preferences preferences = new Preferences(context);
        CancelOrRefundPosModificationRequest request = new CancelOrRefundPosModificationRequest(requestType);
        PosRequestData posRequestData = new PosRequestData();

        request.setMerchantAccount(preferences.getMerchantAccount());
        request.setModificationAmount(refundData.getModificationAmount());
        request.setOriginalReference(refundData.getOriginalReference());
        request.setReference(refundData.getReference());
        // The amount is sent as the decimal string of the minor-unit value, so a value of 1250
        // becomes "1250".
        posRequestData.setAmountAuthorised(Long.toString(refundData.getModificationAmount().getValue()));
        posRequestData.setOriginatorsTransactionReference(refundData.getOriginatorsTransactionReference());
        posRequestData.setSrcId(refundData.getSrcId());
        posRequestData.setTenderReference(refundData.getTenderReference());
        posRequestData.setTerminalIdentification(refundData.getTerminalIdentification());
        posRequestData.setTransactionType("20");
        // The transaction reference number is filled with the tender reference, so both fields
        // carry the same value.
        posRequestData.setTrxRefNum(refundData.getTenderReference());
        posRequestData.setUniqueTerminalId(refundData.getUniqueTerminalId());
        request.setPosRequestData(posRequestData);

        return request;
    }

    private static void checkErrors(ModificationResponse response, String responseXml, String message) {
        // Request was not successful, just return an error response
        String error = Util.getSoapError(responseXml);
        if (TextUtils.isEmpty(error)) error = Util.getHtmlError(responseXml);
        if (TextUtils.isEmpty(error)) error = Util.extractExceptionMessage(message);
        response.setError(error);
    }
}
