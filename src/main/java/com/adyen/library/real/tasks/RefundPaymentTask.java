/*
 * Submits a refund described by RefundData, or stores it locally when the PSP payment URL cannot
 * be reached, and reports the outcome to an optional RefundCompleteListener. doInBackground picks
 * a CompletedStatus: QUEUED after storing the refund as PENDING, OK after storing it as SUBMITTED,
 * ERROR_BADCREDENTIALS for a 401 error text, and ERROR otherwise. onPostExecute maps each status
 * to a localized message.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.adyen.adyenpos.DAO.RefundDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunRefundPayment;
import com.adyen.library.R;
import com.adyen.library.RefundCompleteListener;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;

public class RefundPaymentTask extends AsyncTask<Object, String, RefundCompleteListener.CompletedStatus> {

    private static final String tag = String.format("adyen-lib-%s", RefundPaymentTask.class.getSimpleName());
    private RefundCompleteListener refundCompleteListener;
    private Context context;

    public RefundPaymentTask(Context context, RefundCompleteListener refundCompleteListener) {
        this.refundCompleteListener = refundCompleteListener;
        this.context = context;
    }

    @Override
    protected RefundCompleteListener.CompletedStatus doInBackground(Object... params) {
        // Only the first argument is read, and it must be a RefundData or the cast throws.
        RefundData refundData = (RefundData) params[0];
        // Being offline and the URL being unreachable are handled the same way: the refund is
        // queued instead of sent.
        if (!UrlPostClient.isOnLine(context) || !UrlPostClient.isReachable(Constants.getPspPaymentUrl(), false)) {
            // no connection -> save data as pending
            refundData.setStatus(RefundData.Status.PENDING);
            // The refund is saved with PENDING status before QUEUED is returned.
            RefundDAO.getInstance().storeRefund(refundData);

            LogDiagnose.d(tag, String.format("Refund queued: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);

            return RefundCompleteListener.CompletedStatus.QUEUED;
        } else {
            ModificationResponse response = RunRefundPayment.run(context, refundData);
            if (response != null) {
                if (response.getError() != null) {
                    // Only the exact error text "HTTP Status 401", compared ignoring case, maps to
                    // bad credentials. On either error result the refund is not stored.
                    if ("HTTP Status 401".equalsIgnoreCase(response.getError())) {
                        return RefundCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS;
                    }
                    return RefundCompleteListener.CompletedStatus.ERROR;
                } else if (response.getResponse() != null) {
                    // success
                    refundData.setStatus(RefundData.Status.SUBMITTED);
                    // SUBMITTED is stored only when the reply carries a body and no error.
                    RefundDAO.getInstance().storeRefund(refundData);
                }
            }

            // A null response, or one with neither an error nor a body, is reported as ERROR.
            if (response == null || response.getResponse() == null) {
                return RefundCompleteListener.CompletedStatus.ERROR;
            }
            LogDiagnose.d(tag, String.format("Refund submitted: %s", refundData),
                    DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);

            return RefundCompleteListener.CompletedStatus.OK;
        }
    }

    @Override
    protected void onPostExecute(RefundCompleteListener.CompletedStatus refundCompletedStatus) {
        LogDiagnose.d(tag, "Refund payment task completed",DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, false);

        LogDiagnose.d(tag, String.format("refundCompleteListener.onRefundComplete: %s", refundCompletedStatus), false);

        if (refundCompleteListener != null) {
            // A status outside the three named ones, including null, is reported with the
            // refund-failure message.
            if (RefundCompleteListener.CompletedStatus.QUEUED == refundCompletedStatus) {
                refundCompleteListener.onRefundComplete(RefundCompleteListener.CompletedStatus.QUEUED,
                        context.getString(R.string.transaction_refund_queued));
            } else if (RefundCompleteListener.CompletedStatus.OK == refundCompletedStatus) {
                refundCompleteListener.onRefundComplete(RefundCompleteListener.CompletedStatus.OK,
                        context.getString(R.string.transaction_refund_submitted));
            } else if (RefundCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS == refundCompletedStatus) {
                refundCompleteListener.onRefundComplete(RefundCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS,
                        context.getString(R.string.error_bad_credentials));
            } else {
                refundCompleteListener.onRefundComplete(RefundCompleteListener.CompletedStatus.ERROR,
                        context.getString(R.string.transaction_refund_error_fail));
            }
        }

        super.onPostExecute(refundCompletedStatus);
    }
}
