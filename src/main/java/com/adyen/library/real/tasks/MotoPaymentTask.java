/*
 * Sends a card-not-present payment built from MotoTransactionData through RunMotoPayment and turns
 * the reply into a TenderStates outcome with a message. doInBackground checks connectivity,
 * publishes PROCESSING and then reads the reply's result code. On every path it stores one
 * InitiatedTransaction record marked Processed. onPostExecute converts the StateMessageResult into
 * a numeric code and a message via MessageResolver and hands them to the TransactionListener,
 * along with the additional data and the PSP reference. The motoPaymentData field is set in
 * doInBackground and read in onPostExecute, so it relies on AsyncTask calling the two in that
 * order.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.adyen.adyenpos.DAO.InitiatedTransaction;
import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.generic.StateMessageResult;
import com.adyen.adyenpos.payment.MotoPaymentResponse;
import com.adyen.adyenpos.transactionapi.MotoTransactionData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunMotoPayment;
import com.adyen.library.ProcessingState;
import com.adyen.library.R;
import com.adyen.library.TransactionListener;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.MessageResolver;
import com.adyen.services.posregister.CreateTenderRequest;
import com.adyen.services.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.util.HashMap;
import java.util.Map;

public class MotoPaymentTask
        extends AsyncTask<MotoTransactionData, TransactionListener.ProcessStatus, StateMessageResult> {
    private static final String tag = String.format("adyen-lib-%s", MotoPaymentTask.class.getSimpleName());

    /**
     * Taken from the first execute argument. The PSP reference from the reply is written into it
     * so that onPostExecute can report it.
     */
    private MotoTransactionData motoPaymentData;
    private Context context;
    private TransactionListener listener;

    /**
     * The three result-code constants are compared with equalsIgnoreCase, so "AUTHORISED" or
     * "refused" match as well.
     */
    private static final String AUTHORISED = "authorised";
    private static final String REFUSED = "Refused";
    private static final String ERROR = "Error";
    private static final String ADDITIONAL_DATA_PSP_REFERENCE = "pspReference";

    public MotoPaymentTask(Context context, TransactionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected StateMessageResult doInBackground(MotoTransactionData... paymentData) {
        LogDiagnose.d(tag, "Transaction task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, true);

        // Only the first argument is used and any further ones are ignored. Calling execute with
        // no argument would fail on this index.
        motoPaymentData = paymentData[0];
        LogDiagnose.i(tag, String.format("transaction data initial: %s", motoPaymentData.toString()), false);
        // The record is built before any network check, so that the offline and unreachable paths
        // also end with a stored entry.
        InitiatedTransaction paymentLogEntry = new InitiatedTransaction();
        paymentLogEntry.setAmount(motoPaymentData.getAmount());
        paymentLogEntry.setMerchantReference(motoPaymentData.getReference());
        // Every MOTO record is stored with transaction type GOODS_SERVICES, whatever the payment
        // data holds.
        paymentLogEntry.setTransactionType(CreateTenderRequest.TransactionTypes.GOODS_SERVICES.name());

        // State variables
        StateMessageResult stateMessageResult = null;
        // The offline and unreachable cases differ only in their message. Both end as ERROR
        // without any payment request being sent.
        if (!UrlPostClient.isOnLine(context)) {
            paymentLogEntry.setStatus(TenderStates.ERROR.name());
            stateMessageResult =
                    new StateMessageResult(TenderStates.ERROR,
                            context.getString(R.string.transaction_state_error_no_internet_connection));
        } else if (!UrlPostClient.isReachable(Constants.getPspPaymentUrl(), false)) {
            paymentLogEntry.setStatus(TenderStates.ERROR.name());
            stateMessageResult =
                    new StateMessageResult(TenderStates.ERROR,
                            context.getString(R.string.transaction_state_error_network_error));
        } else {
            // Publishing PROCESSING here lets onProgressUpdate tell the listener before the
            // blocking RunMotoPayment call starts.
            publishProgress(TransactionListener.ProcessStatus.PROCESSING);
            MotoPaymentResponse paymentResponse = RunMotoPayment.run(motoPaymentData, context);

            if (paymentResponse != null) {
                // The PSP reference is copied into both the payment data and the stored record,
                // for declined and error replies too.
                motoPaymentData.setPspReference(paymentResponse.getPspReference());
                paymentLogEntry.setPspReference(paymentResponse.getPspReference());
                if (AUTHORISED.equalsIgnoreCase(paymentResponse.getResultCode())) {
                    paymentLogEntry.setStatus(TenderStates.APPROVED.name());
                    stateMessageResult =
                            new StateMessageResult(TenderStates.APPROVED,
                                    context.getString(R.string.transaction_state_approved));
                } else if (REFUSED.equalsIgnoreCase(paymentResponse.getResultCode())) {
                    // A refused payment becomes DECLINED, with the server's refusal reason as its
                    // message.
                    paymentLogEntry.setStatus(TenderStates.DECLINED.name());
                    stateMessageResult =
                            new StateMessageResult(TenderStates.DECLINED, paymentResponse.getRefusalReason());
                } else if (ERROR.equalsIgnoreCase(paymentResponse.getResultCode())) {
                    // For an Error result, the error text is used, and the refusal reason only
                    // when the error is null or empty.
                    paymentLogEntry.setStatus(TenderStates.ERROR.name());
                    stateMessageResult =
                            new StateMessageResult(TenderStates.ERROR,
                                    Text.isEmptyOrNull(paymentResponse.getError()) ? paymentResponse.getRefusalReason() :
                                            paymentResponse.getError());
                } else if (!Text.isEmptyOrNull(paymentResponse.getError()) ||
                        !Text.isEmptyOrNull(paymentResponse.getRefusalReason())) {
                    // A result code that matches none of the three still counts as ERROR when the
                    // reply holds any error or refusal text. The same preference applies: an
                    // unknown code with an empty error and refusal reason "X" gives ERROR "X".
                    paymentLogEntry.setStatus(TenderStates.ERROR.name());
                    stateMessageResult =
                            new StateMessageResult(TenderStates.ERROR, Text.isEmptyOrNull(paymentResponse.getError()) ?
                                    paymentResponse.getRefusalReason() : paymentResponse.getError());
                } else {
                    // An unknown result code with no text at all falls back to the generic error
                    // string.
                    paymentLogEntry.setStatus(TenderStates.ERROR.name());
                    stateMessageResult =
                            new StateMessageResult(TenderStates.ERROR, context.getString(R.string.transaction_state_error));
                }
            } else {
                // error transaction
                paymentLogEntry.setStatus(TenderStates.ERROR.name());
                // A null reply from RunMotoPayment is reported with the generic error string.
                stateMessageResult =
                        new StateMessageResult(TenderStates.ERROR, context.getString(R.string.transaction_state_error));
            }
        }

        // The shopper reference and the Processed state are set here, after all branches, so that
        // the single store call below covers every outcome.
        paymentLogEntry.setShopperReference(motoPaymentData.getShopperReference());
        paymentLogEntry.setProcessingState(ProcessingState.Processed.name());
        InitiatedTransactionDAO.getInstance().storePayment(paymentLogEntry);

        return stateMessageResult;
    }

    @Override
    protected void onPostExecute(final StateMessageResult stateMessageResult) {
        LogDiagnose.d(tag,
                String.format("Transaction task completed"), DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, true);

        // Copying into a new map means adding the PSP reference never changes the map held by the
        // payment data.
        Map<String, String> alladditionaldata = new HashMap<String, String>();
        if (motoPaymentData.getAdditionalData() != null) {
            alladditionaldata.putAll(motoPaymentData.getAdditionalData());
        }

        // The key is always added, even when no reply arrived and the PSP reference was never set
        // by this task.
        alladditionaldata.put(ADDITIONAL_DATA_PSP_REFERENCE, motoPaymentData.getPspReference());

        // The numeric code is resolved first, and the message is then derived from that code
        // together with the result.
        int responseCode = MessageResolver.stateMessageResultToCodeMoto(stateMessageResult);
        String responseMessage =
                MessageResolver.stateMessageResultCodeToStringMoto(responseCode, context, stateMessageResult);
        TransactionListener.CompletedStatus completedStatus = stateMessageResult.getCompletedStatus();

        LogDiagnose.d(tag,
                String.format("listener.onTransactionComplete [completedStatus: %s, message: %s, code: %s, alladditionaldata:%s]",
                        completedStatus, responseMessage, responseCode, alladditionaldata), false);
        // The listener is called without a null check, so the constructor must be given a non-null
        // listener.
        listener.onTransactionComplete(completedStatus, responseMessage, responseCode, alladditionaldata);
    }

    @Override
    protected void onProgressUpdate(TransactionListener.ProcessStatus... values) {
        // Only the first value is read. Statuses other than PROCESSING and CANCELLING produce no
        // callback.
        TransactionListener.ProcessStatus status = values[0];
        switch (status) {
            case PROCESSING:
                LogDiagnose.i(tag, String.format("transactionListener.onProgress [%s, %s]",
                        status, context.getString(R.string.transaction_state_processing)), false);
                listener.onProgress(status, context.getString(R.string.transaction_state_processing));
                break;
            case CANCELLING:
                LogDiagnose.i(tag, String.format("transactionListener.onProgress [%s, %s]",
                        status, context.getString(R.string.transaction_state_cancelling)), false);
                listener.onProgress(status, context.getString(R.string.transaction_state_cancelling));
                break;
        }
    }

    /**
     * Convenience method, see onProgressUpdate method
     */
    public void notifyProgress(TransactionListener.ProcessStatus... values) {
        // Calls onProgressUpdate directly on the caller's thread instead of going through
        // publishProgress, so other code can push statuses such as CANCELLING.
        onProgressUpdate(values);
    }
}
