/*
 * Runs one payment transaction on a terminal from tender creation to a final state and returns the
 * outcome. processTender is a polling loop: each pass first handles the current tender state
 * (create the tender, answer additional-data, receipt and signature steps, notify callbacks) and
 * then fetches the status tender once, copies its fields into the shared TransactionData and turns
 * its state into the next StateMessageResult. Every state change is reported to the
 * TransactionListener and stored through InitiatedTransactionDAO. Cancellation comes in as a local
 * broadcast that run registers before the loop starts and unregisters after it ends; a background
 * task then sends cancel updates. The loop itself, stateAdditionalDataAvailable, statePrintReceipt
 * and stateCheckSignature all raise that broadcast.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.adyen.adyenpos.DAO.InitiatedTransaction;
import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.DAO.ReceiptDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.StateMessageResult;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.CreateTenderResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.StatusTenderResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.UpdateTenderResponse;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.ProcessingState;
import com.adyen.library.R;
import com.adyen.library.ReceiptType;
import com.adyen.library.TransactionListener;
import com.adyen.library.callbacks.AdditionalDataRequest;
import com.adyen.library.callbacks.AdditionalDataResponse;
import com.adyen.library.callbacks.DynamiCurrencyConversionRequest;
import com.adyen.library.callbacks.PrintReceiptRequest;
import com.adyen.library.callbacks.PrintReceiptResponse;
import com.adyen.library.callbacks.SignatureRequest;
import com.adyen.library.callbacks.SignatureResponse;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.BtConnection;
import com.adyen.library.real.CallbackListenerHolder;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogTransaction;
import com.adyen.library.util.MessageResolver;
import com.adyen.library.util.Util;
import com.adyen.services.common.Amount;
import com.adyen.services.posregister.AttendantActionResultCodes;
import com.adyen.services.posregister.ModifyStates;
import com.adyen.services.posregister.Receipt;
import com.adyen.services.posregister.TenderOptions;
import com.adyen.services.posregister.TenderStates;
import com.adyen.services.posregister.UpdateResultCodes;
import com.adyen.util.Text;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the main class dealing with processing a terminal transaction (e.g. payment). A transaction
 * is started on the terminal and the outcome is returned upon termination.
 */
public class RunProcessTransaction {
    /**
     * Intent action for the local broadcast that asks for the running transaction to be cancelled;
     * the receiver in run listens for it, and the state handlers below send it on failure.
     */
    public static final String CANCEL_TRANSACTION = "cancelTranaction";

    /**
     * Error codes stored in TransactionData when creating or updating the tender fails, next to a
     * readable error message.
     */
    private static final String CREATE_TENDER_FAILED = "CREATE_TENDER_FAILED";
    private static final String UPDATE_TENDER_FAILED = "UPDATE_TENDER_FAILED";
    /**
     * Log tag shared by every LogTransaction call in this class.
     */
    private static final String tag = "adyen-lib-" + RunProcessTransaction.class.getSimpleName();
    /**
     * Compared case-insensitively with the status.info value while an approved protocol-3
     * transaction waits for the card to be taken out.
     */
    private static final String CARD_REMOVED = "CardRemoved";

    /**
     * Keys read from the terminal's additional data map; the first group also makes up the
     * whitelist below that is passed to the additional-data callback.
     */
    private static final String POS_AUTH_AMOUNT_VALUE = "posAuthAmountValue";
    private static final String POS_AUTH_AMOUNT_CURRENCY = "posAuthAmountCurrency";
    private static final String CARD_ISSUER_COUNTRY_ID = "cardIssuerCountryId";
    private static final String CARD_HOLDER_NAME = "cardHolderName";
    private static final String CARD_BIN = "cardBin";
    private static final String CARD_TYPE = "cardType";
    private static final String CARD_ALIAS = "cardAlias";
    private static final String ALIAS = "alias";
    private static final String LOYALTY_DATA = "loyaltyData";
    private static final String CARD_HOLDER_VERIFICATION_METHOD_RESULTS = "cardHolderVerificationMethodResults";
    private static final String APPLICATION_LABEL = "applicationLabel";
    private static final String CARD_ISSUE_NUMBER = "cardIssueNumber";
    private static final String MID = "mid";
    private static final String TID = "tid";
    private static final String START_MONTH = "startMonth";
    private static final String START_YEAR = "startYear";
    private static final String POS_ENTRY_MODE = "posEntryMode";
    /**
     * Keys the additional-data callback puts in its response to adjust the amount; the value is
     * parsed as a long and paired with the currency.
     */
    private static final String ADJUSTED_AMOUNT_VALUE = "adjusted.amount.value";
    private static final String ADJUSTED_AMOUNT_CURRENCY = "adjusted.amount.currency";
    /**
     * Keys read only in saveTransactionData, where each one found in the status response is copied
     * into TransactionData.
     */
    private static final String AID = "AID";
    private static final String TRANSACTION_REFERENCE_NUMBER = "transactionReferenceNumber";

    /**
     * Further card and shopper keys that saveTransactionData copies from the status response when
     * they are present.
     */
    private static final String APPLICATION_PREFERRED_NAME = "applicationPreferredName";
    private static final String CARD_SUMMARY = "cardSummary";
    private static final String EXPIRY_MONTH = "expiryMonth";
    private static final String EXPIRY_YEAR = "expiryYear";
    private static final String SHOPPER_REFERENCE = "shopperReference";
    private static final String SHOPPER_EMAIL = "shopperEmail";

    /**
     * Optional in a signature request: it is passed to the request but allSignatureFieldSet does
     * not require it.
     */
    private static final String SIGNATURE_UPDATED_AMOUNT_VALUE = "signature.updated.amount.value";

    /**
     * Terminal keys for a dynamic currency conversion offer; allDccFieldSet requires only the
     * original and converted amounts and currencies, so the other four may come through as null.
     */
    private static final String DCC_MARKUP = "dcc.markup";
    private static final String DCC_EXCHANGE_RATE = "dcc.exchangerate";
    private static final String DCC_COMMISSIONFEE = "dcc.commissionfee";
    private static final String DCC_CONVERTED_AMOUNT_CURRENCY = "dcc.converted.amount.currency";
    private static final String DCC_CONVERTED_AMOUNT_VALUE = "dcc.converted.amount.value";
    private static final String DCC_AMOUNT_CURRENCY = "dcc.org.amount.currency";
    private static final String DCC_AMOUNT_VALUE = "dcc.org.amount.value";
    private static final String DCC_SOURCE = "dcc.source";

    /**
     * Signature request keys; all four must be present for allSignatureFieldSet to start the
     * signature callback, and the two merchant names are also copied into print receipt requests.
     */
    private static final String SIGNATURE_AMOUNT_VALUE = "signature.amount.value";
    private static final String SIGNATURE_AMOUNT_CURRENCY = "signature.amount.currency";
    private static final String SIGNATURE_MERCHANT_NAME1 = "signature.merchant.name1";
    private static final String SIGNATURE_MERCHANT_NAME2 = "signature.merchant.name2";

    /**
     * Key with several uses depending on the state: the card removal notice in APPROVED, the
     * gratuity amount in GRATUITY_ENTERED and the digit in PIN_DIGIT_ENTERED.
     */
    private static final String STATUS_INFO = "status.info";

    /**
     * Whitelist of terminal keys passed to the additional-data listener;
     * filterAdditionalDataForCallback drops every other key.
     */
    private static final String[] FILTERED_ADDITIONAL_DATA_KEYS
            = new String[]{POS_AUTH_AMOUNT_VALUE
            , POS_AUTH_AMOUNT_CURRENCY
            , CARD_ISSUER_COUNTRY_ID
            , CARD_HOLDER_NAME
            , CARD_BIN
            , CARD_TYPE
            , CARD_ALIAS
            , ALIAS
            , LOYALTY_DATA
            , CARD_HOLDER_VERIFICATION_METHOD_RESULTS
            , APPLICATION_LABEL
            , CARD_ISSUE_NUMBER
            , MID
            , TID
            , START_MONTH
            , START_YEAR
            , POS_ENTRY_MODE};

