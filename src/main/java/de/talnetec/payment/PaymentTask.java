/*
 * Runs one card payment on an Adyen terminal from start to finish. It checks that the device is
 * boarded and connected, registers the payment with the backend, runs the terminal transaction,
 * and then reports the outcome to the backend as either a cancel or an update, building a
 * PaymentResult from the sale data that comes back. startAsync runs this on taskExecutor and
 * delivers the outcome on callbackExecutor, while startAndWait runs it on the caller's thread. The
 * isStarted flag allows only one start per instance. Any failure is wrapped so that the raw
 * throwable can be logged and a TalnetecError can be handed to the caller.
 */
package de.talnetec.payment;

import android.graphics.Bitmap;

import de.talnetec.papi.PapiError;
import de.talnetec.papi.PapiResponse;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class PaymentTask {
    /**
     * Upper bound, in pixels, on the longest side of a confirmed signature bitmap before it goes
     * back to the terminal library.
     */
    private static final int SIGNATURE_BITMAP_MAX_SIDE_SIZE = 500;
    /**
     * PNG is used both to compress the signature sent to the backend and as the format recorded in
     * the CompressedImage.
     */
    private static final Bitmap.CompressFormat SIGNATURE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;

    /**
     * These three flags are atomic because cancel() can be called from any thread while the
     * payment runs on another. isStarted guards single use, isCanceled is read before the terminal
     * stage, and isFinished is set in the finally block of runPaymentTask.
     */
    private AtomicBoolean isStarted = new AtomicBoolean(false);
    private AtomicBoolean isCanceled = new AtomicBoolean(false);
    private AtomicBoolean isFinished = new AtomicBoolean(false);

    private final Device device;
    private final PaymentRequest paymentRequest;
    private final AdyenTerminalLibrary terminalLibrary;
    private final PhpBackendApiFacade backendApi;
    private final CardTypeIdentifier cardTypeIdentifier;
    private final EventMerchantLogger eventLogger;
    /**
     * taskExecutor runs the payment only on the startAsync path. callbackExecutor delivers
     * listener callbacks and signature requests on both paths.
     */
    private final Executor taskExecutor;
    private final Executor callbackExecutor;

    PaymentTask(Device device, PaymentRequest paymentRequest, AdyenTerminalLibrary terminalLibrary,
            PhpBackendApiFacade backendApi, CardTypeIdentifier cardTypeIdentifier,
            EventMerchantLogger eventLogger, Executor taskExecutor, Executor callbackExecutor) {
        this.device = device;
        this.paymentRequest = paymentRequest;
        this.terminalLibrary = terminalLibrary;
        this.backendApi = backendApi;
        this.cardTypeIdentifier = cardTypeIdentifier;
        this.eventLogger = eventLogger;
        this.taskExecutor = taskExecutor;
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * Returns at once; the outcome reaches the listener later as exactly one of onPaymentComplete
     * or onError, posted to callbackExecutor.
     */
    public void startAsync(final PaymentListener listener) {
        // getAndSet makes the check and the mark a single atomic step, so of two racing start
        // calls only the first sees false. This also blocks mixing startAsync and startAndWait on
        // the same instance.
        boolean hasTheTaskStarted = isStarted.getAndSet(true);
        if (hasTheTaskStarted) {
            throw new IllegalStateException("The task has been started already. " +
                    "Cannot run start the same task twice");
        }

        // Adapts the PaymentListener to the narrower SignatureRequestListener that runPaymentTask
        // expects, so both start paths share one flow.
        final SignatureRequestListener signatureListener = new SignatureRequestListener() {
            @Override
            public void onSignatureRequested(SignatureResponseHandler signatureHandler) {
                listener.onSignatureRequested(signatureHandler);
            }
        };

        // runPaymentTask catches every Throwable and rethrows it as a PaymentTaskError, so
        // catching only that type here covers all failures of the payment flow.
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final PaymentResult paymentResult = runPaymentTask(signatureListener);

                    // The result is final so it can be captured by the posted Runnable and handed
                    // to the listener on the callback executor.
                    callbackExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPaymentComplete(paymentResult);
                        }
                    });
                } catch (final PaymentTaskError error) {
                    callbackExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error.getResolvedError());

                            // The caller gets the mapped TalnetecError, while the event log
                            // receives the untranslated throwable. The paymentId is null if
                            // registration never happened.
                            logPaymentError(error.getPaymentId(), error.getOriginalError());
                        }
                    });
                }
            }
        });
    }

    /**
     * May be called before, during or after the payment. If it is called before the terminal stage
     * starts, runPaymentTask sees the flag and reports a backend cancel without contacting the
     * terminal.
     */
    public void cancel() {
        // The flag is set even when the task has already finished, so a second call never reaches
        // the terminal library.
        boolean canceled = isCanceled.getAndSet(true);

        // There is no sense to invoke the cancel operation if the task has already been finished.
        // The other check is to avoid executing the cancel operation more than once
        if (!canceled && !isFinished.get()) {
            terminalLibrary.cancelCurrentTransaction();
        }
    }

    /**
     * Blocks the calling thread for the whole payment. On failure it logs the original error and
     * throws the resolved TalnetecError. Signature requests are still delivered through
     * callbackExecutor.
     */
    public PaymentResult startAndWait(SignatureRequestListener signatureListener) {
        // This check runs before isStarted is touched, so if it throws, the task can still be
        // started later.
        Utils.throwIfOnMainThread();

        boolean hasTheTaskStarted = isStarted.getAndSet(true);
        if (hasTheTaskStarted) {
            throw new IllegalStateException("The task has been started already. " +
                    "Cannot run start the same task twice");
        }

        try {
            return runPaymentTask(signatureListener);
        } catch (PaymentTaskError error) {
            // Logging happens here, on the calling thread, because there is no listener to hand
            // the error to on this path.
            logPaymentError(error.getPaymentId(), error.getOriginalError());

            // TalnetecError is unchecked exception so it doesn't need to be declared explicitly
            // in the method signature
            throw error.getResolvedError();
        }
    }

    /**
     * Steps must run in this order: device lookup, connection check, backend registration, then
     * the terminal transaction. The paymentId needed by the terminal only exists once the backend
     * has registered the payment. Every failure comes out as a PaymentTaskError.
     */
    private PaymentResult runPaymentTask(SignatureRequestListener signatureListener)
            throws PaymentTaskError {
        try {
            // Stays null until backend registration succeeds. This lets logPaymentError tell
            // failures that happened before registration from those that happened after it.
            String paymentIdForLog = null;
            try {
                eventLogger.logPayment("PaymentInitiated",
                        Utils.toCents(paymentRequest.getAmount()), paymentRequest.getCurrency(),
                        Events.dataFrom(device));

                AdyenTerminalData validTerminal = null;
                // Matches the target device by id, not by name, and the first match wins. An empty
                // boarded list leads to the DeviceError below.
                for (AdyenTerminalData terminal : terminalLibrary.getBoardedTerminals()) {
                    if (terminal.getId().equals(device.getId())) {
                        validTerminal = terminal;
                        break;
                    }
                }

                if (validTerminal == null) {
                    throw new DeviceError("Device with the name " + device.getName() +
                            " is not registered. Have you added it?");
                }

                // Only the library's default terminal connection is checked, not validTerminal
                // itself.
                boolean isConnected = terminalLibrary.isDefaultTerminalConnected();
                if (!isConnected) {
                    throw new BluetoothError("Device " + validTerminal.getFriendlyName() +
                            " is not connected.");
                }

                // Enabled only after both checks pass. The finally block disables it on every
                // exit, including failures that happen before this line.
                terminalLibrary.enableBtEagerConnection();

                // If registration throws, paymentIdForLog is still null and the payment is logged
                // without an id.
                BackendRegisteredTransaction registeredTransaction =
                        backendApi.registerAdyenPayment(paymentRequest, validTerminal);

                String paymentId = registeredTransaction.getSalePaymentId();
                paymentIdForLog = paymentId;

                GeoLocation paymentLocation = paymentRequest.getLocation();

                // The payment can be cancelled before the Adyen transaction task is initialized
                // In such a case we finish the payment right away as there was nothing to cancel
                PaymentResult paymentResult;
                // A cancel that arrives after this check is handled by the terminal library
                // through cancelCurrentTransaction, not by this branch.
                if (!isCanceled.get()) {
                    String adyenLibVersion = terminalLibrary.getLibraryVersion();

                    eventLogger.logPayment("AdyenTransactionStarted", paymentId,
                            Utils.toCents(paymentRequest.getAmount()), paymentRequest.getCurrency(),
                            Events.dataFrom(validTerminal, adyenLibVersion));

                    AdyenTransaction adyenTransaction =
                            doAdyenTransaction(paymentRequest, paymentId, signatureListener);

                    // Logged before branching, so a declined or failed transaction is still
                    // recorded as a terminal event even when the backend call that follows fails.
                    logAdyenTransactionComplete(paymentId, adyenTransaction);

                    AdyenTransactionState adyenTransactionState = adyenTransaction.getState();
                    // ERROR is grouped with the two cancel states and goes to the backend as a
                    // cancel. APPROVED and DECLINED go to handlePaymentUpdate.
                    boolean isPaymentCanceled =
                            adyenTransactionState == AdyenTransactionState.CANCELLED ||
                            adyenTransactionState == AdyenTransactionState.CANCELLED_BY_SIGN_TIMEOUT ||
                            adyenTransactionState == AdyenTransactionState.ERROR;

                    if (isPaymentCanceled) {
                        paymentResult = handlePaymentCancel(registeredTransaction, adyenTransaction,
                                paymentLocation);
                    } else {
                        paymentResult = handlePaymentUpdate(registeredTransaction, adyenTransaction,
                                paymentLocation);
                    }
                } else {
                    // The payment was already registered with the backend, so it still has to be
                    // cancelled there even though no terminal transaction exists.
                    paymentResult = handlePaymentCancel(registeredTransaction, null,
                            paymentLocation);
                }

                // The failure path logs the same event name from logPaymentError, so each started
                // payment ends with one PaymentCompleted event.
                eventLogger.logPayment("PaymentCompleted", paymentId,
                        Events.dataFrom(paymentResult));

                return paymentResult;
            } catch (Throwable originalError) {
                TalnetecError resolvedError = resolveError(originalError);

                throw new PaymentTaskError(paymentIdForLog, originalError, resolvedError);
            }
        } finally {
            // Runs on success, on failure and on an early cancel.
            terminalLibrary.disableBtEagerConnection();

            // Set last, so cancel() still forwards to the terminal library while the eager
            // connection is being torn down.
            isFinished.set(true);
        }
    }

    /**
     * Bridges the terminal library's signature callback to the caller's listener and returns the
     * finished transaction once subscribe yields it.
     */
    private AdyenTransaction doAdyenTransaction(PaymentRequest paymentRequest, String paymentId,
            final SignatureRequestListener signatureListener) {
        AdyenSignatureRequestListener adyenSignatureListener = new AdyenSignatureRequestListener() {
            @Override
            public void onSignatureRequested(Subscriber<Bitmap> subscriber) {
                eventLogger.log("AdyenSignatureRequested");

                handleSignatureRequest(signatureListener, subscriber);
            }
        };

        BlockingObservable<AdyenTransaction> transactionObservable = terminalLibrary.doPayment(
                Utils.toCents(paymentRequest.getAmount()), paymentRequest.getCurrency(), paymentId,
                adyenSignatureListener);

        // The transaction returned here is read for its state in runPaymentTask.
        return transactionObservable.subscribe();
    }

    /**
     * Builds its update parameters from the backend transaction id, while handlePaymentUpdate keys
     * on the sale payment id.
     */
    private PaymentResult handlePaymentCancel(BackendRegisteredTransaction transaction,
            AdyenTransaction adyenTransaction, GeoLocation location) {
        String transactionId = transaction.getTransactionId();
        BackendPaymentUpdateBuilder updateParamsBuilder =
                BackendPaymentUpdateBuilder.forTransactionId(transactionId);

        // Adyen transaction may not have been started at all if the payment was cancelled very early
        if (adyenTransaction != null) {
            updateParamsForAdyen(updateParamsBuilder, adyenTransaction);
        }

        // The backend's returned sale data, not the terminal's, is the source of the
        // PaymentResult.
        SalePaymentData salePayment = backendApi.cancelPayment(updateParamsBuilder.toParamMap(),
                location);

        PaymentResult paymentResult = generatePaymentResult(salePayment);

        return paymentResult;
    }

    /**
     * Used for APPROVED and DECLINED transactions. The state flags come from updateStateForAdyen,
     * and the optional signature is uploaded along with the parameters.
     */
    private PaymentResult handlePaymentUpdate(BackendRegisteredTransaction registeredTransaction,
            AdyenTransaction adyenTransaction, GeoLocation location) {
        String paymentId = registeredTransaction.getSalePaymentId();
        BackendPaymentUpdateBuilder updateParamsBuilder =
                BackendPaymentUpdateBuilder.forPaymentId(paymentId);
        updateParamsForAdyen(updateParamsBuilder, adyenTransaction);

        // Null image is allowed. It can be an error or a payment that doesn't require a signature
        Bitmap signatureBitmap = adyenTransaction.getSignatureImage();
        CompressedImage compressedSignature = null;
        if (signatureBitmap != null) {
            // The original bitmap from the transaction is compressed here; only the copy returned
            // to the terminal library in confirmSignature is scaled.
            compressedSignature = compressSignatureBitmap(signatureBitmap, SIGNATURE_COMPRESS_FORMAT);
        }

        SalePaymentData salePayment = backendApi.updatePayment(updateParamsBuilder.toParamMap(),
                compressedSignature, location);

        PaymentResult paymentResult = generatePaymentResult(salePayment);

        return paymentResult;
    }

    /**
     * The handler completes the terminal library's subscriber exactly once per confirm or decline.
     * The listener itself runs on callbackExecutor, so the subscriber is completed from whatever
     * thread calls the handler.
     */
    private void handleSignatureRequest(final SignatureRequestListener signatureListener,
            final Subscriber<Bitmap> adyenSignatureSubscriber) {
        final SignatureResponseHandler signatureHandler = new SignatureResponseHandler() {
            @Override
            public void confirmSignature(Bitmap signatureImage) {
                // The listener should return the exception to Adyen SDK and that's why we
                // throw an error here, not in the library. Can't be sure that it throws
                // the exception or not
                if (signatureImage == null) {
                    // The same exception is both reported to the subscriber, which ends the
                    // terminal's signature wait, and thrown to the caller of confirmSignature.
                    RuntimeException exception = new NullPointerException("Signature image is null");

                    adyenSignatureSubscriber.onError(exception);

                    throw exception;
                }

                // Scaled so that neither side exceeds 500 pixels. For example, a 1000 by 400
                // bitmap would become about 500 by 200 if scaling keeps the aspect ratio.
                Bitmap scaledBitmap = Utils.scaleBitmapIfNeeded(signatureImage,
                        SIGNATURE_BITMAP_MAX_SIDE_SIZE);

                adyenSignatureSubscriber.onComplete(scaledBitmap);
            }

            @Override
            public void declineSignature(Bitmap signatureImage) {
                // The listener should return the exception to Adyen SDK and that's why we
                // throw an error here, not in the library. Can't be sure that it throws
                // the exception or not
                if (signatureImage == null) {
                    RuntimeException exception =
                            new NullPointerException("Declined signature image is null");

                    // A decline without an image fails the same way as a confirm without one.
                    adyenSignatureSubscriber.onError(exception);
                    throw exception;
                }

                // The declined signature image travels with the error, so the terminal library
                // receives it even though the signature was refused.
                Throwable adyenError = new AdyenSignatureDeclineError("Signature declined",
                        signatureImage);
                adyenSignatureSubscriber.onError(adyenError);
            }
        };

        // Posted, not called directly, so the listener runs on callbackExecutor rather than on the
        // thread that raised the signature request.
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                signatureListener.onSignatureRequested(signatureHandler);
            }
        });
    }

    /**
     * Returns the format together with the bytes so the backend upload can tell what encoding it
     * receives.
     */
    private CompressedImage compressSignatureBitmap(Bitmap bitmap, Bitmap.CompressFormat format) {
        byte[] compressedImage = Utils.compressBitmap(bitmap, format);
        CompressedImage signatureImage = new CompressedImage(format, compressedImage);

        return signatureImage;
    }

    /**
     * Copies card and result fields from the terminal transaction onto the builder. Card brand and
     * payment type come from metadata looked up by AID or IIN.
     */
    private void updateParamsForAdyen(BackendPaymentUpdateBuilder paramsBuilder,
            AdyenTransaction transaction) {
        CardMetaData cardMetaData = resolveCardMetaData(transaction);

        // Both stay null when no metadata is found. The brand is then sent as null and the payment
        // type falls back to DD.
        CardType cardType = null;
        String cardBrandId = null;
        if (cardMetaData != null) {
            cardType = cardMetaData.getType();
            cardBrandId = cardMetaData.getBrand().getId();
        }

        // Throws for any state outside the five handled ones, which aborts the whole payment
        // through the catch in runPaymentTask.
        updateStateForAdyen(paramsBuilder, transaction.getState());

        // The payment type is CC only for CardType.CREDIT. Any other type, or unknown metadata,
        // gives DD.
        paramsBuilder.setAid(transaction.getAid())
            .setAuthCode(transaction.getAuthCode())
            .setPspReference(transaction.getPspReference())
            .setIssueMonth(transaction.getIssueMonth())
            .setIssueYear(transaction.getIssueYear())
            .setExpiryMonth(transaction.getExpiryMonth())
            .setExpiryYear(transaction.getExpiryYear())
            .setIin(transaction.getIin())
            .setCvm(transaction.getCvm())
            .setPosEntryMode(transaction.getPosEntryMode())
            .setVisiblePan(transaction.getVisiblePan())
            .setPanSequence(transaction.getPanSequence())
            .setCardBrand(cardBrandId)
            .setPaymentTypeCode(cardType == CardType.CREDIT ? BackendPaymentTypeCode.CC :
                    BackendPaymentTypeCode.DD);
    }

    /**
     * AID takes priority: a transaction with both AID and IIN is looked up by AID only, and one
     * with neither yields null without calling the identifier.
     */
    private CardMetaData resolveCardMetaData(AdyenTransaction transaction) {
        CardMetaData cardMetaData;
        if (transaction.getAid() != null) {
            cardMetaData = cardTypeIdentifier.getCardMetaDataFromAid(transaction.getAid());
        } else if (transaction.getIin() != null){
            cardMetaData = cardTypeIdentifier.getCardMetaDataFromIin(transaction.getIin());
        } else {
            cardMetaData = null;
        }

        return cardMetaData;
    }

    /**
     * Only APPROVED sets a state code. DECLINED and sign timeout set flags instead, and ERROR and
     * CANCELLED add nothing beyond the fields copied by the caller.
     */
    private void updateStateForAdyen(BackendPaymentUpdateBuilder paramsBuilder,
            AdyenTransactionState adyenTransactionState) {
        switch (adyenTransactionState) {
            case APPROVED:
                paramsBuilder.setPaymentStateCode(BackendPaymentStateCode.CP);
                break;
            case DECLINED:
                paramsBuilder.setRejected(true);
                break;
            case CANCELLED_BY_SIGN_TIMEOUT:
                paramsBuilder.setSignatureTimeoutExpired(true);
                break;
            case ERROR:
            case CANCELLED:
                break;
            default:
                // throwIfUnknown returns a throwable that is thrown here, which also satisfies the
                // compiler that this branch never completes normally.
                throw adyenTransactionState.throwIfUnknown();
        }
    }

    /**
     * Only APPROVED counts as success. Every other state, including DECLINED, is logged as a
     * failed transaction with details from Events.
     */
    private void logAdyenTransactionComplete(String paymentId, AdyenTransaction transaction) {
        if (transaction.getState() == AdyenTransactionState.APPROVED) {
            eventLogger.logPayment("AdyenTransactionApproved", paymentId,
                    Collections.<String, String>emptyMap());
        } else {
            Map<String, String> eventData = Events.dataFromFailedTransaction(transaction);
            eventLogger.logPayment("AdyenTransactionFailed", paymentId, eventData);
        }
    }

    /**
     * AdyenError gets its own event data builder; any other throwable, including a TalnetecError
     * raised by the flow itself, uses the generic one.
     */
    private void logPaymentError(String paymentId, Throwable error) {
        Map<String, String> eventData;
        if (error instanceof AdyenError) {
            eventData = Events.dataFromPaymentAdyenError((AdyenError) error);
        } else {
            eventData = Events.dataFromPaymentError(error);
        }

        // Without an id, the event is logged as a plain event, since there is no payment to attach
        // it to.
        if (paymentId != null) {
            eventLogger.logPayment("PaymentCompleted", paymentId, eventData);
        } else {
            eventLogger.log("PaymentCompleted", eventData);
        }
    }

    /**
     * Card metadata is looked up again from the brand id stored on the backend. This fills the
     * brand name and the maximum PAN length for the result and receipt.
     */
    private PaymentResult generatePaymentResult(SalePaymentData salePayment) {
        CardData cardData = salePayment.getCardData();
        CardMetaData cardMetaData = null;
        if (cardData != null) {
            String cardBrandId = cardData.getCardBrandId();
            if (cardBrandId != null) {
                cardMetaData = cardTypeIdentifier.findMetaDataWithBrandId(cardBrandId);
            }
        }

        // The receipt generator receives the same metadata, possibly null, that is used for the
        // result fields below.
        SaleReceiptGenerator receiptPrinter = new SaleReceiptGenerator(salePayment, cardMetaData);
        PaymentResult.Builder paymentResultBuilder = new PaymentResult.Builder(
                salePayment.getExternalId(), salePayment.getState(), salePayment.getAmount(),
                salePayment.getCurrency(), salePayment.getUpdatedAt(), receiptPrinter);
        if (cardMetaData != null) {
            paymentResultBuilder.setPanMaximumLength(cardMetaData.getMaxPanLength());
        } else {
            // Zero stands for an unknown maximum PAN length, which covers missing card data, a
            // missing brand id and a failed lookup.
            paymentResultBuilder.setPanMaximumLength(0); // Unknown length
        }

        paymentResultBuilder.setAuthCode(salePayment.getAuthCode());
        paymentResultBuilder.setSignatureImageUrl(salePayment.getSignatureImageUrl());

        if (cardData != null) {
            paymentResultBuilder.setPanVisiblePart(cardData.getPanVisiblePart())
                .setPanSequence(cardData.getPanSequence())
                .setCvm(cardData.getCvm())
                .setPosEntryMode(cardData.getPosEntryMode())
                .setAid(cardData.getAid());

            // A brand id the identifier does not recognise still enters this block, but both brand
            // fields are then set to null.
            String cardBrandId = cardData.getCardBrandId();
            if (cardBrandId != null) {
                CardBrand cardBrand = cardMetaData != null ? cardMetaData.getBrand() : null;

                paymentResultBuilder
                        .setCardBrandId(cardBrand != null ? cardBrand.getId() : null)
                        .setCardBrandName(cardBrand != null ? cardBrand.getName() : null);
            }
        }
        PaymentResult paymentResult = paymentResultBuilder.build();

        return paymentResult;
    }

    /**
     * Each branch returns a new or existing TalnetecError, and the last branch covers a null
     * throwable, so this method never returns null.
     */
    private TalnetecError resolveError(Throwable error) {
        TalnetecError resolvedError;
        // The order of these checks matters. Errors that are already TalnetecError pass through
        // unchanged, and PapiError and AdyenError are mapped to more specific types. Anything else
        // is wrapped using its message, which may be null.
        if (error instanceof TalnetecError) {
            resolvedError = (TalnetecError) error;
        } else if (error instanceof PapiError){
            PapiError papiError = (PapiError) error;
            resolvedError = resolvePapiError(papiError);
        } else if (error instanceof AdyenError){
            AdyenError adyenError = (AdyenError) error;
            resolvedError = resolveAdyenError(adyenError);
        } else if (error != null) {
            resolvedError = new TalnetecError(error.getMessage());
        } else {
            resolvedError = new TalnetecError("Unknown error. Cause and detail message are absent");
        }

        return resolvedError;
    }

    /**
     * Network errors are checked before the response. For example, a response with status 401
     * becomes an AuthorizationError using the response message, a response with status 500 becomes
     * a ServerError, and an error with no response becomes a plain TalnetecError.
     */
    private TalnetecError resolvePapiError(PapiError error) {
        TalnetecError resolvedError;

        // The cause is passed on, so the underlying I/O failure stays attached to the
        // NetworkError.
        if (error.isNetworkError()) {
            resolvedError = new NetworkError(error.getCause());
        } else if (error.getResponse() != null) {
            PapiResponse response = error.getResponse();

            if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                resolvedError = new AuthorizationError(response.getMessage());
            } else {
                resolvedError = new ServerError(error.getMessage(), error.getCause());
            }
        } else {
            resolvedError = new TalnetecError(error.getMessage(), error.getCause());
        }

        return resolvedError;
    }

    /**
     * Only the message carries over; the AdyenError itself is not attached as a cause, but the
     * original is still logged via PaymentTaskError.
     */
    private TalnetecError resolveAdyenError(AdyenError error) {
        TalnetecError resolvedError;

        // Only the Network and Bluetooth subtypes get specific error types; other Adyen errors
        // become a plain TalnetecError carrying the same message.
        if (error instanceof AdyenError.Network) {
            resolvedError = new NetworkError(error.getMessage());
        } else if (error instanceof AdyenError.Bluetooth) {
            resolvedError = new BluetoothError(error.getMessage());
        } else {
            resolvedError = new TalnetecError(error.getMessage());
        }

        return resolvedError;
    }

    /**
     * Checked exception used only inside this class to carry a failure out of runPaymentTask. It
     * keeps the original throwable for event logging and the mapped error for the caller.
     */
    private static final class PaymentTaskError extends Exception {
        private final String paymentId; // Null if the payment failed before the backend registration
        private final Throwable originalError;
        private final TalnetecError resolvedError;

        PaymentTaskError(String paymentId, Throwable originalError, TalnetecError resolvedError) {
            this.paymentId = paymentId;
            this.originalError = originalError;
            this.resolvedError = resolvedError;
        }

        public String getPaymentId() {
            return paymentId;
        }

        public Throwable getOriginalError() {
            return originalError;
        }

        public TalnetecError getResolvedError() {
            return resolvedError;
        }
    }
}
