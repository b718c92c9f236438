/*
 * Wraps the process-wide Adyen payment library for card terminals paired over Bluetooth. It covers
 * app registration, terminal boarding, default-terminal selection, payments with signature
 * capture, and switching eager connection on or off. Long-running operations are returned as
 * BlockingObservable instances. Their run method calls the library and turns its callbacks or
 * checked exceptions into onComplete or onError on the subscriber. Several operations compose by
 * calling subscribe() on an inner observable and forwarding its result. During a payment, a static
 * field records which signature listener owns the shared library, so a finished or refused payment
 * hands it back.
 */
package de.talnetec.payment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.adyen.library.AddDeviceListener;
import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.AppInfo;
import com.adyen.library.DeviceData;
import com.adyen.library.DeviceInfo;
import com.adyen.library.RegistrationCompleteListener;
import com.adyen.library.TransactionListener;
import com.adyen.library.TransactionRequest;
import com.adyen.library.callbacks.PrintReceiptListener;
import com.adyen.library.callbacks.PrintReceiptRequest;
import com.adyen.library.callbacks.PrintReceiptResponse;
import com.adyen.library.callbacks.SignatureListener;
import com.adyen.library.callbacks.SignatureRequest;
import com.adyen.library.callbacks.SignatureResponse;
import com.adyen.library.exceptions.AlreadyAddingDeviceException;
import com.adyen.library.exceptions.AlreadyProcessingTransactionException;
import com.adyen.library.exceptions.AlreadyRegisteredException;
import com.adyen.library.exceptions.AlreadyRegisteringAppException;
import com.adyen.library.exceptions.AppAlreadyRegisteredException;
import com.adyen.library.exceptions.AppNotRegisteredException;
import com.adyen.library.exceptions.DeviceAlreadyAddedException;
import com.adyen.library.exceptions.InvalidRequestException;
import com.adyen.library.exceptions.InvalidTransactionRequestException;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotProcessingTransactionException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.exceptions.UnknownDeviceIdException;
import com.adyen.library.real.LibraryReal;
import com.adyen.services.posregister.TenderOptions;
import com.adyen.services.posregister.TenderStates;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class AdyenTerminalLibrary {

    private static final String LOG_TAG = AdyenTerminalLibrary.class.getSimpleName();

    /**
     * Passed as the wait limit to subscribe in onSignatureRequested; 180 * 1000 gives 180000 ms,
     * three minutes.
     */
    private static final long SIGNATURE_TIMEOUT_MILLIS = 180 * 1000;
    /**
     * Used by compressSignature for JPEG output only; PNG and WEBP are encoded from the bitmap as
     * captured.
     */
    private static final int ADYEN_SIGNATURE_BACKGROUND = Color.WHITE;
    /**
     * Quality handed to Utils.compressBitmap for JPEG signatures only; the other formats use the
     * overload without a quality argument.
     */
    private static final int ADYEN_SIGNATURE_JPEG_QUALITY = 10;

    /**
     * In production this comes from getRegisteredAdyenLibrary; otherwise it is supplied directly
     * to the package-private constructor. Every operation in this class goes through it.
     */
    private final AdyenLibraryInterface adyenLibrary;
    // The signature listener of the payment that currently owns the shared library, or null.
    private static volatile SignatureListener activeSignatureListener;

    /**
     * Takes the application context because the library is registered once per process through
     * static LibraryReal calls and should not hold a shorter-lived Activity. The lookup or
     * registration runs here, inside newInstance, via subscribe().
     */
    public static AdyenTerminalLibrary newInstance(Context context, boolean isDebugMode) {
        final Context applicationContext = context.getApplicationContext();
        return new AdyenTerminalLibrary(getRegisteredAdyenLibrary(applicationContext), isDebugMode);
    }

    /**
     * AdyenBuildConfig.DEBUG is a static flag, so the most recently constructed instance decides
     * it for the whole process. The receipt listener installed here stays in place for every later
     * transaction.
     */
    AdyenTerminalLibrary(AdyenLibraryInterface adyenLibrary, boolean isDebugMode) {
        this.adyenLibrary = adyenLibrary;
        this.adyenLibrary.setPrintReceiptListener(buildIgnoredReceiptListener());
        AdyenBuildConfig.DEBUG = isDebugMode;
    }

    /**
     * Throws at call time when the signature listener is null, and through
     * buildAdyenTransactionRequest when currency or paymentStub is null. Nothing reaches the
     * library until the returned observable is run. On completion, the builder already holds any
     * signature captured during the transaction and is then filled from the library's result map
     * and status.
     */
    public BlockingObservable<AdyenTransaction> doPayment(
            final long amount,
            final Currency currency,
            final String paymentStub,
            final AdyenSignatureRequestListener adyenSignatureRequestListener) {

        if (adyenSignatureRequestListener == null) {
            throw new AssertionError("Cannot continue when " + AdyenSignatureRequestListener.class.getSimpleName()
                    + " instance is null");
        }

        final TransactionRequest request = buildAdyenTransactionRequest(amount, currency, paymentStub);
        final AdyenTransaction.Builder adyenTransactionBuilder = new AdyenTransaction.Builder();
        // The listener is registered on the shared library just before the transaction starts, so
        // signature requests during this payment reach this builder.
        final SignatureListener signatureListener = new BlockingSignatureListener(adyenSignatureRequestListener, adyenTransactionBuilder);
        BlockingObservable<AdyenTransaction> observable = new BlockingObservable<AdyenTransaction>() {
            @Override
            public void run(final Subscriber<AdyenTransaction> subscriber) {
                // The previous owner is kept so it can be reinstated if this transaction never
                // starts.
                final SignatureListener previousListener = activeSignatureListener;
                activeSignatureListener = signatureListener;
                adyenLibrary.setSignatureListener(signatureListener);
                // Set only after initiateTransaction returns without throwing. The finally block
                // relies on it to tell a started transaction from one refused up front.
                boolean started = false;
                try {
                    adyenLibrary.initiateTransaction(request, new TransactionListener() {
                        @Override
                        public void onTransactionComplete(CompletedStatus status, String message, Integer code,
                                                          Map<String, String> map) {
                            // Clearing the library's listener first means a later signature
                            // request reaches no builder. The static owner is cleared only while
                            // it is still this payment's listener, so a newer payment that has
                            // taken over keeps its registration.
                            adyenLibrary.setSignatureListener(null);
                            if (activeSignatureListener == signatureListener) {
                                activeSignatureListener = null;
                            }
                            // The status is stored both as the enum and as its name; code may be
                            // null since the callback declares it as Integer.
                            adyenTransactionBuilder
                                    .fillFromTransactionData(map)
                                    .setAdyenStatus(status)
                                    .setAdyenStatusCode(code)
                                    .setAdyenStatusName(status.name())
                                    .setAdyenStatusMessage(message);
                            subscriber.onComplete(adyenTransactionBuilder.build());
                        }

                        // Progress and tender-state updates are not forwarded; the subscriber only
                        // hears the final outcome.
                        @Override
                        public void onProgress(ProcessStatus processStatus, String message) {
                        }

                        @Override
                        public void onStateChanged(TenderStates tenderStates, String s,
                                                   Map<String, String> map) {
                        }
                    });
                    started = true;
                } catch (AlreadyProcessingTransactionException ex) {
                    // Each synchronous refusal from initiateTransaction becomes an onError with a
                    // cause-specific message. IOException is reported as a Bluetooth error
                    // carrying only the exception message.
                    subscriber.onError(AdyenError.transactionError("Psp payment error. Another payment in progress", ex));
                } catch (NoDefaultDeviceException ex) {
                    subscriber.onError(AdyenError.transactionError("Psp payment error. Default terminal is not set", ex));
                } catch (InvalidTransactionRequestException ex) {
                    subscriber.onError(AdyenError.transactionError("Psp payment error. Invalid payment details", ex));
                } catch (IOException e) {
                    subscriber.onError(AdyenError.bluetoothError("Psp payment error. Error while communicating" +
                            " with the device", e.getMessage()));
                } finally {
                    // Runs after the four handled exceptions and after any unchecked one alike. It
                    // restores the listener that owned the library before this payment, so a
                    // refused payment does not leave its own listener installed.
                    if (!started) {
                        activeSignatureListener = previousListener;
                        adyenLibrary.setSignatureListener(previousListener);
                    }
                }
            }

        };
        return BlockingObservableUiInitiated.from(observable);
    }

    /**
     * Rejects a null currency or stub with IllegalArgumentException before building anything. The
     * currency is sent as its ISO 4217 code, so Currency.getInstance("EUR") becomes "EUR", and
     * amount is passed through unchanged. Every payment requests both GetAdditionalData and
     * ReceiptHandler tender options.
     */
    private TransactionRequest buildAdyenTransactionRequest(long amount, Currency currency, String paymentStub) {

        if (currency == null) {
            throw new IllegalArgumentException("Currency can not be null");
        }
        if (paymentStub == null) {
            throw new IllegalArgumentException("Payment stub can not be null");
        }
        TransactionRequest request = new TransactionRequest();
        request.setCurrencyCode(currency.getCurrencyCode());
        request.setValue(amount);
        request.setVendorDescription(paymentStub);
        List<TenderOptions> options = new ArrayList<>();
        options.add(TenderOptions.GetAdditionalData);
        options.add(TenderOptions.ReceiptHandler);
        request.setTenderOptions(options);
        return request;
    }

    /**
     * Answers every receipt request with status Printed without printing anything, so receipts
     * offered by the library are acknowledged and then dropped.
     */
    private PrintReceiptListener buildIgnoredReceiptListener() {
        return new PrintReceiptListener() {
            @Override
            public PrintReceiptResponse onPrintReceiptRequested(
                    PrintReceiptRequest printReceiptRequest) {
                PrintReceiptResponse printReceiptResponse = new PrintReceiptResponse();
                printReceiptResponse.setStatus(
                        com.adyen.services.posregister.PrintReceiptResponse.Status.Printed);
                return printReceiptResponse;
            }
        };
    }

    /**
     * Each call builds a fresh observable, and nothing is sent until it is run. Synchronous
     * refusals from registerApp map to unexpected errors, while the asynchronous result is
     * classified by handleAdyenRegisterAppComplete.
     */
    public BlockingObservable<Void> registerUserWithAdyen(final String merchantCode, final String userName, final String password) {

        BlockingObservable<Void> observable = new BlockingObservable<Void>() {
            @Override
            public void run(final Subscriber<Void> subscriber) {
                try {
                    adyenLibrary.registerApp(merchantCode, userName, password,
                            new RegistrationCompleteListener() {
                                @Override
                                public void onRegistrationComplete(CompletedStatus completedStatus, AppInfo appInfo, String message) {
                                    handleAdyenRegisterAppComplete(completedStatus, message, subscriber);
                                }
                            });
                } catch (AppAlreadyRegisteredException ex) {
                    subscriber.onError(AdyenError.unexpectedError("Psp registration error. User is already registered", ex));
                } catch (AlreadyRegisteringAppException ex) {
                    subscriber.onError(AdyenError.unexpectedError("Psp registration error. User registration is already in progress", ex));
                } catch (InvalidRequestException ex) {
                    subscriber.onError(AdyenError.unexpectedError("Psp registration error. Invalid request params", ex));
                }
            }
        };
        return BlockingObservableUiInitiated.from(observable);
    }

    private void handleAdyenRegisterAppComplete(RegistrationCompleteListener.CompletedStatus completedStatus,
                                                String completeMessage,
                                                Subscriber<Void> subscriber) {
        // A null message becomes a fixed placeholder so every error carries text. The
        // RuntimeException built from it is used only in the default branch.
        completeMessage = (completeMessage == null) ? "No error message" : completeMessage;
        final Throwable adyenCause = new RuntimeException(completeMessage);
        switch (completedStatus) {
            case OK: {
                subscriber.onComplete(null);
                break;
            }
            // Routing and connectivity failures are reported the same way, as a network error.
            case ERROR_NONETWORK:
            case ERROR_NOROUTE: {
                subscriber.onError(AdyenError.networkError("Psp registration error. No network connection.", completedStatus, completeMessage));
                break;
            }
            case ERROR_BADCREDENTIALS: {
                subscriber.onError(AdyenError.appRegistrationError("Psp registration error. Invalid credentials", completedStatus, completeMessage));
                break;
            }
            case ERROR: {
                subscriber.onError(AdyenError.appRegistrationError("Psp registration error.", completedStatus, completeMessage));
                break;
            }
            // Any other status value lands here. Its name is appended directly after the colon
            // with no space.
            default:
                subscriber.onError(AdyenError.unexpectedError("Psp registration error. Unknown completion status:"
                        + completedStatus.name(), adyenCause));
        }
    }

    /**
     * Returns silently when no app is registered, so it can be called whatever the current
     * registration state.
     */
    public void unregisterCurrentUser() {
        try {
            adyenLibrary.unRegisterApp();
        } catch (AppNotRegisteredException e) {
        }
    }

    public boolean hasRegisteredUser() {
        return adyenLibrary.isAppRegistered();
    }

    /**
     * The DeviceInfo is built when this method is called, with the Bluetooth address as its device
     * id; the device list is checked only when the observable runs. A device already stored under
     * the same address is removed first, so the add starts from a list without that id. An
     * unknown-id error during removal is ignored.
     */
    public BlockingObservable<AdyenTerminalData> registerDevice(final String address, final String name) {
        final DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceId(address);
        deviceInfo.setFriendlyName(name);
        deviceInfo.setConnectionType(DeviceInfo.TYPE_BT);
        return new BlockingObservable<AdyenTerminalData>() {
            @Override
            public void run(Subscriber<AdyenTerminalData> subscriber) {
                final DeviceInfo addedDevice = getDeviceInfoFromStorage(deviceInfo.getDeviceId());
                if (addedDevice != null) {
                    try {
                        adyenLibrary.removeDevice(addedDevice);
                    } catch (UnknownDeviceIdException ignore) {

                    }
                }
                try {
                    // Runs the boarding observable via subscribe() and forwards its terminal data.
                    // If it throws an AdyenError, disconnectDevice is called before the error is
                    // passed on.
                    AdyenTerminalData adyenTerminalData = startAdyenAddDevice(deviceInfo).subscribe();
                    subscriber.onComplete(adyenTerminalData);
                } catch (AdyenError error) {
                    adyenLibrary.disconnectDevice();
                    subscriber.onError(error);
                }
            }
        };
    }

    /**
     * The three synchronous refusals from addDevice map to unexpected errors. The asynchronous
     * outcome goes to handleAdyenAddDeviceCallback together with the DeviceInfo that was
     * requested.
     */
    private BlockingObservable<AdyenTerminalData> startAdyenAddDevice(final DeviceInfo deviceInfo) {
        BlockingObservable<AdyenTerminalData> blockingAddDevice = new BlockingObservable<AdyenTerminalData>() {
            @Override
            public void run(final Subscriber<AdyenTerminalData> subscriber) {
                try {
                    adyenLibrary.addDevice(new AddDeviceListener() {
                        @Override
                        public void onAddDeviceComplete(
                                CompletedStatus completedStatus, String completionMessage,
                                DeviceData doNotUse) {
                            // The callback's DeviceData is not read; the result is taken from the
                            // library's stored device list instead.
                            handleAdyenAddDeviceCallback(completedStatus, completionMessage, deviceInfo, subscriber);
                        }

                        @Override
                        public void onProgress(ProcessStatus status, String msg) {

                        }
                    }, deviceInfo);
                } catch (DeviceAlreadyAddedException e) {
                    subscriber.onError(AdyenError.unexpectedError("Psp error. Trying to add the device that is already added.", e));
                } catch (AlreadyAddingDeviceException e) {
                    subscriber.onError(AdyenError.unexpectedError("Psp error. Device is already being added.", e));
                } catch (AppNotRegisteredException e) {
                    subscriber.onError(AdyenError.unexpectedError("Psp error. Trying to add a device while app is not registered.", e));
                }
            }
        };
        return BlockingObservableUiInitiated.from(blockingAddDevice);
    }

    private void handleAdyenAddDeviceCallback(AddDeviceListener.CompletedStatus completedStatus,
                                              final String completionMessage,
                                              final DeviceInfo originalDevice,
                                              Subscriber<AdyenTerminalData> subscriber) {
        // On OK the device is looked up again by id, so the returned terminal carries the stored
        // name, API version and OS version. A missing entry is reported as an error instead of
        // returning partial data.
        if (AddDeviceListener.CompletedStatus.OK == completedStatus) {
            DeviceInfo storedDevice = getDeviceInfoFromStorage(originalDevice.getDeviceId());
            if (storedDevice == null) {
                subscriber.onError(AdyenError.unexpectedError("Psp error. Device is registered but not stored locally.", null));
            } else {
                AdyenTerminalData adyenTerminalData = toAdyenTerminal(storedDevice);
                subscriber.onComplete(adyenTerminalData);
            }
        } else {
            handleAdyenAddDeviceError(completedStatus, completionMessage, subscriber);
        }
    }

    /**
     * Callers pass only non-OK statuses; OK raises AssertionError because it has no error mapping.
     * Identification, registration, configuration and generic failures become terminal errors.
     * Routing, timeout and connectivity failures become network errors. Anything unlisted becomes
     * an unexpected error with the message as its cause.
     */
    private void handleAdyenAddDeviceError(AddDeviceListener.CompletedStatus status,
                                           String message, Subscriber<AdyenTerminalData> subscriber) {
        message = (message == null) ? "No error message" : message;
        final Throwable adyenCause = new RuntimeException(message);
        AdyenError error;
        switch (status) {
            case OK:
                throw new AssertionError("Cannot generate error from OK status");
            case ERROR_IDENTIFY:
                error = AdyenError.terminalError("Boarding with psp failed. Can not identify the terminal", status, message);
                break;
            case ERROR_NOROUTE:
            case TIMEOUT:
            case ERROR_NONETWORK:
                error = AdyenError.networkError("Boarding with psp failed. No network connection", status, message);
                break;
            case ERROR_REGISTER:
                error = AdyenError.terminalError("Boarding with psp failed. Can not register the terminal", status, message);
                break;
            case ERROR_SYNCDEVICE:
            case ERROR_SYNCACTION:
            case ERROR_VERIFY:
                error = AdyenError.terminalError("Boarding with psp failed. Can not configure the terminal", status, message);
                break;
            case ERROR:
                error = AdyenError.terminalError("Boarding with psp failed.Unknown error occurred", status, message);
                break;
            default:
                error = AdyenError.unexpectedError("Boarding with psp failed. Unknown status " + status.name(), adyenCause);
        }

        subscriber.onError(error);
    }

    /**
     * Returns null when the library has no default device, whether it returns null or throws
     * NoDefaultDeviceException. toAdyenTerminal can still throw NullPointerException if the stored
     * id or name is null.
     */
    public AdyenTerminalData getDefaultTerminal() {
        AdyenTerminalData data = null;
        try {
            final DeviceInfo deviceInfo = adyenLibrary.getDefaultDeviceInfo();
            if (deviceInfo != null) {
                data = toAdyenTerminal(deviceInfo);
            }
        } catch (NoDefaultDeviceException ignore) {
        }
        return data;
    }

    /**
     * A null device list yields an empty set, and null entries are skipped. The result is a newly
     * built set wrapped as unmodifiable.
     */
    public Set<AdyenTerminalData> getBoardedTerminals() {
        final List<DeviceInfo> deviceList = adyenLibrary.getDeviceList();
        final Set<AdyenTerminalData> terminals = new HashSet<>();
        if (deviceList != null) {
            for (DeviceInfo deviceInfo : deviceList) {
                if (deviceInfo != null) {
                    terminals.add(toAdyenTerminal(deviceInfo));
                }
            }
        }
        return Collections.unmodifiableSet(terminals);
    }

    /**
     * Throws NullPointerException on hardware without Bluetooth. Only bonded devices whose names
     * match isTalnetecDevice are kept.
     */
    public Set<BluetoothDevice> getPairedTalnetecDevices() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            throw new NullPointerException("Default bluetooth adapter is null. This device doesn't have Bluetooth");
        }
        Set<BluetoothDevice> pairedDevice = bluetoothAdapter.getBondedDevices();
        Set<BluetoothDevice> filteredDevices = new HashSet<>();
        for (BluetoothDevice device : pairedDevice) {
            int bondState = device.getBondState();
            // Both the name-prefix test and an explicit BOND_BONDED check must pass. The bond
            // state is read for each device in addition to its presence in the bonded set.
            if (isTalnetecDevice(device) && bondState == BluetoothDevice.BOND_BONDED) {
                filteredDevices.add(device);
            }
        }
        return Collections.unmodifiableSet(filteredDevices);
    }

    /**
     * Does nothing when no stored device has the terminal's id. An unknown-id error from the
     * library is only logged.
     */
    public void removeTerminal(AdyenTerminalData terminal) {
        DeviceInfo deviceToRemove = getDeviceInfoFromStorage(terminal.getId());
        if (deviceToRemove != null) {
            try {
                adyenLibrary.removeDevice(deviceToRemove);
            } catch (UnknownDeviceIdException ignore) {
                Log.e(LOG_TAG, "Unknown device id " + terminal.getId(), ignore);
            }
        }
    }

    /**
     * Differs from setTerminalAsDefaultAndSync only in passing false as the synchronisation flag
     * to the identity request.
     */
    public BlockingObservable<AdyenTerminalData> setDefaultTerminal(final AdyenTerminalData terminalData) {
        return setAdyenDefaultTerminal(terminalData.getId(), false);
    }

    public BlockingObservable<AdyenTerminalData> setTerminalAsDefaultAndSync(final AdyenTerminalData terminalData) {
        return setAdyenDefaultTerminal(terminalData.getId(), true);
    }

    /**
     * Works in four steps: find the stored device by id, disconnect the current default if it is a
     * different device, connect and record the new default, then fetch its identity. If the id is
     * not stored, onError is emitted before any connection changes.
     */
    private BlockingObservable<AdyenTerminalData> setAdyenDefaultTerminal(final String deviceId, final boolean withSynchronisation) {
        return new BlockingObservable<AdyenTerminalData>() {
            @Override
            public void run(Subscriber<AdyenTerminalData> subscriber) {
                final DeviceInfo deviceInfo = getDeviceInfoFromStorage(deviceId);
                if (deviceInfo != null) {
                    try {
                        DeviceInfo currentDefaultDevice = adyenLibrary.getDefaultDeviceInfo();
                        // Disconnecting only when the ids differ leaves an existing link in place;
                        // re-selecting the current default does not drop its connection.
                        if (currentDefaultDevice != null && !currentDefaultDevice.getDeviceId().equals(deviceId)) {
                            adyenLibrary.disconnectDevice();
                        }
                    } catch (NoDefaultDeviceException ignore) {
                    }
                    try {
                        adyenLibrary.connectDevice(deviceInfo, true, false);
                        adyenLibrary.setDefaultDeviceInfo(deviceInfo);
                        // The emitted data comes from the identity task, which re-reads the stored
                        // device after the library reports OK.
                        AdyenTerminalData newDefaultTerminal = startAdyenGetIdentityTask(deviceInfo, withSynchronisation).subscribe();
                        subscriber.onComplete(newDefaultTerminal);
                    } catch (UnknownDeviceIdException ignore) {
                    } catch (IOException e) {
                        subscriber.onError(AdyenError.bluetoothError("Can not connect", e.getMessage()));
                    } catch (AdyenError error) {
                        subscriber.onError(error);
                    }
                } else {
                    subscriber.onError(AdyenError.unexpectedError("Psp error. Device can not be found in a local storage", null));
                }
            }
        };
    }

    public boolean isDefaultTerminalConnected() {
        return adyenLibrary.isConnected();
    }

    /**
     * Asserts a non-null device at call time. withSynchronisation fills both boolean arguments of
     * getTerminalIdentity, and a non-OK outcome uses the same status-to-error mapping as boarding.
     */
    private BlockingObservable<AdyenTerminalData> startAdyenGetIdentityTask(final DeviceInfo deviceInfo, final boolean withSynchronisation) {
        if (deviceInfo == null) {
            throw new AssertionError("Device info can not be null");
        }
        BlockingObservable<AdyenTerminalData> observable = new BlockingObservable<AdyenTerminalData>() {
            @Override
            public void run(final Subscriber<AdyenTerminalData> subscriber) {
                adyenLibrary.getTerminalIdentity(new AddDeviceListener() {
                    @Override
                    public void onAddDeviceComplete(
                            CompletedStatus updateStatus, String updateMsg,
                            DeviceData doNotUse) {
                        handleAdyenGetTerminalIdentityComplete(updateStatus, updateMsg, deviceInfo.getDeviceId(), subscriber);
                    }

                    @Override
                    public void onProgress(ProcessStatus status, String msg) {

                    }
                }, deviceInfo, withSynchronisation, withSynchronisation);
            }
        };
        return BlockingObservableUiInitiated.from(observable);
    }

    private void handleAdyenGetTerminalIdentityComplete(AddDeviceListener.CompletedStatus status, String message,
                                                        final String deviceId, Subscriber<AdyenTerminalData> subscriber) {
        if (status == AddDeviceListener.CompletedStatus.OK) {
            DeviceInfo storedDevice = getDeviceInfoFromStorage(deviceId);
            if (storedDevice == null) {
                subscriber.onError(AdyenError.unexpectedError("Psp error. Device can not be found in a local storage", null));
            } else {
                AdyenTerminalData adyenTerminalData = toAdyenTerminal(storedDevice);
                subscriber.onComplete(adyenTerminalData);
            }
        } else {
            handleAdyenAddDeviceError(status, message, subscriber);
        }
    }

    /**
     * Scans the library's current device list linearly and returns the first entry whose id equals
     * deviceId. Returns null when the list is null or has no match. Nothing is cached, so each
     * call asks the library afresh.
     */
    private DeviceInfo getDeviceInfoFromStorage(String deviceId) {
        List<DeviceInfo> adyenDevices = adyenLibrary.getDeviceList();
        if (adyenDevices != null) {
            for (DeviceInfo info : adyenDevices) {
                if (info.getDeviceId().equals(deviceId)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * The check and the enable call are posted to the main looper, so this returns before the
     * setting changes and the work always runs on the main thread. Enabling only when currently
     * disabled means repeated calls change nothing after the first.
     */
    public void enableBtEagerConnection() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final boolean isEagerConnectionEnabled = adyenLibrary.isEagerConnectionEnabled();
                if (!isEagerConnectionEnabled) {
                    adyenLibrary.enableEagerConnection();
                }
            }
        });
    }

    /**
     * Mirrors enableBtEagerConnection: the work is posted to the main looper and disables only
     * when eager connection is currently enabled.
     */
    public void disableBtEagerConnection() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final boolean isEagerConnectionEnabled = adyenLibrary.isEagerConnectionEnabled();
                if (isEagerConnectionEnabled) {
                    adyenLibrary.disableEagerConnection();
                }
            }
        });
    }

    /**
     * When no transaction is in progress, the library's exception is logged and otherwise ignored.
     */
    public void cancelCurrentTransaction() {
        try {
            adyenLibrary.cancelTransaction();
        } catch (NotProcessingTransactionException ex) {
            Log.e(LOG_TAG, "Failed to cancel transaction", ex);
        }
    }

    public final String getLibraryVersion() {
        return "v1.9p22";
    }

    /**
     * Requires a non-null id and friendly name and throws NullPointerException otherwise. API and
     * OS versions are passed through as they are, even if null.
     */
    private AdyenTerminalData toAdyenTerminal(DeviceInfo deviceInfo) {
        if (deviceInfo.getDeviceId() == null) {
            throw new NullPointerException("Device id can not be null");
        }
        if (deviceInfo.getFriendlyName() == null) {
            throw new NullPointerException("Name can not be null");
        }
        return new AdyenTerminalData(deviceInfo.getDeviceId(),
                deviceInfo.getFriendlyName(),
                deviceInfo.getApiVersion(),
                deviceInfo.getOsVersion());
    }

    /**
     * Tries the already-registered library first. Only on NotYetRegisteredException does it
     * register with the given context and fetch again. A failure of that second attempt is wrapped
     * in a RuntimeException and emitted through onError, and the result comes back through
     * subscribe().
     */
    private static AdyenLibraryInterface getRegisteredAdyenLibrary(final Context context) {
        BlockingObservable<AdyenLibraryInterface> adyenObservable = new BlockingObservable<AdyenLibraryInterface>() {
            @Override
            public void run(Subscriber<AdyenLibraryInterface> subscriber) {
                try {
                    subscriber.onComplete(LibraryReal.getLib());
                } catch (NotYetRegisteredException e) {
                    try {
                        LibraryReal.registerLib(context, "Talnetec");
                        subscriber.onComplete(LibraryReal.getLib());
                    } catch (AlreadyRegisteredException ex) {
                        subscriber.onError(new RuntimeException("Problem while registering adyen library", ex));
                    } catch (NotYetRegisteredException ex) {
                        subscriber.onError(new RuntimeException("Problem while registering adyen library", ex));
                    }
                }
            }
        };
        return BlockingObservableUiInitiated.from(adyenObservable).subscribe();
    }

    /**
     * The name-prefix match ignores case and uses Locale.ENGLISH, so lowercasing does not depend
     * on the device locale. For example "ADYEN-42" becomes "adyen-42" and matches, while a null
     * name or "Printer" does not.
     */
    private boolean isTalnetecDevice(BluetoothDevice device) {
        final String deviceName = device.getName();
        if (deviceName == null) {
            return false;
        }
        return deviceName.toLowerCase(Locale.ENGLISH).startsWith("talnetec") ||
                deviceName.toLowerCase(Locale.ENGLISH).startsWith("adyen");
    }

    /**
     * One instance exists per doPayment call. It bridges the library's signature callbacks to the
     * UI listener and records the result into that payment's transaction builder. Its fields hold
     * the state of the latest request so that onSignatureTimedOut, which the library calls
     * separately, can interrupt the wait.
     */
    private static final class BlockingSignatureListener implements SignatureListener {

        private final AdyenSignatureRequestListener adyenSignatureRequestListener;
        /**
         * Set when a signature request begins; non-null means there is a wait that
         * onSignatureTimedOut may interrupt.
         */
        private InterruptibleBlockingObservable<Bitmap> signatureObservable;
        /**
         * Taken from System.nanoTime() at the start of the latest request and used only to report
         * elapsed time on timeout.
         */
        private long signatureRequestCreatedAt;
        /**
         * Becomes true once a signature is accepted and is never reset, so a later timeout
         * callback for this payment does nothing.
         */
        private boolean isSignatureProcessed;

        private final AdyenTransaction.Builder transactionBuilder;

        public BlockingSignatureListener(AdyenSignatureRequestListener adyenSignatureRequestListener,
                                         AdyenTransaction.Builder transactionBuilder) {
            this.adyenSignatureRequestListener = adyenSignatureRequestListener;
            this.transactionBuilder = transactionBuilder;
        }

        @Override
        public SignatureResponse onSignatureRequested(SignatureRequest signatureRequest) {
            signatureRequestCreatedAt = System.nanoTime();

            SignatureResponse signatureResponse = new SignatureResponse();
            // Resolved before the wait, so both the accepted and declined paths encode the image
            // in the format the library asked for.
            final Bitmap.CompressFormat compressFormat = resolveCompressFormat(signatureRequest.getMimeType());
            try {
                signatureObservable = InterruptibleBlockingObservable.from(new BlockingObservable<Bitmap>() {
                    @Override
                    public void run(final Subscriber<Bitmap> subscriber) {
                        adyenSignatureRequestListener.onSignatureRequested(subscriber);
                    }
                });

                // Waits for the UI listener's subscriber to be completed, within
                // SIGNATURE_TIMEOUT_MILLIS. A null bitmap still counts as accepted but sends no
                // image data.
                Bitmap signatureBitmap = signatureObservable.subscribe(SIGNATURE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                if (signatureBitmap != null) {
                    byte[] compressedSignature = compressSignature(signatureBitmap, compressFormat);
                    signatureResponse.setImageData(compressedSignature);
                }
                transactionBuilder.setSignature(signatureBitmap);
                signatureResponse.setAccepted(true);
                isSignatureProcessed = true;
            } catch (Throwable error) {
                // A decline that carries an image is sent back rejected with that image. Any other
                // failure, such as the interrupt raised by onSignatureTimedOut, rejects without
                // image data.
                if (error instanceof AdyenSignatureDeclineError) {
                    Bitmap signatureBitmap = ((AdyenSignatureDeclineError) error).getSignatureImage();
                    byte[] compressedSignature = compressSignature(signatureBitmap, compressFormat);
                    signatureResponse.setImageData(compressedSignature);
                    transactionBuilder.setSignature(signatureBitmap);
                }
                signatureResponse.setAccepted(false);
            }
            return signatureResponse;
        }

        @Override
        public void onSignatureTimedOut() {
            // Acts only while a request is outstanding and not yet accepted. It marks the
            // transaction as timed out and interrupts the wait with the elapsed time; a request
            // started 45,000,000,000 ns earlier reports 45000ms.
            if (signatureObservable != null && !isSignatureProcessed) {
                transactionBuilder.setSignatureTimeoutExpired(true);
                final long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - signatureRequestCreatedAt);
                signatureObservable.interrupt(new RuntimeException("Signature is not provided within "
                        + elapsedTime + "ms"));
            }
        }

        private byte[] compressSignature(Bitmap bitmap, Bitmap.CompressFormat format) {
            byte[] compressedData = null;
            // JPEG, which is also the fallback for unrecognised types, gets a white background and
            // quality 10. PNG and WEBP are compressed straight from the bitmap.
            if (format == Bitmap.CompressFormat.JPEG) {
                // JPEG has no transparency, so the signature is drawn on a solid background first
                Bitmap bmpWithBackground = Utils.createBitmapWithBackground(bitmap,
                        ADYEN_SIGNATURE_BACKGROUND);
                compressedData = Utils.compressBitmap(bmpWithBackground, Bitmap.CompressFormat.JPEG,
                        ADYEN_SIGNATURE_JPEG_QUALITY);
            } else {
                compressedData = Utils.compressBitmap(bitmap, format);
            }
            return compressedData;
        }

        /**
         * Defaults to JPEG, so a null or unrecognised MIME type such as "image/gif" is encoded as
         * JPEG. Matching ignores case, so "IMAGE/PNG" gives PNG. Calling equalsIgnoreCase on the
         * literal keeps a null mimeType from throwing.
         */
        private Bitmap.CompressFormat resolveCompressFormat(String mimeType) {
            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
            if ("image/jpeg".equalsIgnoreCase(mimeType)) {
                compressFormat = Bitmap.CompressFormat.JPEG;
            } else if ("image/png".equalsIgnoreCase(mimeType)) {
                compressFormat = Bitmap.CompressFormat.PNG;
            } else if ("image/webp".equalsIgnoreCase(mimeType)) {
                compressFormat = Bitmap.CompressFormat.WEBP;
            }
            return compressFormat;
        }

    }

}