    /**
     * Blocks the calling thread until processTender returns, so it must not be called on the main
     * thread. The cancel receiver exists only for the length of this call.
     */
    public static StateMessageResult run(final TransactionData transactionData,
                                  final CallbackListenerHolder listenerHolder,
                                  final Context context,
                                  final TransactionListener transactionListener) {
        LogTransaction.i(tag, "processing transaction started", transactionData.getTenderReference());
        // Listens for CANCEL_TRANSACTION while the transaction runs; LocalBroadcastManager
        // delivers it on the main thread, so the cancel work is handed to a background task.
        BroadcastReceiver cancelTransactionMessageReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent intent) {
                // cancelTransactionWithRetry can sleep and reconnect, so running it here keeps the
                // main thread free while processTender keeps polling on its own thread.
                Util.executeTask(new AsyncTask() {
                    @Override
                    protected final Object doInBackground(final Object[] params) {
                        return doInBackgroundWork();
                    }

                    private Void doInBackgroundWork() {
                        // The listener is optional here, although processTender calls it without a
                        // null check.
                        if (transactionListener != null) {
                            LogTransaction.i(tag, String.format("transactionListener.onProgress [%s, %s]",
                                    TransactionListener.ProcessStatus.CANCELLING, context.getString(R.string.transaction_state_cancelling)), transactionData.getTenderReference());
                            transactionListener.onProgress(TransactionListener.ProcessStatus.CANCELLING,
                                    context.getString(R.string.transaction_state_cancelling));
                        }

                        // only cancel the transaction if tender was created
                        if (transactionData == null || Text.isEmptyOrNull(transactionData.getTenderReference())) {
                            LogTransaction.i(tag, "cancel transaction resquested by tender referece is empty or null",
                                    transactionData.getTenderReference());
                        } else {
                            // abort any pending connection attempt, then cancel the tender
                            BtConnection.cancelConnect();
                            cancelTransactionWithRetry(transactionData, context);
                        }

                        return null;
                    }
                });
            }
        };

        // Registered before the loop starts so that a cancel raised by a state handler or by the
        // application during processing is picked up.
        LocalBroadcastManager.getInstance(context).registerReceiver(cancelTransactionMessageReceiver,
                new IntentFilter(CANCEL_TRANSACTION));
        // processTender blocks while polling the status tender until the transaction ends
        StateMessageResult result;
        try {
            result = processTender(transactionData, listenerHolder, context,
                    transactionListener);
        } finally {
            // Unregistered in finally so that the receiver does not outlive the call, even when
            // processTender throws; a cancel broadcast sent after this point is no longer handled.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(cancelTransactionMessageReceiver);
        }

        // further validation on result
        if (!Util.isTransactionFinalState(result.getTenderStates())) {
            // Whatever state processTender ended on, the result is still returned; only the error
            // message is added, built from the result's string form.
            final String errorText = "ERROR - Unknown Tender State[" + result + "]";

            transactionData.setErrorMessage(errorText);
        }

        LogTransaction.i(tag, "processing transaction finished", transactionData.getTenderReference());
        return result;
    }

    /**
     * State machine that drives the terminal: the switch acts on the current state mr, and the
     * block after it polls RunStatusTender and turns the response t into the next mr. t always
     * holds the latest status response, so every state handler except INITIAL reads the terminal's
     * data from t. It returns only from DECLINED, APPROVED, CANCELLED, ERROR, a failed tender
     * creation or a failed status poll.
     */
    private static StateMessageResult processTender(
            final TransactionData transactionData,
            final CallbackListenerHolder listenerHolder,
            final Context context,
            final TransactionListener transactionListener) {
        long sleepIntervalInMilliseconds;
        // Starts in INITIAL, so the first pass through the switch creates the tender.
        StateMessageResult mr = new StateMessageResult(TenderStates.INITIAL, context.getString(R.string.transaction_state_initial));

        boolean endOfLoop;
        // the state before the current one, initially INITIAL
        TenderStates stateBefore = TenderStates.INITIAL;
        // Last status tender response. It is null until the first poll, which is fine because only
        // INITIAL runs before that, and every other state comes from a non-null t.
        StatusTenderResponse t = null;

        // for signature callback timeout verification
        AsyncTask<Void, Void, Void> signatureWorker = null;

        // check if protocol 3 is supported
        boolean isProtocol3Supported = false;
        // The checksum is compared with each new merchant receipt, so -1 makes the first receipt
        // count as new unless its checksum happens to equal -1.
        long checksumMerchantReceipt = -1; // used to prevent printing duplicate merchant receipts
        // in case the retrieved merchant receipt does not equal this it is saved and, when a receipt
        // handler is requested, sent to the print receipt listener. This counter numbers the
        // stored receipts.
        int lastStoredReceiptIndex = 0;

        // protocol 3 only, after approval we wait for card removal for a limited number of polls
        boolean isWaitingForCardRemoval = false;
        // Counts APPROVED passes while waiting for card removal; above 5 the loop returns, and
        // setting it to 100 forces a return on the next pass.
        int isWaitingForCardRemovalCounter = 0;

        sleepIntervalInMilliseconds = 200;

        DevicePreferences devicePreferences = new DevicePreferences(context);
        // The device API version stored in preferences decides protocol-3 behaviour: a second
        // version level of 30 or more enables the card removal wait and sets endOfLoop at the top
        // of each pass.
        ApplicationVersionPaymentDevice versionDeviceapi = new ApplicationVersionPaymentDevice(devicePreferences.getApiVersion());
        //check if protocol 3 is supported
        if (versionDeviceapi.getVersionLevel2() >= 30) {
            isProtocol3Supported = true;
        }
        // inform current state
        LogTransaction.i(tag, String.format("transactionListener.onStateChanged from [%s] to[%s]", null, mr), transactionData.getTenderReference());
        // Reports the starting INITIAL state once, because saveState only reports changes and
        // stateBefore also starts as INITIAL.
        transactionListener.onStateChanged(mr.getTenderStates(), MessageResolver.stateToString(mr.getTenderStates(), context), null);

        // Endless loop; each pass handles one state and polls the terminal once, and it is left
        // only through one of the return statements.
        do {
            // endOfLoop decides whether the status block skips its sleep. It starts each pass as
            // true at API level 30 or above; below that it is false and turns true once a final
            // state has been polled.
            if (versionDeviceapi.getVersionLevel2() >= 30) {
                endOfLoop = true;
            } else {
                endOfLoop = false;
            }
            StateMessageResult newState;

            switch (mr.getTenderStates()) {
                case INITIAL:
                    // Creates the tender on the terminal; the result is either TENDER_CREATED or
                    // ERROR, and ERROR ends the loop at once because no tender exists to poll.
                    newState = stateInitial(transactionData, context);
                    if (newState != null) {
                        // stateBefore takes INITIAL here, so the saveState call after the switch
                        // reports the change to TENDER_CREATED.
                        stateBefore = mr.getTenderStates();
                        mr = newState;
                        if (mr.getTenderStates() == TenderStates.ERROR) {
                            return mr;
                        }
                        try {
                            // The receiver ignores cancels while the tender reference is still
                            // empty, so a cancel request the library recorded before the tender
                            // existed is broadcast again now that there is a reference.
                            if (LibraryReal.getLib().isCancelTransactionRequested()) {
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
                            }
                        } catch (NotYetRegisteredException e) {
                            LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                        }
                    }
                    break;
                // Nothing to send; the next poll moves on to the terminal's actual state.
                case TENDER_CREATED:
                    break;
                case ADDITIONAL_DATA_AVAILABLE:

                    // this will trigger additional data listener upon receiving additional data available state
                    if (listenerHolder.additionalDataListener != null) {
                        final AdditionalDataRequest additionalDataRequest = new AdditionalDataRequest();
                        // The callback gets a new map holding only the whitelisted keys; an absent
                        // map gives an empty one, not null.
                        Map<String, String> filteredAdditionalDataFromTerminal = filterAdditionalDataForCallback(t.getAdditionalData());
                        additionalDataRequest.setAdditionalData(filteredAdditionalDataFromTerminal);
                        if (transactionData.getAmount() != null) {
                            additionalDataRequest.setAmount(transactionData.getAmount());
                        }
                        LogTransaction.i(tag, "Callback additionalDataListener.onAdditionalDataRequested: " + additionalDataRequest, transactionData.getTenderReference());
                        // Called on the polling thread, so polling stops until the listener
                        // returns.
                        AdditionalDataResponse additionalDataResponse = listenerHolder.additionalDataListener.onAdditionalDataRequested(additionalDataRequest);

                        if (additionalDataResponse != null) {
                            LogTransaction.i(tag, "Callback AdditionalDataResponse: " + additionalDataResponse, transactionData.getTenderReference());
                        }
                        if (additionalDataResponse != null && additionalDataResponse.getAdditionalData() != null && additionalDataResponse.getAdditionalData().containsKey(ADJUSTED_AMOUNT_VALUE)) {
                            // Both adjusted keys are read together; if only the value is present,
                            // the currency passed to the new Amount is null.
                            long amountValue = Long.valueOf(additionalDataResponse.getAdditionalData().get(ADJUSTED_AMOUNT_VALUE));
                            String amountCurrency = additionalDataResponse.getAdditionalData().get(ADJUSTED_AMOUNT_CURRENCY);
                            // The adjusted amount stored here makes stateAdditionalDataAvailable
                            // send AdjustAmount instead of JustProcess.
                            transactionData.setAdjustedAmount(new Amount(amountValue, amountCurrency));
                        }
                    }

                    // The returned state is only checked for null; mr keeps
                    // ADDITIONAL_DATA_AVAILABLE until the next poll replaces it.
                    newState = stateAdditionalDataAvailable(transactionData, context);

                    if (newState == null) {
                        // the cancel was already broadcast by stateAdditionalDataAvailable
                        LogTransaction.i(tag, "additional data update failed, cancel requested", transactionData.getTenderReference());
                    }
                    break;
                case PRINT_RECEIPT:

                    // Obtain/store receipt
                    if (t == null || (t.getMerchantReceipt() == null && t.getCardHolderReceipt() == null)) {
                        // With no receipt to print, the terminal is told Cancel for this receipt
                        // step.
                        transactionData.setModifyState(ModifyStates.Cancel);
                    } else {
                        // Only the merchant receipt feeds the checksum, so a poll whose merchant
                        // receipt matches the previous one counts as already handled, whatever its
                        // cardholder receipt is. Example: the first PRINT_RECEIPT poll stores
                        // receipt 1; if the terminal is still in PRINT_RECEIPT with the same
                        // merchant receipt on the next pass, nothing is stored again and
                        // ReceiptPrinted is sent.
                        long checksumMerchantReceiptTemp = Util.calculateChecksumReceipt(t.getMerchantReceipt());
                        if (checksumMerchantReceipt != checksumMerchantReceiptTemp) {
                            checksumMerchantReceipt = checksumMerchantReceiptTemp;
                            String tenderReference = t.getTenderReference();
                            lastStoredReceiptIndex++;
                            // always write receipt if any of them not null
                            RunProcessTransaction.writeReceipt(tenderReference, lastStoredReceiptIndex, t.getMerchantReceipt(), t.getCardHolderReceipt(), transactionData);


                            // With the ReceiptHandler option the application has to print and
                            // confirm; its answer decides between ReceiptPrinted and Cancel.
                            if (transactionData.getTenderOptions().contains(TenderOptions.ReceiptHandler)) {
                                if (listenerHolder.printReceiptListener != null) {
                                    final PrintReceiptRequest printReceiptRequest = new PrintReceiptRequest();
                                    printReceiptRequest.setAdditionalData(t.getAdditionalData());
                                    printReceiptRequest.setCardholderReceipt(t.getCardHolderReceipt());
                                    printReceiptRequest.setMerchantReceipt(t.getMerchantReceipt());
                                    printReceiptRequest.setOtherFields(t);

                                    if (t.getAdditionalData() != null) {
                                        printReceiptRequest.setMerchantname1(t.getAdditionalData().get(SIGNATURE_MERCHANT_NAME1));
                                        printReceiptRequest.setMerchantname2(t.getAdditionalData().get(SIGNATURE_MERCHANT_NAME2));
                                    }

                                    LogTransaction.i(tag, "Callback printReceiptListener.onPrintReceiptRequested: " + printReceiptRequest.toString(), transactionData.getTenderReference());
                                    // Synchronous call on the polling thread; only a Printed
                                    // status leads to ReceiptPrinted, and any other status or a
                                    // null response leads to Cancel.
                                    PrintReceiptResponse printReceiptResponse = listenerHolder.printReceiptListener.onPrintReceiptRequested(printReceiptRequest);

                                    if (printReceiptResponse != null) {
                                        LogTransaction.i(tag, "Callback PrintReceiptResponse: " + printReceiptResponse.toString(), transactionData.getTenderReference());
                                        if (printReceiptResponse.getStatus() == com.adyen.services.posregister.PrintReceiptResponse.Status.Printed) {
                                            transactionData.setModifyState(ModifyStates.ReceiptPrinted);
                                        } else {
                                            transactionData.setModifyState(ModifyStates.Cancel);
                                        }
                                    } else {
                                        //by default, cancel the receipt
                                        transactionData.setModifyState(ModifyStates.Cancel);
                                    }
                                } else {
                                    //if the listener is not registered, by default we reject the receipt
                                    transactionData.setModifyState(ModifyStates.Cancel);
                                }
                            } else {
                                //if we are here, then printReceipt request is AUTOPRINT, so just inform the terminal that the receipt was already printed
                                transactionData.setModifyState(ModifyStates.ReceiptPrinted);
                            }
                        } else {
                            //if we are here, then it means that the receipt is already printed, so just inform terminal that
                            //it can proceed
                            transactionData.setModifyState(ModifyStates.ReceiptPrinted);
                        }
                    }

                    // Sends the modify state chosen above to the terminal; on failure it returns
                    // null and has already broadcast a cancel, so mr stays PRINT_RECEIPT.
                    newState = statePrintReceipt(transactionData, context);
                    if (newState != null) {
                        stateBefore = mr.getTenderStates();
                        mr = newState;
                    }
                    break;
                // Without a signature listener nothing is sent here, and the loop just keeps
                // polling until the terminal leaves this state.
                case CHECK_SIGNATURE:
                    if (listenerHolder.signatureListener != null) {
                        // the signature callback is started only once
                        if (signatureWorker == null) {
                            // ensure that all signature related fields are set before activate callback
                            if (allSignatureFieldSet(t, transactionData.getTenderReference())) {
                                // Built on the polling thread from the fields allSignatureFieldSet
                                // has checked; the updated amount may be null.
                                final SignatureRequest signatureRequest = new SignatureRequest();
                                signatureRequest.setAmount(t.getAdditionalData().get(SIGNATURE_AMOUNT_VALUE));
                                signatureRequest.setUpdatedAmount(t.getAdditionalData().get(SIGNATURE_UPDATED_AMOUNT_VALUE));
                                signatureRequest.setCurrency(t.getAdditionalData().get(SIGNATURE_AMOUNT_CURRENCY));
                                signatureRequest.setMerchantname1(t.getAdditionalData().get(SIGNATURE_MERCHANT_NAME1));
                                signatureRequest.setMerchantname2(t.getAdditionalData().get(SIGNATURE_MERCHANT_NAME2));

                                // Kept in signatureWorker so the callback starts only once for
                                // this transaction and so checkSignatureTimeout can tell whether
                                // it is still running.
                                signatureWorker = new AsyncTask() {
                                    @Override
                                    protected final Object doInBackground(final Object[] params) {
                                        return doInBackgroundWork();
                                    }

                                    private Void doInBackgroundWork() {
                                        // capture user's signature only once
                                        LogTransaction.i(tag, "Callback signatureListener.onSignatureRequested: " + signatureRequest.debug(), transactionData.getTenderReference());
                                        // Runs on the worker thread and may block for as long as
                                        // the attendant takes; polling goes on meanwhile. A null
                                        // response counts as declined.
                                        SignatureResponse sigResp = listenerHolder.signatureListener.onSignatureRequested(signatureRequest);
                                        if (sigResp != null) {
                                            LogTransaction.i(tag, "Callback SignatureResponse: " + sigResp.toString(), transactionData.getTenderReference());

                                            if (sigResp.isAccepted()) {
                                                transactionData.setAttendantActionResult(AttendantActionResultCodes.Approved);
                                                if (sigResp.getImageData() != null) {
                                                    LogTransaction.i(tag, String.format("SignatureData: %s", Util.getCondensedString(new String(sigResp.getImageData()))), transactionData.getTenderReference());
                                                    transactionData.setSignatureData(sigResp.getImageData());
                                                }
                                            } else {
                                                transactionData.setAttendantActionResult(AttendantActionResultCodes.Declined);
                                            }
                                        } else {
                                            transactionData.setAttendantActionResult(AttendantActionResultCodes.Declined);
                                        }
                                        // Sends the attendant's verdict; its returned state is
                                        // ignored because the loop learns the next state from its
                                        // own poll.
                                        stateCheckSignature(transactionData, context);
                                        return null;
                                    }

                                };

                                // Started in the background so the loop keeps polling and can spot
                                // a terminal timeout on the signature screen.
                                Util.executeTask(signatureWorker);
                            } else {
                                LogTransaction.w(tag, "could not obtain required additional data for signature input", transactionData.getTenderReference());
                                // Missing signature data is treated as a declined signature and
                                // reported synchronously, so the terminal is not left waiting.
                                transactionData.setAttendantActionResult(AttendantActionResultCodes.Declined);
                                newState = stateCheckSignature(transactionData, context);
                                if (newState != null) {
                                    stateBefore = mr.getTenderStates();
                                    mr = newState;
                                }
                            }
                        }
                    }
                    break;
                case ASK_DCC:
                    if (listenerHolder.dynamicCurrencyConversionListener != null) {
                        // only notify the application when all required data are provided
                        if (allDccFieldSet(t, transactionData.getTenderReference())) {
                            // allDccFieldSet has confirmed these four values are present; the
                            // commission fee, exchange rate, markup and source may still be null.
                            String originalCurrency = t.getAdditionalData().get(DCC_AMOUNT_CURRENCY);
                            String originalValue = t.getAdditionalData().get(DCC_AMOUNT_VALUE);
                            String convertedCurrency = t.getAdditionalData().get(DCC_CONVERTED_AMOUNT_CURRENCY);
                            String convertedValue = t.getAdditionalData().get(DCC_CONVERTED_AMOUNT_VALUE);
                            String commissionfee = t.getAdditionalData().get(DCC_COMMISSIONFEE);
                            String exchangeRate = t.getAdditionalData().get(DCC_EXCHANGE_RATE);
                            String markUp = t.getAdditionalData().get(DCC_MARKUP);
                            String source = t.getAdditionalData().get(DCC_SOURCE);

                            final DynamiCurrencyConversionRequest dccRequest = new DynamiCurrencyConversionRequest();
                            // Both values are parsed as longs on the polling thread, outside the
                            // task's try block.
                            dccRequest.setAmount(new Amount(Long.parseLong(originalValue), originalCurrency));
                            dccRequest.setConvertedAmount(new Amount(Long.parseLong(convertedValue), convertedCurrency));
                            dccRequest.setCommissionFee(commissionfee);
                            dccRequest.setExchangeRate(exchangeRate);
                            dccRequest.setSource(source);
                            dccRequest.setMarkup(markUp);

                            // The shopper's choice is made on the terminal, so the callback is
                            // only informational; the outcome arrives later as DCC_ACCEPTED or
                            // DCC_REJECTED.
                            LogTransaction.i(tag, String.format("Callback dynamicCurrencyConversionListener.onDynamiCurrencyConversionRequested: %s", dccRequest), transactionData.getTenderReference());

                            // notify application of ask dcc state, this is for informational purpose only because response
                            // of user is asynchronous in nature
                            Util.executeTask(new AsyncTask() {
                                @Override
                                protected final Object doInBackground(final Object[] params) {
                                    return doInBackgroundWork();
                                }

                                private Void doInBackgroundWork() {
                                    try {
                                        // Exceptions from the listener are logged and dropped so a
                                        // faulty callback cannot end the background task with an
                                        // error.
                                        listenerHolder.dynamicCurrencyConversionListener.onDynamiCurrencyConversionRequested(dccRequest);
                                    } catch (Exception ex) {
                                        LogTransaction.e(tag, "", ex, transactionData.getTenderReference());
                                    }

                                    return null;
                                }
                            });
                        }

                    }
                    break;
                case DCC_ACCEPTED:
                    // Informational callback only; the terminal goes on to its next state without
                    // any update from here.
                    if (listenerHolder.dynamicCurrencyConversionListener != null) {
                        // notify application of dcc accepted
                        Util.executeTask(new AsyncTask() {
                            @Override
                            protected final Object doInBackground(final Object[] params) {
                                return doInBackgroundWork();
                            }

                            private Void doInBackgroundWork() {
                                try {
                                    listenerHolder.dynamicCurrencyConversionListener.onDccAccepted();
                                } catch (Exception ex) {
                                    LogTransaction.e(tag, "", ex, transactionData.getTenderReference());
                                }

                                return null;
                            }
                        });
                    }
                    break;
                case DCC_REJECTED:
                    // Same pattern as DCC_ACCEPTED: a background notification with listener
                    // exceptions logged, and no tender update.
                    if (listenerHolder.dynamicCurrencyConversionListener != null) {
                        // notify application of dcc rejected
                        Util.executeTask(new AsyncTask() {
                            @Override
                            protected final Object doInBackground(final Object[] params) {
                                return doInBackgroundWork();
                            }

                            private Void doInBackgroundWork() {
                                try {
                                    listenerHolder.dynamicCurrencyConversionListener.onDccRejected();
                                } catch (Exception ex) {
                                    LogTransaction.e(tag, "", ex, transactionData.getTenderReference());
                                }

                                return null;
                            }
                        });
                    }
                    break;
                case DECLINED:

                    // The result code comes from the last poll, which is the one that moved the
                    // state to DECLINED.
                    mr.setResultCode(t.getResultCode());
                    return mr;
                case APPROVED:
                    // Without protocol 3 an approval ends the loop at once; with it, the loop
                    // keeps polling to learn when the card is taken out.
                    mr.setResultCode(t.getResultCode());
                    if (isProtocol3Supported) {
                        // wait for card removal signal for a maximum of 5 polls of 1000 milliseconds
                        sleepIntervalInMilliseconds = 1000;
                        isWaitingForCardRemoval = true;
                        // Example: the first APPROVED pass sets the counter to 1 and keeps
                        // polling; passes 2 to 5 do the same, and the sixth finds 6 > 5 and
                        // returns the approval.
                        isWaitingForCardRemovalCounter++;
                        if (isWaitingForCardRemovalCounter > 5) {
                            return mr;
                        }

                        if (t != null && t.getAdditionalData() != null
                                && t.getAdditionalData().containsKey(STATUS_INFO)) {
                            String statusInfo = t.getAdditionalData().get(STATUS_INFO);
                            // Once the terminal reports CardRemoved, the counter jumps to 100 so
                            // the next pass returns; the approval itself is already final.
                            if (CARD_REMOVED.equalsIgnoreCase(statusInfo)) {
                                LogTransaction.i(tag, String.format("transactionListener.onProgress [%s, %s]",
                                        TransactionListener.ProcessStatus.PROCESSING, context.getString(R.string.transaction_state_card_removed)), transactionData.getTenderReference());
                                transactionListener.onProgress(TransactionListener.ProcessStatus.PROCESSING,
                                        context.getString(R.string.transaction_state_card_removed));
                                isWaitingForCardRemovalCounter = 100;
                            }
                        }
                        // protocol 3, we give a fixed message to shopper
                        LogTransaction.i(tag, String.format("transactionListener.onProgress [%s, %s]",
                                TransactionListener.ProcessStatus.PROCESSING, context.getString(R.string.transaction_state_approved_waiting_for_card_removal)), transactionData.getTenderReference());
                        // Sent on every waiting pass, including the one that just reported card
                        // removal.
                        transactionListener.onProgress(TransactionListener.ProcessStatus.PROCESSING,
                                context.getString(R.string.transaction_state_approved_waiting_for_card_removal));
                    } else {
                        return mr;
                    }
                    break;
                case CANCELLED:
                case ERROR:
                    // As with DECLINED, the result code comes from the poll that reported this
                    // state.
                    mr.setResultCode(t.getResultCode());
                    return mr;
                case GRATUITY_ENTERED:
                    if (listenerHolder.gratuityListener != null) {
                        // Both this case and PIN_DIGIT_ENTERED need a non-empty status.info;
                        // without it no callback is made.
                        if (t != null && t.getAdditionalData() != null && t.getAdditionalData().containsKey(STATUS_INFO)) {
                            final String statusInfo = t.getAdditionalData().get(STATUS_INFO);
                            if (!Text.isEmptyOrNull(statusInfo)) {

                                // notify callback
                                Util.executeTask(new AsyncTask() {
                                    @Override
                                    protected final Object doInBackground(final Object[] params) {
                                        return doInBackgroundWork();
                                    }

                                    private Void doInBackgroundWork() {
                                        try {
                                            // Parsed inside the task's try block, so a non-numeric
                                            // value or a missing transaction amount is only
                                            // logged. The currency is the transaction amount's
                                            // currency.
                                            Long gratuityAmount = Long.parseLong(statusInfo);
                                            Amount gratuityAmountObject = new Amount(gratuityAmount, transactionData.getAmount().getCurrency());
                                            transactionData.setGratuityAmount(gratuityAmountObject);
                                            LogTransaction.i(tag, String.format("Callback gratuityListener.onGratuityEntered: %s", gratuityAmountObject), transactionData.getTenderReference());
                                            listenerHolder.gratuityListener.onGratuityEntered(gratuityAmountObject);
                                        } catch (Exception ex) {
                                            LogTransaction.e(tag, "", ex, transactionData.getTenderReference());
                                        }

                                        return null;
                                    }

                                });
                            }
                        }
                    }
                    break;
                case PIN_DIGIT_ENTERED:
                    if (listenerHolder.pinDigitEnteredListener != null) {
                        if (t != null && t.getAdditionalData() != null && t.getAdditionalData().containsKey(STATUS_INFO)) {
                            final String statusInfo = t.getAdditionalData().get(STATUS_INFO);
                            if (!Text.isEmptyOrNull(statusInfo)) {

                                Util.executeTask(new AsyncTask() {
                                    @Override
                                    protected final Object doInBackground(final Object[] params) {
                                        return doInBackgroundWork();
                                    }

                                    private Void doInBackgroundWork() {
                                        try {
                                            LogTransaction.i(tag, String.format("Callback pinDigitEnteredListener.onPinDigitEntered: %s", statusInfo), transactionData.getTenderReference());
                                            // Example: status.info "3" gives onPinDigitEntered(3);
                                            // a value that is not an int is logged and dropped.
                                            listenerHolder.pinDigitEnteredListener.onPinDigitEntered(Integer.parseInt(statusInfo));
                                        } catch (Exception ex) {
                                            LogTransaction.e(tag, "", ex, transactionData.getTenderReference());
                                        }

                                        return null;
                                    }

                                });
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            // Reports any change the switch made, such as INITIAL to TENDER_CREATED; when the
            // state came from the last poll, stateBefore already equals it and only a "continue"
            // line is logged.
            saveState(transactionData, context, transactionListener, mr, stateBefore);

            // get status tender once per iteration
            while (true) {
                // get status tender
                t = RunStatusTender.run(transactionData, context);

                // exception, if state now previously it was approved, then consider transaction success
                if (t == null) {
                    // A failed poll after the approval has been seen still counts as an approval,
                    // since only the card removal step was left; any other failed poll ends with
                    // an error.
                    if (isWaitingForCardRemoval) {
                        mr = new StateMessageResult(TenderStates.APPROVED,
                                context.getString(R.string.transaction_state_approved));
                    } else {
                        mr = new StateMessageResult(TenderStates.ERROR,
                                context.getString(R.string.transaction_state_error_status_tender));
                    }
                    return mr;
                }

                // save transaction data from terminal
                saveTransactionData(transactionData, t);

                // While waiting for card removal the approval has already been stored as
                // Processed, so the final-state block is skipped.
                if (!isWaitingForCardRemoval) {
                    // final state approved/declined/cancelled/error reached
                    if (Util.isTransactionFinalState(t.getState())) {
                        // End of transaction
                        transactionData.setProcessingState(ProcessingState.Processed);
                        // store payment in my own db immediatley, so activity result
                        // can be delayed until successful return
                        InitiatedTransaction transaction = InitiatedTransaction.getInitiatedTransaction(transactionData, context);
                        // Stored right when the final state arrives, before the next pass returns
                        // it, so the outcome is saved even if the caller does not get the result.
                        InitiatedTransactionDAO.getInstance().storePayment(transaction);
                        endOfLoop = true;
                    }
                }

                stateBefore = mr.getTenderStates();
                // The next state comes from the terminal, with the refusal reason as its message;
                // stateBefore keeps the state the switch just handled.
                mr = new StateMessageResult(t.getState(), t.getRefusalReason());

                mr.setResultCode(t.getResultCode());

                // if the state in signature callbacking stage, and we reach other state after that
                // than it means the terminal timed out on the signature screen, so we abort the
                // signature screen on the application
                checkSignatureTimeout(listenerHolder, mr, stateBefore, signatureWorker, transactionData);
                // report the state change, if any
                saveState(transactionData, context, transactionListener, mr, stateBefore);

                // Set equal to the polled state so the saveState call at the top of the next pass
                // reports only changes made by that pass's handler.
                stateBefore = mr.getTenderStates();
                // skip the wait before the next iteration
                if (endOfLoop) {
                    // Skips the sleep so the next pass handles the polled state at once.
                    break;
                }
                LogTransaction.i(tag, String.format("sleep interval: %s milliseconds", sleepIntervalInMilliseconds), transactionData.getTenderReference());
                try {
                    // An interruption is logged and polling carries on.
                    Thread.sleep(sleepIntervalInMilliseconds);
                } catch (InterruptedException e) {
                    LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                }
                // The inner loop always ends after one pass: this break, the one above it or the
                // return for a failed poll.
                break;
            }

            LogTransaction.i(tag, "processing of this iteration complete, continuing next loop", transactionData.getTenderReference());

        } while (true);
    }

    /**
     * Reports a state change once: progress text, onStateChanged with the state's message, and
     * storing the transaction; the same state twice in a row only logs.
     */
    private static void saveState(final TransactionData transactionData, final Context context, final TransactionListener transactionListener, final StateMessageResult mr, final TenderStates stateBefore) {
        if (stateBefore != mr.getTenderStates()) {
            // change in state
            LogTransaction.i(tag, String.format("transactionListener.onProgress [%s, %s]", TransactionListener.ProcessStatus.PROCESSING,
                    MessageResolver.stateToString(mr.getTenderStates(), context)), transactionData.getTenderReference());
            transactionListener.onProgress(TransactionListener.ProcessStatus.PROCESSING,
                    MessageResolver.stateToString(mr.getTenderStates(), context));
            LogTransaction.i(tag, String.format("transactionListener.onStateChanged from [%s] to[%s]", stateBefore, mr), transactionData.getTenderReference());
            transactionListener.onStateChanged(mr.getTenderStates(), mr.getMessage(), null);
            InitiatedTransaction transaction = InitiatedTransaction.getInitiatedTransaction(transactionData, context);
            InitiatedTransactionDAO.getInstance().storePayment(transaction);
        } else {
            LogTransaction.i(tag, "continue in state[" + mr.getTenderStates() + "]", transactionData.getTenderReference());
        }
    }

    /**
     * Fires onSignatureTimedOut only when a signature callback is still running and the terminal
     * has just moved from CHECK_SIGNATURE to another state, meaning the terminal left the
     * signature screen while the application still showed it.
     */
    private static void checkSignatureTimeout(final CallbackListenerHolder listenerHolder, final StateMessageResult mr,
                                              final TenderStates stateBefore, final AsyncTask<Void, Void, Void> signatureWorker, final TransactionData transactionData) {
        if (signatureWorker != null && signatureWorker.getStatus() != AsyncTask.Status.FINISHED) {
            if (listenerHolder.signatureListener != null) {
                if (stateBefore == TenderStates.CHECK_SIGNATURE) {
                    final TenderStates currentState = mr.getTenderStates();
                    if (stateBefore != currentState) {

                        // Notified in the background; the running signature worker is not stopped
                        // here, so its late answer may still send an update.
                        Util.executeTask(new AsyncTask() {
                            @Override
                            protected final Object doInBackground(final Object[] params) {
                                return doInBackgroundWork();
                            }

                            private Void doInBackgroundWork() {
                                LogTransaction.i(tag, "signatureListener.onSignatureTimedOut: Terminal timeout on Signature Screen", transactionData.getTenderReference());
                                listenerHolder.signatureListener.onSignatureTimedOut();
                                return null;
                            }

                        });
                    }
                }
            }
        }
    }

    /**
     * Copies only the whitelisted keys into a new map, so changes to the result do not touch the
     * terminal's map; a null input gives an empty map.
     */
    private static Map<String, String> filterAdditionalDataForCallback(final Map<String, String> additionalDataFromTerminal) {
        Map<String, String> additionalDataFiltered = new HashMap<String, String>();

        if (additionalDataFromTerminal != null) {
            for (String filteredKey : FILTERED_ADDITIONAL_DATA_KEYS) {
                if (additionalDataFromTerminal.containsKey(filteredKey)) {
                    additionalDataFiltered.put(filteredKey, additionalDataFromTerminal.get(filteredKey));
                }
            }
        }

        return additionalDataFiltered;
    }

    /**
     * Checks the four required signature keys in order and logs only the first one missing. When
     * the response has no additional data, it installs an empty map on it and returns false.
     */
    private static boolean allSignatureFieldSet(final StatusTenderResponse statusTenderMessage, final String tenderReference) {
        if (statusTenderMessage.getAdditionalData() == null) {
            Map<String, String> additionalData = new HashMap<String, String>();
            // Installing the empty map means later reads of t.getAdditionalData() in the loop no
            // longer see null.
            statusTenderMessage.setAdditionalData(additionalData);
        } else {
            Map<String, String> additionalData = statusTenderMessage.getAdditionalData();
            if (additionalData.get(SIGNATURE_AMOUNT_VALUE) == null) {
                LogTransaction.i(tag, "could not get additional data amount", tenderReference);
            } else if (additionalData.get(SIGNATURE_AMOUNT_CURRENCY) == null) {
                LogTransaction.i(tag, "could not get additional data currency", tenderReference);
            } else if (additionalData.get(SIGNATURE_MERCHANT_NAME1) == null) {
                LogTransaction.i(tag, "could not get additional data merchantname1", tenderReference);
            } else if (additionalData.get(SIGNATURE_MERCHANT_NAME2) == null) {
                LogTransaction.i(tag, "could not get additional data merchantname2", tenderReference);
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Same pattern as allSignatureFieldSet for the four DCC amount and currency keys; a null map
     * is replaced with an empty one and the check fails.
     */
    private static boolean allDccFieldSet(final StatusTenderResponse statusTenderMessage, final String tenderReference) {
        if (statusTenderMessage.getAdditionalData() == null) {
            Map<String, String> additionalData = new HashMap<String, String>();
            statusTenderMessage.setAdditionalData(additionalData);
        } else {
            Map<String, String> additionalData = statusTenderMessage.getAdditionalData();
            if (additionalData.get(DCC_AMOUNT_CURRENCY) == null) {
                LogTransaction.i(tag, "could not get additional data dcc amount currency", tenderReference);
            } else if (additionalData.get(DCC_AMOUNT_VALUE) == null) {
                LogTransaction.i(tag, "could not get additional data dcc amount value", tenderReference);
            } else if (additionalData.get(DCC_CONVERTED_AMOUNT_CURRENCY) == null) {
                LogTransaction.i(tag, "could not get additional data dcc converted amount currency", tenderReference);
            } else if (additionalData.get(DCC_CONVERTED_AMOUNT_VALUE) == null) {
                LogTransaction.i(tag, "could not get additional data dcc converted amount value", tenderReference);
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates the tender on the terminal and maps the reply to TENDER_CREATED or ERROR, filling in
     * the error code and message on failure.
     */
    private static StateMessageResult stateInitial(
            final TransactionData transactionData, final Context context) {
        LogTransaction.i(tag, "processing state: INITIAL started", transactionData.getTenderReference());
        StateMessageResult mr;
        CreateTenderResponse createTenderResponse = RunCreateTender.run(transactionData, context);
        // Only the Created status counts as success; the returned tender reference is what every
        // later update, poll and cancel uses.
        if (createTenderResponse != null && com.adyen.services.posregister.CreateTenderResponse.Status.Created == createTenderResponse.getStatus()) {
            LogTransaction.i(tag, "tender[" + createTenderResponse.getTenderReference() + "] successfully created", transactionData.getTenderReference());
            transactionData.setTenderReference(createTenderResponse.getTenderReference());
            transactionData.setProcessingState(ProcessingState.InProgress);
            // store payment in my own db immediatley, so activity result
            // can be delayed until successful return
            InitiatedTransaction transaction = InitiatedTransaction.getInitiatedTransaction(transactionData, context);
            // Stored right away as InProgress, so the transaction is on record before any terminal
            // outcome.
            InitiatedTransactionDAO.getInstance().storePayment(transaction);
            mr = new StateMessageResult(TenderStates.TENDER_CREATED, context.getString(R.string.transaction_state_initial_tender_created));
        } else if (createTenderResponse != null && com.adyen.services.posregister.CreateTenderResponse.Status.Error == createTenderResponse.getStatus()) {
            // The terminal's own message is used when present; otherwise the resource text is
            // formatted with the transaction amount.
            String errorMsg = createTenderResponse.getErrorMessage();
            if (Text.isEmptyOrNull(errorMsg)) {
                errorMsg = String.format(context.getString(R.string.transaction_state_error_create_tender), transactionData.getAmount());
            }
            LogTransaction.i(tag, errorMsg, transactionData.getTenderReference());
            transactionData.setErrorCode(createTenderResponse.getErrorCode());
            transactionData.setErrorMessage(errorMsg);
            mr = new StateMessageResult(TenderStates.ERROR, errorMsg);
        } else {
            // A null response or a status other than Created or Error ends here with the library's
            // own error code.
            String errorMsg = String.format(context.getString(R.string.transaction_state_error_create_tender), transactionData.getAmount());
            LogTransaction.i(tag, errorMsg, transactionData.getTenderReference());
            transactionData.setErrorCode(CREATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMsg);
            mr = new StateMessageResult(TenderStates.ERROR, errorMsg);
        }

        LogTransaction.i(tag, "processing state: INITIAL completed", transactionData.getTenderReference());

        return mr;
    }

    /**
     * Answers the ADDITIONAL_DATA_AVAILABLE step. It returns ADDITIONAL_DATA_AVAILABLE when the
     * update is accepted; otherwise it records an error, broadcasts a cancel and returns null.
     */
    private static StateMessageResult stateAdditionalDataAvailable(
            final TransactionData transactionData, final Context context) {
        StateMessageResult returnValue = null;

        LogTransaction.i(tag, "processing state: ADDITIONAL DATA AVAILABLE started", transactionData.getTenderReference());

        // The adjusted amount may have been set by the additional-data callback just before this
        // call; without it the terminal is told to go on unchanged.
        if (transactionData.getAdjustedAmount() != null) {
            transactionData.setModifyState(ModifyStates.AdjustAmount);
        } else {
            transactionData.setModifyState(ModifyStates.JustProcess);
        }
        UpdateTenderResponse updateTenderResponse = RunUpdateTender.run(transactionData, context);

        if (updateTenderResponse == null) {
            String errorMsg = "Unable to update tender for  amount " + transactionData.getAmount();
            LogTransaction.i(tag, errorMsg, transactionData.getTenderReference());
            transactionData.setErrorCode(UPDATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMsg);
            // LocalBroadcastManager.sendBroadcast only queues the intent, so the cancel runs later
            // on the main thread and this method returns first.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
        } else if (UpdateResultCodes.UpdateAccepted == updateTenderResponse.getResultCode()) {
            LogTransaction.i(tag, "tender[" + updateTenderResponse.getTenderReference() + "] successfully updated", transactionData.getTenderReference());
            returnValue = new StateMessageResult(TenderStates.ADDITIONAL_DATA_AVAILABLE, updateTenderResponse.getResultCode().name());
        } else if (UpdateResultCodes.UpdateFailed == updateTenderResponse.getResultCode()) {
            String errorMsg = "server failed tender update";
            LogTransaction.i(tag, errorMsg, transactionData.getTenderReference());
            transactionData.setErrorCode(UPDATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMsg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
        } else {
            String errorMsg = "ERROR - Unable to update tender for  amount " + transactionData.getAmount();
            LogTransaction.i(tag, errorMsg, transactionData.getTenderReference());
            transactionData.setErrorCode(UPDATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMsg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
            LogTransaction.i(tag, "processing state: ADDITIONAL DATA AVAILABLE completed", transactionData.getTenderReference());
        }
        return returnValue;
    }

    /**
     * Sends the receipt decision already stored in the modify state by the PRINT_RECEIPT case and
     * maps the reply like stateAdditionalDataAvailable, returning PRINT_RECEIPT on success.
     */
    private static StateMessageResult statePrintReceipt(final TransactionData transactionData, final Context context) {
        StateMessageResult returnValue = null;

        LogTransaction.i(tag, "processing state: PRINT RECEIPT started", transactionData.getTenderReference());

        UpdateTenderResponse updateTenderResponse = RunUpdateTender.run(transactionData, context);

        // The message reads the amount's value, so it needs a non-null transaction amount.
        if (updateTenderResponse == null) {
            String errorMsg = "ERROR - Unable to update tender for  amount " + transactionData.getAmount().getValue();
            LogTransaction.i(tag, errorMsg, transactionData.getTenderReference());
            transactionData.setErrorCode(UPDATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMsg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
        } else if (UpdateResultCodes.UpdateAccepted == updateTenderResponse.getResultCode()) {
            LogTransaction.i(tag, "tender[" + updateTenderResponse.getTenderReference() + "] successfully updated", transactionData.getTenderReference());
            returnValue = new StateMessageResult(TenderStates.PRINT_RECEIPT, updateTenderResponse.getResultCode().name());
        } else if (UpdateResultCodes.UpdateFailed == updateTenderResponse.getResultCode()) {
            String errorMsg = "server failed tender update";
            LogTransaction.i(tag, errorMsg, transactionData.getTenderReference());
            transactionData.setErrorCode(UPDATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMsg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
        } else {
            String errorMsg = "ERROR - Unable to update tender for amount " + transactionData.getAmount().getValue();
            LogTransaction.i(tag, errorMsg, transactionData.getTenderReference());
            transactionData.setErrorCode(UPDATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMsg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
        }
        return returnValue;
    }

    /**
     * Sends the attendant's signature verdict, which the caller must have stored as the attendant
     * action result beforehand. It returns CHECK_SIGNATURE on success and null after broadcasting
     * a cancel otherwise.
     */
    private static StateMessageResult stateCheckSignature(final TransactionData transactionData, final Context context) {
        StateMessageResult returnValue = null;
        // only sent after the attendant presses yes or no according to signature match
        transactionData.setModifyState(ModifyStates.SignatureVerified);

        LogTransaction.i(tag, "processing state: CHECK SIGNATURE started", transactionData.getTenderReference());

        // Called both on the polling thread and from the signature worker, and in each case it
        // updates the shared TransactionData.
        UpdateTenderResponse updateTenderResponse = RunUpdateTender.run(transactionData, context);

        if (updateTenderResponse == null) {
            String errorMsg = "ERROR - Unable to update tender for  amount " + transactionData.getAmount().getValue();
            LogTransaction.i(tag, errorMsg, transactionData.getTenderReference());
            transactionData.setErrorCode(UPDATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMsg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
        } else if (UpdateResultCodes.UpdateAccepted.equals(updateTenderResponse.getResultCode())) {
            LogTransaction.i(tag, "tender[" + updateTenderResponse.getTenderReference() + "] successfully updated", transactionData.getTenderReference());
            returnValue = new StateMessageResult(TenderStates.CHECK_SIGNATURE, updateTenderResponse.getResultCode().name());
        } else if (UpdateResultCodes.UpdateFailed.equals(updateTenderResponse.getResultCode())) {
            String errorMsg = "server failed tender update";
            LogTransaction.i(tag, errorMsg, transactionData.getTenderReference());
            transactionData.setErrorCode(UPDATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMsg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
        } else {
            String errorMsg = "ERROR - Unable to update tender for  and amount " + transactionData.getAmount();
            LogTransaction.i(tag, errorMsg, transactionData.getTenderReference());
            transactionData.setErrorCode(UPDATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMsg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
        }

        return returnValue;
    }

    /**
     * Copies the fields of one status response into TransactionData. Empty or absent values are
     * skipped, so values stored by earlier polls remain when a later response leaves them out.
     */
    private static void saveTransactionData(final TransactionData transactionData, final StatusTenderResponse t) {
        if (!Text.isEmptyOrNull(t.getAuthCode())) {
            transactionData.setAuthCode(t.getAuthCode());
        }

        if (t.getResultCode() != null) {
            transactionData.setResultCode(t.getResultCode());
        }

        if (!Text.isEmptyOrNull(t.getRefusalReason())) {
            transactionData.setRefusalReason(t.getRefusalReason());
        }

        // The latest polled state is kept as the final state, so after the loop it holds the state
        // that ended it.
        if (t.getState() != null) {
            transactionData.setFinalState(t.getState());
        }

        if (!Text.isEmptyOrNull(t.getRequestReference())) {
            transactionData.setRequestReference(t.getRequestReference());
        }

        // The whole map is kept as well, and the known keys below are also copied into their own
        // fields.
        if (t.getAdditionalData() != null) {
            transactionData.setAdditionalDataFromTerminal(t.getAdditionalData());
            if (t.getAdditionalData().containsKey(TRANSACTION_REFERENCE_NUMBER)) {
                transactionData.setTransactionReferenceNumber(t.getAdditionalData().get(TRANSACTION_REFERENCE_NUMBER));
            }

            if (t.getAdditionalData().containsKey(TID)) {
                transactionData.setTid(t.getAdditionalData().get(TID));
            }

            if (t.getAdditionalData().containsKey(AID)) {
                transactionData.setAID(t.getAdditionalData().get(AID));
            }

            if (t.getAdditionalData().containsKey(APPLICATION_PREFERRED_NAME)) {
                transactionData.setApplicationPreferredName(t.getAdditionalData().get(APPLICATION_PREFERRED_NAME));
            }

            if (t.getAdditionalData().containsKey(CARD_SUMMARY)) {
                transactionData.setCardSummary(t.getAdditionalData().get(CARD_SUMMARY));
            }

            if (t.getAdditionalData().containsKey(EXPIRY_MONTH)) {
                transactionData.setExpiryMonth(t.getAdditionalData().get(EXPIRY_MONTH));
            }

            if (t.getAdditionalData().containsKey(EXPIRY_YEAR)) {
                transactionData.setExpiryYear(t.getAdditionalData().get(EXPIRY_YEAR));
            }

            if (t.getAdditionalData().containsKey(CARD_HOLDER_NAME)) {
                transactionData.setCardHolderName(t.getAdditionalData().get(CARD_HOLDER_NAME));
            }

            // The authorised amount needs both keys; a value that is not a long is logged and the
            // previously stored amount is kept.
            if (t.getAdditionalData().containsKey(POS_AUTH_AMOUNT_CURRENCY) && t.getAdditionalData().containsKey(POS_AUTH_AMOUNT_VALUE)) {
                String valueAuthorisedStr = t.getAdditionalData().get(POS_AUTH_AMOUNT_VALUE);
                String currencyAuthorised = t.getAdditionalData().get(POS_AUTH_AMOUNT_CURRENCY);
                try {
                    transactionData.setAuthorisedAmount(new Amount(Long.parseLong(valueAuthorisedStr), currencyAuthorised));
                } catch (NumberFormatException e) {
                    LogTransaction.e(tag, String.format("Error parsing: %s", POS_AUTH_AMOUNT_VALUE), e, transactionData.getTenderReference());
                }
            }

            if (t.getAdditionalData().containsKey(CARD_ISSUER_COUNTRY_ID)) {
                transactionData.setCardIssuerCountryId(t.getAdditionalData().get(CARD_ISSUER_COUNTRY_ID));
            }

            if (t.getAdditionalData().containsKey(CARD_BIN)) {
                transactionData.setCardBin(t.getAdditionalData().get(CARD_BIN));
            }

            if (t.getAdditionalData().containsKey(CARD_TYPE)) {
                transactionData.setCardType(t.getAdditionalData().get(CARD_TYPE));
            }

            if (t.getAdditionalData().containsKey(CARD_ALIAS)) {
                transactionData.setCardAlias(t.getAdditionalData().get(CARD_ALIAS));
            }

            if (t.getAdditionalData().containsKey(SHOPPER_REFERENCE)) {
                transactionData.setShopperReference(t.getAdditionalData().get(SHOPPER_REFERENCE));
            }

            if (t.getAdditionalData().containsKey(SHOPPER_EMAIL)) {
                transactionData.setShopperEmail(t.getAdditionalData().get(SHOPPER_EMAIL));
            }
        }
    }

    /**
     * Write a receipt returned by the print receipt state.
     * @param tenderReference - String used to correlate records belonging to this tender
     * @param receiptIndex    - int incremental index so that the host application may order them
     *                        appropriately
     */
    private static void writeReceipt(final String tenderReference, final int receiptIndex, final Receipt merchantReceipt,
                                     final Receipt cardHolderReceipt, final TransactionData transactionData) {
        // Stored in the background so the polling loop does not wait for the database; both
        // receipts share one index and are told apart by receipt type.
        Util.executeTask(new AsyncTask() {
            @Override
            protected final Object doInBackground(final Object[] params) {
                return doInBackgroundWork();
            }

            private Void doInBackgroundWork() {
                LogTransaction.i(tag, "write receipt started", transactionData.getTenderReference());

                // Example: a third distinct merchant receipt in one transaction arrives with index
                // 3 and is logged as a warning, but is still stored.
                if (receiptIndex > 2) {
                    LogTransaction.w(tag, "Storing receipt number " + receiptIndex + " for " + tenderReference + ". There should never be more than 2.", transactionData.getTenderReference());
                }
                if (merchantReceipt != null) {
                    ReceiptDAO.getInstance().storeReceipt(tenderReference, receiptIndex, ReceiptType.MerchantReceipt, merchantReceipt);
                }

                if (cardHolderReceipt != null) {
                    ReceiptDAO.getInstance().storeReceipt(tenderReference, receiptIndex, ReceiptType.CardHolderReceipt, cardHolderReceipt);
                }

                LogTransaction.i(tag, "write receipt completed", transactionData.getTenderReference());

                return null;
            }

        });
    }

    /**
     * Sends a Cancel update up to ten times. It stops early when the library says no transaction
     * is running or when the terminal returns any response, whatever its result code; only a null
     * response leads to another attempt.
     */
    private static void cancelTransactionWithRetry(final TransactionData transactionData, final Context context) {
        LogTransaction.i(tag, "cancel transaction started", transactionData.getTenderReference());
        for (int i = 0; i < 10; i++) {
            LogTransaction.i(tag, String.format("cancel transaction request, attempt %s", i + 1), transactionData.getTenderReference());
            // while cancel, if disconnected, get the library connected to the terminal again
            try {
                AdyenLibraryInterface adyenLibrary = LibraryReal.getLib();

                // Checked first on every attempt, so a transaction that ended between attempts is
                // not cancelled again.
                if (!adyenLibrary.isTransactionRunning()) {
                    // transaction has finished, we should not run cancel transaction
                    break;
                }

                if (!adyenLibrary.isConnected()) {
                    // reconnect if connection is lost
                    if (adyenLibrary.isEagerConnectionEnabled()) {
                        // the connection is restored by the library itself, so wait before continuing
                        try {
                            // With eager connection on, the library reconnects by itself, so this
                            // attempt waits three seconds before sending the update.
                            Thread.sleep(3000L);
                        } catch (InterruptedException e) {
                            LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                        }
                    } else {
                        // Without eager connection the device is connected here; if that fails,
                        // the exception is logged and the update is still tried.
                        adyenLibrary.connectDevice();
                    }
                }
            } catch (IOException e) {
                LogTransaction.e(tag, "", e, transactionData.getTenderReference());
            } catch (NoDefaultDeviceException e) {
                LogTransaction.e(tag, "", e, transactionData.getTenderReference());
            } catch (NotYetRegisteredException e) {
                LogTransaction.e(tag, "", e, transactionData.getTenderReference());
            }

            // Set again on every attempt because other code may change the modify state between
            // attempts.
            transactionData.setModifyState(ModifyStates.Cancel);
            UpdateTenderResponse r = RunUpdateTender.run(transactionData, context);
            if (r != null) {
                break;
            }
        }
        LogTransaction.i(tag, "cancel transaction ended", transactionData.getTenderReference());
    }

}
