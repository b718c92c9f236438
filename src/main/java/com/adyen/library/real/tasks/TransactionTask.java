/*
 * Carries out one card payment end to end in the background and reports back to a
 * TransactionListener. doInBackground adds device and app details to the transaction's additional
 * data, makes sure the payment terminal is connected, and identifies the device. Only when
 * identification succeeds does it hand the transaction to RunProcessTransaction; each earlier
 * failure or cancel becomes a CANCELLED or ERROR StateMessageResult. Progress steps go through
 * publishProgress to onProgressUpdate, which turns each into a localized listener.onProgress call.
 * onPostExecute merges all additional data, maps the result to a code and message, and calls
 * listener.onTransactionComplete once.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.generic.StateMessageResult;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunIdentifyPaymentDevice;
import com.adyen.adyenpos.transactionapi.emv.processing.RunProcessTransaction;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.IdentifyPaymentDeviceResponse;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.R;
import com.adyen.library.TransactionListener;
import com.adyen.library.TransactionListener.ProcessStatus;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.real.CallbackListenerHolder;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.LogTransaction;
import com.adyen.library.util.MessageResolver;
import com.adyen.library.util.Util;
import com.adyen.services.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Transaction task, it performs a full transaction
 */
public class TransactionTask extends AsyncTask<TransactionData, ProcessStatus, StateMessageResult> {

    // logging instrumentation
    private static final String tag = "adyen-lib-" + TransactionTask.class.getSimpleName();

    // identifyPaymentDeviceResponse object holding information about the transation in case this is later needed (the transaction)
    private IdentifyPaymentDeviceResponse identifyPaymentDeviceResponse;

    /**
     * Set at the start of doInBackground and read afterwards by the UI-thread callbacks for the
     * tender reference and the final fields.
     */
    private TransactionData transactionData;
    private TransactionListener listener;
    private Context context;

    // the transaction callback
    private CallbackListenerHolder listenerHolder;

    /**
     * Supplies the connection state, the cancel flag, the default device info, and the app name
     * and version.
     */
    private AdyenLibraryInterface lib;

    /**
     * Keys of the map handed to onTransactionComplete. The terminal keys are filled from the
     * identify response, and the rest from transactionData or from device and app info.
     */
    private final static String ADDITIONAL_DATA_TERMINAL_ID = "terminalId";
    private final static String ADDITIONAL_DATA_TERMINAL_API_VERSION = "terminalApiVersion";
    private final static String ADDITIONAL_DATA_TERMINAL_OS_VERSION = "terminalOsVersion";
    private final static String ADDITIONAL_DATA_AUTH_CODE = "authCode";
    private final static String ADDITIONAL_DATA_PSP_REFERENCE =  "pspReference";
    private final static String ADDITIONAL_DATA_MERCHANT_REFERENCE = "merchantReference";
    private final static String ADDITIONAL_DATA_TENDER_REFERENCE = "tenderReference";
    private final static String ADDITIONAL_DATA_SHOPPER_REFERENCE = "shopperReference";
    private final static String ADDITIONAL_DATA_SHOPPER_EMAIL = "shopperEmail";
    private final static String ADDITIONAL_DATA_CARDHOLDER_NAME = "cardholderName";
    private final static String ADDITIONAL_DATA_AMOUNT = "amount";
    private final static String ADDITIONAL_DATA_POS_RESULT_CODE = "posResultCode";
    private final static String ADDITIONAL_DATA_APP_INFO_MODEL = "appinfo.model";
    private final static String ADDITIONAL_DATA_APP_INFO_OS = "appinfo.os";
    private final static String ADDITIONAL_DATA_APP_INFO_APPNAME = "appinfo.appname";
    private final static String ADDITIONAL_DATA_APP_INFO_APPID = "appinfo.appid";
    private final static String ADDITIONAL_DATA_APP_INFO_POS_REGISTER_CONFIGURED_NAME = "appinfo.posregisterconfiguredname";
    private final static String ADDITIONAL_DATA_APP_INFO_LIB = "appinfo.lib";
    /**
     * Receives a copy of the cardHolderVerificationMethodResults value, so the listener sees the
     * same value under both keys.
     */
    private final static String ADDITIONAL_DATA_CVM_RESULTS = "CVMResults";
    private final static String ADDITIONAL_DATA_CARD_HOLDER_VERIFICATION_METHOD_RESULTS = "cardHolderVerificationMethodResults";

