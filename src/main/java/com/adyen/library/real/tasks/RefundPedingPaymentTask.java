/*
 * Runs in the background with no input or result: if the device is online, it loads every PENDING
 * refund from RefundDAO and tries them one after the other. Before each send the target service
 * URL is checked, and an unreachable service only skips that refund. Failed or skipped refunds are
 * not stored again, so they keep their PENDING status. onPostExecute only logs the end of the run.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.adyen.adyenpos.DAO.RefundDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunCancelOrRefundPosPayment;
import com.adyen.adyenpos.transactionapi.emv.processing.RunRefundPayment;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.util.List;

/**
 * Sends the refunds that were queued as PENDING while the PSP was unreachable. A refund with a
 * tender reference goes through the POS service, like RefundPosPaymentTask, the others through
 * the payment service, like RefundPaymentTask. Each accepted refund is stored again as SUBMITTED;
 * the others stay PENDING for the next run.
 */
public class RefundPedingPaymentTask extends AsyncTask<Void, Void, Void> {

    private static final String tag = "adyen-lib-" + RefundPedingPaymentTask.class.getSimpleName();

    private Context context;

    public RefundPedingPaymentTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        LogDiagnose.d(tag, "Pending refund task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, false);
        try {
            // When offline, the run does nothing and no refund is read or changed.
            if (UrlPostClient.isOnLine(context)) {
                List<RefundData> refunds = RefundDAO.getInstance().retrieveRefundsByStatus(RefundData.Status.PENDING);
                for (RefundData refundData : refunds) {
                    ModificationResponse response;
                    // With both uniqueTerminalId and tenderReference empty, the refund goes to the
                    // payment service. If either is set, for example only a terminal id, it goes
                    // to the POS service as a scheduled refund.
                    if (Text.isEmptyOrNull(refundData.getUniqueTerminalId())
                            && Text.isEmptyOrNull(refundData.getTenderReference())) {
                        if (!UrlPostClient.isReachable(Constants.getPspPaymentUrl(), false)) {
                            continue;
                        }
                        response = RunRefundPayment.run(context, refundData);
                    } else {
                        if (!UrlPostClient.isReachable(Constants.getPspPosUrl(), false)) {
                            continue;
                        }
                        response = RunCancelOrRefundPosPayment.run(context, RunCancelOrRefundPosPayment.SCHEDULE_REFUND, refundData);
                    }
                    // A refund counts as accepted only with a non-null response, an empty error
                    // and a response body; anything else leaves the stored refund untouched.
                    if (response != null && Text.isEmptyOrNull(response.getError()) && response.getResponse() != null) {
                        refundData.setStatus(RefundData.Status.SUBMITTED);
                        RefundDAO.getInstance().storeRefund(refundData);
                        LogDiagnose.d(tag, String.format("Refund submitted: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);
                    } else {
                        LogDiagnose.d(tag, String.format("Refund still pending: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_NOT_SCHEDULED, false);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the loop for the remaining refunds; those already stored as
            // SUBMITTED keep that status and the rest stay PENDING.
            LogDiagnose.e(tag, "", e, false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        LogDiagnose.d(tag, "Pending refund task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, false);
    }
}
