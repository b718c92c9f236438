package com.talnetec.payment.api;

import android.content.Intent;

import java.util.Map;

/**
 * Interface to be implemented in your activity so it will receive the results of the transactions
 */
public interface TalnetecResponseListener {

    /**
     * Called when handleIntent has been called with a request code that does not belong to this API.
     * @param data the unchanged data during the onActivityResult method
     */
    public void onNoTalnetecResponse(Intent data);


    /**
     * This method is called after the completion of the {@link TalnetecApi#openSalesHistory(android.app.Activity)} method.
     */
    public void onOpenSalesHistoryFinished();


    /**
     * This method is called after the completion of the {@link TalnetecApi#openTransactionDetails(android.app.Activity, String, boolean)} method.
     * @param originalTransactionOrderId the orderId of the transaction on which the details have been opened,
     *                                   null if no status was returned.
     * @param receipt a Map with the returned transaction data
     * @param status the completion status
     */
    public void onOpenTransactionDetailsFinished(String originalTransactionOrderId, Map<String, String> receipt, OpenTransactionDetailsCompletedStatus status);

    /**
     * This method is called after the completion of the {@link TalnetecApi#initiatePayment(android.app.Activity, String, TransactionRequest)} method.
     * @param paymentOrderId the orderId of the initial payment,
     *                       null if no status was returned.
     * @param transactionRequest the transaction request that was initiated earlier.
     * @param receipt a Map with the returned transaction data
     * @param status the completion status, CANCELLED if no status was returned
     * @see PaymentCompletedStatus
     */

    public void onPaymentFinished(String paymentOrderId, TransactionRequest transactionRequest, Map<String, String> receipt, PaymentCompletedStatus status);

}
