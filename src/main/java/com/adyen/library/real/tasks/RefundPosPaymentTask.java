package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.adyen.adyenpos.DAO.RefundDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunCancelOrRefundPosPayment;
import com.adyen.library.R;
import com.adyen.library.RefundCompleteListener;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

/**
 * Schedules the refund of a terminal payment through the PSP's POS service, or stores it as
 * PENDING when the PSP cannot be reached. Same outcomes as RefundPaymentTask.
 */
public class RefundPosPaymentTask extends AsyncTask<Object, String, RefundCompleteListener.CompletedStatus> {

    private static final String tag = String.format("adyen-lib-%s", RefundPosPaymentTask.class.getSimpleName());
    private RefundCompleteListener refundCompleteListener;
    private Context context;

    public RefundPosPaymentTask(Context context, RefundCompleteListener refundCompleteListener) {
        this.refundCompleteListener = refundCompleteListener;
        this.context = context;
    }

    @Override
    protected RefundCompleteListener.CompletedStatus doInBackground(Object... params) {
        RefundData refundData = (RefundData) params[0];
        if (!UrlPostClient.isOnLine(context) || !UrlPostClient.isReachable(Constants.getPspPosUrl(), false)) {
            refundData.setStatus(RefundData.Status.PENDING);
            RefundDAO.getInstance().storeRefund(refundData);

            LogDiagnose.d(tag, String.format("Refund queued: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);

            return RefundCompleteListener.CompletedStatus.QUEUED;
        }

        ModificationResponse response = RunCancelOrRefundPosPayment.run(context, RunCancelOrRefundPosPayment.SCHEDULE_REFUND, refundData);
        if (!Text.isEmptyOrNull(response.getError())) {
            LogDiagnose.d(tag, String.format("Refund failed: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_NOT_SCHEDULED, false);
            if ("HTTP Status 401".equalsIgnoreCase(response.getError())) {
                return RefundCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS;
            }
            return RefundCompleteListener.CompletedStatus.ERROR;
        }
        if (response.getResponse() == null) {
            return RefundCompleteListener.CompletedStatus.ERROR;
        }
        refundData.setStatus(RefundData.Status.SUBMITTED);
        RefundDAO.getInstance().storeRefund(refundData);

        LogDiagnose.d(tag, String.format("Refund submitted: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);

        return RefundCompleteListener.CompletedStatus.OK;
    }

    @Override
    protected void onPostExecute(RefundCompleteListener.CompletedStatus refundCompletedStatus) {
        LogDiagnose.d(tag, String.format("refundCompleteListener.onRefundComplete: %s", refundCompletedStatus), false);

        if (refundCompleteListener != null) {
            int message;
            switch (refundCompletedStatus) {
                case QUEUED:
                    message = R.string.transaction_refund_queued;
                    break;
                case OK:
                    message = R.string.transaction_refund_submitted;
                    break;
                case ERROR_BADCREDENTIALS:
                    message = R.string.error_bad_credentials;
                    break;
                default:
                    message = R.string.transaction_refund_error_fail;
                    break;
            }
            refundCompleteListener.onRefundComplete(refundCompletedStatus, context.getString(message));
        }
    }
}
