/*
 * Runs in the background to undo payments that are waiting for a technical reversal.
 * doInBackground first checks that the device is online and that the payment server URL is
 * reachable. It then loads the stored payments whose processing state is one of the reversal
 * states, builds refund data for each, and sends a cancel-or-refund request. A payment whose
 * request is accepted is marked ERROR and Reversed and saved back through the same DAO.
 * onPostExecute only logs completion.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.adyen.adyenpos.DAO.InitiatedTransaction;
import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunCancelOrRefundPosPayment;
import com.adyen.library.Payment;
import com.adyen.library.ProcessingState;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.util.List;

/**
 * Technical reversal task, it cancels or refunds the payments that are waiting for a technical reversal
 */
public class TechnicalReversalTask extends AsyncTask<Void, Void, Void> {

    // logging instrumentation
    private static final String tag = "adyen-lib-" + TechnicalReversalTask.class.getSimpleName();

    /**
     * Used for the online check and for sending each refund request.
     */
    private Context context;

    public TechnicalReversalTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        LogDiagnose.d(tag, "Technical reversal task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, false);

        // try to reverse the technical reversals
        try {

            // Both checks must pass. When the device is offline or the URL is unreachable, nothing
            // is loaded and every stored payment stays as it was.
            if (UrlPostClient.isOnLine(context) && UrlPostClient.isReachable(Constants.getPspPosUrl(), false)) {
                List<Payment> paymentsToBeReversed = InitiatedTransactionDAO.getInstance().retrievePaymentsByProcessingStates(Util.getTechnicalReversalStates(), false);

                // A null list means there is nothing to reverse, and an empty list just skips the
                // loop.
                if (paymentsToBeReversed != null) {

                    for (Payment payment : paymentsToBeReversed) {

                        RefundData refundData = Util.getRefundData(payment);

                        // A null response skips this payment without touching its stored state,
                        // and the loop moves on to the next payment.
                        ModificationResponse refundResponse = RunCancelOrRefundPosPayment.run(context, "cancelOrRefund", refundData);
                        if (refundResponse != null) {

                            // Any non-empty error text ends the whole task at once, so payments
                            // after this one in the list are not attempted in this run.
                            if (!Text.isEmptyOrNull(refundResponse.getError())) {
                                LogDiagnose.d(tag, String.format("Refund failed: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_NOT_SCHEDULED, false);
                                if ("HTTP Status 401".equalsIgnoreCase(refundResponse.getError())) {
                                    return null;
                                }
                                return null;
                            }

                            // save the fact that the refund was scheduled and that
                            // the tender was placed in state ERROR, so no further
                            // technical reversal will be attempted.
                            if (refundResponse.getResponse() != null) {
                                // Only a non-null response body counts as submitted. A response
                                // with neither an error nor a body leaves the payment unchanged.
                                LogDiagnose.d(tag, String.format("Refund submitted: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);

                                payment.setStatus(TenderStates.ERROR.name());
                                payment.setProcessingState(ProcessingState.Reversed.name());
                                InitiatedTransactionDAO.getInstance().storePayment(InitiatedTransaction.getInitiatedTransaction(payment));
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception from the checks, the DAO or a request is logged and swallowed.
            // Payments already saved stay saved, and later ones are not attempted.
            LogDiagnose.e(tag, "", e, false);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result)  {
        // Runs on the UI thread after doInBackground, including when it returned early.
        LogDiagnose.d(tag, "Technical reversal task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, false);
        super.onPostExecute(result);
    }

}