    /**
     * All four references are kept for the task's lifetime: context and lib are used at once in
     * doInBackground, and listener in every UI callback.
     */
    public TransactionTask(Context ctx, TransactionListener listener, CallbackListenerHolder holder, AdyenLibraryInterface lib) {
        this.context = ctx;
        this.listener = listener;
        this.listenerHolder = holder;
        this.lib = lib;
    }

    @Override
    protected StateMessageResult doInBackground(TransactionData... params) {

        LogDiagnose.d(tag, "Transaction task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, true);

        // Only the first argument is used, so execute must be given at least one TransactionData
        // or this throws ArrayIndexOutOfBoundsException.
        transactionData = params[0];

        LogTransaction.i(tag, "transaction started", transactionData.getTenderReference());
        LogDiagnose.i(tag, "transaction started", DiagnoseSyncRequest.EventType.TRANSACTION_STARTED, true);
        LogTransaction.i(tag, String.format("transaction data initial: %s", transactionData.toString()), transactionData.getTenderReference());

        // notify that the transaction processing has started and that the terminal will make a connection to the network
        publishProgress(ProcessStatus.CONNECTING);

        // make code simple and clean by adding here the additional data to transaction data
        Map<String, String> additionalData = transactionData.getAdditionalData();
        // These entries go into the map returned by getAdditionalData, which is then passed to
        // RunProcessTransaction and later merged in onPostExecute. Any earlier value under the
        // same key is overwritten.
        additionalData.put(ADDITIONAL_DATA_APP_INFO_MODEL, Build.MODEL);
        additionalData.put(ADDITIONAL_DATA_APP_INFO_OS, Build.VERSION.RELEASE);
        additionalData.put(ADDITIONAL_DATA_APP_INFO_APPNAME, lib.getAppName());
        additionalData.put(ADDITIONAL_DATA_APP_INFO_APPID, new Preferences(context).getAppId());
        additionalData.put(ADDITIONAL_DATA_APP_INFO_POS_REGISTER_CONFIGURED_NAME, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        additionalData.put(ADDITIONAL_DATA_APP_INFO_LIB, lib.getVersion());

        try {

            // With eager connection this task does not connect by itself and only waits on
            // isConnected. Otherwise connectDevice is called here, and its IOException or
            // NoDefaultDeviceException ends the task with ERROR.
            if (lib.isEagerConnectionEnabled()) {

                // Do not start the transaction if there is no device connection yet:
                // wait until the interface is connected or the transaction is cancelled.
                while (!lib.isConnected()) {
                    // The cancel flag is checked before each one-second sleep, so a cancel is
                    // noticed within about a second. For example, a connection that appears after
                    // 2.5 seconds costs three checks and three sleeps.
                    if(lib.isCancelTransactionRequested()) {
                        // This cancel returns the merchant-cancelled message, while the later
                        // cancel checks return the generic cancelled message.
                        return new StateMessageResult(TenderStates.CANCELLED, context.getString(R.string.transaction_state_cancelled_merchant));
                    }

                    // check the connection again each second
                    try {
                        Thread.sleep(1000);

                    } catch (InterruptedException e) {
                        // An interrupt is logged and ends the wait as a cancelled transaction.
                        LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                        // Thread.sleep clears the interrupt flag when it throws, so the flag is
                        // set again here.
                        Thread.currentThread().interrupt();
                        return new StateMessageResult(TenderStates.CANCELLED, context.getString(R.string.transaction_state_cancelled));
                    }
                }

            } else {
                // establish the connection with the terminal now
                lib.connectDevice();
            }

        } catch (IOException e) {
            // if connection fails, no way you can continue with the transaction
            return new StateMessageResult(TenderStates.ERROR, context.getString(R.string.transaction_state_error_bluetooth));
        } catch (NoDefaultDeviceException e) {
            // NoDefaultDeviceException can come from connectDevice here and from
            // getDefaultDeviceInfo below. Both map to the same no-device message.
            return new StateMessageResult(TenderStates.ERROR, context.getString(R.string.transaction_state_error_no_device_connected));
        }

        // check if the device is online
        if (!UrlPostClient.isOnLine(context)) {
            publishProgress(ProcessStatus.NONETWORK);
        }

        if (!UrlPostClient.isReachable(Constants.getPspRegisterUrl(), false)) {
            publishProgress(ProcessStatus.NOROUTE);
        }

        // notify that the identification of the payment device starts
        publishProgress(ProcessStatus.IDENTIFYING);

        // allow the cashier to stop processing early
        if (lib.isCancelTransactionRequested()) {
            // Cancel is checked here and again just before processing, so a cancel raised during
            // connection or identification ends the task with CANCELLED before any payment starts.
            return new StateMessageResult(TenderStates.CANCELLED, context.getString(R.string.transaction_state_cancelled));

        } else {

            try {
                // Stored in the field rather than a local so that onPostExecute can add the
                // terminal id, API version and OS version even when processing later fails.
                identifyPaymentDeviceResponse = RunIdentifyPaymentDevice.run(lib.getDefaultDeviceInfo(), context, true);
            } catch (NoDefaultDeviceException e) {
                return new StateMessageResult(TenderStates.ERROR, context.getString(R.string.transaction_state_error_no_device_connected));
            }

            // Only the IdentityProvided status leads on to processing. A null response gives the
            // generic identify error, and any other status, null included, goes to the last
            // branch.
            if (identifyPaymentDeviceResponse == null) {
                LogTransaction.i(tag, "identifyPaymentDeviceResponse = null", transactionData.getTenderReference());
                return new StateMessageResult(TenderStates.ERROR, context.getString(R.string.transaction_state_error_identify));
            }

            // check that the identify payment device request was established
            else if ((identifyPaymentDeviceResponse.getStatus() != null) && (com.adyen.services.posregister.IdentifyPaymentDeviceResponse.Status.IdentityProvided == identifyPaymentDeviceResponse.getStatus())) {
                LogTransaction.i(tag, "identify payment device established", transactionData.getTenderReference());

                // allow the cashier to stop processing early
                if (lib.isCancelTransactionRequested()) {
                    return new StateMessageResult(TenderStates.CANCELLED, context.getString(R.string.transaction_state_cancelled));
                }

                // start the transaction processing
                publishProgress(ProcessStatus.PROCESSING);

                // The StateMessageResult from RunProcessTransaction is returned unchanged as the
                // task result.
                StateMessageResult result = RunProcessTransaction.run(transactionData, listenerHolder, context, listener);

                LogTransaction.i(tag, String.format("final tender result: %s", result), transactionData.getTenderReference());
                LogTransaction.i(tag, String.format("final transaction data: %s", transactionData), transactionData.getTenderReference());

                return result;

            } else {
                LogTransaction.i(tag, "status returned by the identify payment device request was " + identifyPaymentDeviceResponse.getStatus(), transactionData.getTenderReference());

                String errorMessage;

                // A SOAP error text takes priority. Without one, the message is extracted from
                // getErrorMessage through Util.extractExceptionMessage.
                if (identifyPaymentDeviceResponse.soaperror == null) {
                    errorMessage = Util.extractExceptionMessage(identifyPaymentDeviceResponse.getErrorMessage());
                }
                else{
                    errorMessage = identifyPaymentDeviceResponse.soaperror;
                }

                // The ERROR result carries this raw text, which onPostExecute later passes to
                // MessageResolver together with the result.
                return new StateMessageResult(TenderStates.ERROR, errorMessage);
            }
        }
    }

    /**
     * onPostExecute is called on the UI thread to notify the listener that the process is done
     * @param result the final result of the transaction
     */
    @Override
    protected void onPostExecute(StateMessageResult result)  {

        // Receives whatever doInBackground returned, including the early CANCELLED and ERROR
        // results.
        LogDiagnose.d(tag, "Transaction task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, true);

        LogTransaction.i(tag, String.format("result: %s, transaction data final: %s", result, transactionData),
                transactionData.getTenderReference());

        // A new map is built, and the merge order sets precedence. App-side entries go in first,
        // terminal entries overwrite equal keys, and the explicit fields below overwrite both. For
        // example, an authCode from terminal data is replaced by transactionData.getAuthCode()
        // whenever that value is non-null.
        Map<String, String> alladditionaldata = new HashMap<>();

        if (transactionData.getAdditionalData() != null) {
            alladditionaldata.putAll(transactionData.getAdditionalData());
        }

        if (transactionData.getAdditionalDataFromTerminal() != null) {
            alladditionaldata.putAll(transactionData.getAdditionalDataFromTerminal());
        }

        // The copy is taken after both maps are merged, so the value may come from either source.
        if (alladditionaldata.containsKey(ADDITIONAL_DATA_CARD_HOLDER_VERIFICATION_METHOD_RESULTS)) {
            // duplicate value to CVMResults
            alladditionaldata.put(ADDITIONAL_DATA_CVM_RESULTS, alladditionaldata.get(ADDITIONAL_DATA_CARD_HOLDER_VERIFICATION_METHOD_RESULTS));
        }

        // addAdditionalData skips nulls, so a missing field keeps whatever the merged maps already
        // held under that key instead of erasing it.
        addAdditionalData(alladditionaldata, ADDITIONAL_DATA_AUTH_CODE, transactionData.getAuthCode());

        // The identify response is null when the task ended before identification, as on a
        // connection error or an early cancel. The terminal keys are then present only if a merged
        // map already had them.
        if (identifyPaymentDeviceResponse != null) {
            addAdditionalData(alladditionaldata, ADDITIONAL_DATA_TERMINAL_ID, identifyPaymentDeviceResponse.getTerminalId());
            addAdditionalData(alladditionaldata, ADDITIONAL_DATA_TERMINAL_API_VERSION, identifyPaymentDeviceResponse.getTerminalApiVersion());
            addAdditionalData(alladditionaldata, ADDITIONAL_DATA_TERMINAL_OS_VERSION, identifyPaymentDeviceResponse.getTerminalOsVersion());
        }

        addAdditionalData(alladditionaldata, ADDITIONAL_DATA_PSP_REFERENCE, transactionData.getTransactionReferenceNumber());
        addAdditionalData(alladditionaldata, ADDITIONAL_DATA_MERCHANT_REFERENCE, transactionData.getMerchantReference());
        addAdditionalData(alladditionaldata, ADDITIONAL_DATA_TENDER_REFERENCE, transactionData.getTenderReference());
        addAdditionalData(alladditionaldata, ADDITIONAL_DATA_SHOPPER_REFERENCE, transactionData.getShopperReference());
        addAdditionalData(alladditionaldata, ADDITIONAL_DATA_SHOPPER_EMAIL, transactionData.getShopperEmail());
        addAdditionalData(alladditionaldata, ADDITIONAL_DATA_CARDHOLDER_NAME, transactionData.getCardHolderName());

        // Amount is stored in additional data to keep the additional data in one map.
        if (transactionData.getAmount() != null){
            // Amount and result code are stored through toString, so their text is whatever those
            // types print.
            addAdditionalData(alladditionaldata, ADDITIONAL_DATA_AMOUNT, transactionData.getAmount().toString());
        }

        if (transactionData.getResultCode() != null){
            addAdditionalData(alladditionaldata, ADDITIONAL_DATA_POS_RESULT_CODE, transactionData.getResultCode().toString());
        }

        // The code is derived from the result, and the message from that code, the context and the
        // result. The same three values go to the diagnose log and to the listener.
        int code = MessageResolver.stateMessageResultToCode(result);
        String message = MessageResolver.stateMessageResultCodeToString(code, context, result);
        TransactionListener.CompletedStatus completedStatus = result.getCompletedStatus();

        // Each final tender state logs under its own diagnose event. Any other state is not logged
        // here, but the listener is still notified below.
        switch (result.getTenderStates()) {
            case APPROVED:
                LogDiagnose.d(tag, String.format("[completedStatus: %s, message: %s, code: %s, alladditionaldata:%s]",
                                                 completedStatus, message, code, alladditionaldata), DiagnoseSyncRequest.EventType.TRANSACTION_COMPLETED_APPROVED, true);
                break;

            case CANCELLED:
                LogDiagnose.d(tag, String.format("[completedStatus: %s, message: %s, code: %s, alladditionaldata:%s]",
                                                 completedStatus, message, code, alladditionaldata), DiagnoseSyncRequest.EventType.TRANSACTION_COMPLETED_CANCELLED, true);
                break;

            case DECLINED:
                LogDiagnose.d(tag, String.format("[completedStatus: %s, message: %s, code: %s, alladditionaldata:%s]",
                                                 completedStatus, message, code, alladditionaldata), DiagnoseSyncRequest.EventType.TRANSACTION_COMPLETED_DECLINED, true);
                break;

            case ERROR:
                LogDiagnose.d(tag, String.format("[completedStatus: %s, message: %s, code: %s, alladditionaldata:%s]",
                                                 completedStatus, message, code, alladditionaldata), DiagnoseSyncRequest.EventType.TRANSACTION_COMPLETED_ERROR, true);
                break;

            default:
                // do nothing
                break;
        }

        // Logs exactly the arguments then passed to onTransactionComplete, which is the last call
        // of the task.
        LogTransaction.d(tag, String.format("listener.onTransactionComplete [completedStatus: %s, message: %s, code: %s, alladditionaldata:%s]",
                                            completedStatus,
                                            message,
                                            code,
                                            alladditionaldata),
                         transactionData.getTenderReference());

        // notify user of final transaction completed status
        listener.onTransactionComplete(completedStatus,
                                       message,
                                       code,
                                       alladditionaldata);
    }

    /**
     * Adds additional information to the intermediate map containing all additional data.
     * <p>
     * @param map the intermediate map.
     * @param key the key used to find the additional data.
     * @param value the additional data which has to be added to the map.
     */
    private void addAdditionalData(Map<String, String> map, String key, String value){
        // Null keys or values are ignored, so no entry is ever stored as null and no existing
        // entry is cleared.
        if(key != null && value != null) {
            map.put(key, value);
        }
    }

    /**
     * onProgressUpdate is called on the UI thread after publishProgress is called and notifies the user through the TransactionListener
     * @param progress the current process status
     */
    @Override
    protected void onProgressUpdate(ProcessStatus... progress) {
        // Only the first status of each update is handled. CONNECTING, IDENTIFYING, PROCESSING and
        // CANCELLING each log and forward a localized message, and all other statuses are dropped.
        switch (progress[0]) {
            case CONNECTING:
                LogTransaction.i(tag,
                                 String.format("transactionListener.onProgress [%s, %s]",
                                               progress[0],
                                               context.getString(R.string.transaction_state_connecting)),
                                 transactionData.getTenderReference());

                // notify user of process status
                listener.onProgress(progress[0], context.getString(R.string.transaction_state_connecting));
                break;

            case IDENTIFYING:
                LogTransaction.i(tag,
                                 String.format("transactionListener.onProgress [%s, %s]",
                                               progress[0],
                                               context.getString(R.string.transaction_state_identify)),
                                 transactionData.getTenderReference());

                // notify user of process status
                listener.onProgress(progress[0],
                                    context.getString(R.string.transaction_state_identify));
                break;

            case PROCESSING:
                LogTransaction.i(tag,
                                 String.format("transactionListener.onProgress [%s, %s]",
                                               progress[0],
                                               context.getString(R.string.transaction_state_processing)),
                                 transactionData.getTenderReference());

                // notify user of process status
                listener.onProgress(progress[0], context.getString(R.string.transaction_state_processing));
                break;

            case CANCELLING:
                LogTransaction.i(tag,
                                 String.format("transactionListener.onProgress [%s, %s]",
                                               progress[0],
                                               context.getString(R.string.transaction_state_cancelling)),
                                 transactionData.getTenderReference());

                // notify user of process status
                listener.onProgress(progress[0], context.getString(R.string.transaction_state_cancelling));
                break;

            default:
                break;
        }
    }

    /**
     * Notifies the listener of process progress.
     * <p>
     * @param progress the current process progress.
     */
    public void notifyProgress(ProcessStatus ... progress){
        // Calls onProgressUpdate directly on the caller's thread rather than through
        // publishProgress, so the listener runs on whichever thread calls this. transactionData
        // must already be set, because the handler reads its tender reference.
        onProgressUpdate(progress);
    }
}
