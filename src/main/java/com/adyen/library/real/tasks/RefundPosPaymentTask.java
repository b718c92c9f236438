/*
 * Overrides only doInBackground of RefundPaymentTask, so the other callbacks are the superclass's.
 * params[0] must be the RefundData. The task first decides between queueing and sending, then maps
 * the service response to a CompletedStatus. The refund is stored only when it is queued or
 * accepted.
 */
package com.adyen.library.real.tasks;

import android.content.Context;

import com.adyen.adyenpos.DAO.RefundDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunCancelOrRefundPosPayment;
import com.adyen.library.RefundCompleteListener;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

/**
 * Schedules the refund of a terminal payment through the PSP's POS service, or stores it as
 * PENDING when the PSP cannot be reached. Same outcomes, reported as RefundPaymentTask reports them.
 */
public class RefundPosPaymentTask extends RefundPaymentTask {

    private static final String tag = String.format("adyen-lib-%s", RefundPosPaymentTask.class.getSimpleName());
    /**
     * Kept here for doInBackground; the same context is also passed to the superclass.
     */
    private Context context;

    public RefundPosPaymentTask(Context context, RefundCompleteListener refundCompleteListener) {
        super(context, refundCompleteListener);
        this.context = context;
    }

    @Override
    protected RefundCompleteListener.CompletedStatus doInBackground(Object... params) {
        RefundData refundData = (RefundData) params[0];
        // When offline or with the POS URL unreachable, nothing is sent: the refund is stored as
        // PENDING, the status RefundPedingPaymentTask later picks up.
        if (!UrlPostClient.isOnLine(context) || !UrlPostClient.isReachable(Constants.getPspPosUrl(), false)) {
            refundData.setStatus(RefundData.Status.PENDING);
            RefundDAO.getInstance().storeRefund(refundData);

            LogDiagnose.d(tag, String.format("Refund queued: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);

            return RefundCompleteListener.CompletedStatus.QUEUED;
        }

        ModificationResponse response = RunCancelOrRefundPosPayment.run(context, RunCancelOrRefundPosPayment.SCHEDULE_REFUND, refundData);
        // Any error text means failure: exactly "HTTP Status 401", ignoring case, gives
        // ERROR_BADCREDENTIALS, and every other text gives ERROR. A failed refund is not stored,
        // so it is not picked up again later.
        if (!Text.isEmptyOrNull(response.getError())) {
            LogDiagnose.d(tag, String.format("Refund failed: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_NOT_SCHEDULED, false);
            if ("HTTP Status 401".equalsIgnoreCase(response.getError())) {
                return RefundCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS;
            }
            return RefundCompleteListener.CompletedStatus.ERROR;
        }
        // No error but no response body still counts as failure, again without storing the refund.
        if (response.getResponse() == null) {
            return RefundCompleteListener.CompletedStatus.ERROR;
        }
        refundData.setStatus(RefundData.Status.SUBMITTED);
        RefundDAO.getInstance().storeRefund(refundData);

        LogDiagnose.d(tag, String.format("Refund submitted: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);

        return RefundCompleteListener.CompletedStatus.OK;
    }
}
