/*
 * Implements the library interface as one process-wide instance, created once by registerLib with
 * the application context and app name, and fetched by getLib afterwards. Most calls either read
 * or write preferences and DAO tables directly, or start an AsyncTask and keep a reference to it
 * so the is...Running checks and cancel calls can find it. The default device is cached in a field
 * and reloaded lazily from device preferences. Connection changes travel as local
 * "terminalConnectionStatus" broadcasts to a private receiver, which forwards them to the
 * registered connection listener. A static handler disconnects an idle connection once a linger
 * delay has passed.
 */
package com.adyen.library.real;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.adyen.adyenpos.DAO.DbAdapter;
import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.DAO.KnownDevicesDAO;
import com.adyen.adyenpos.DAO.LogDAO;
import com.adyen.adyenpos.DAO.ReceiptDAO;
import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.registrationapi.RegistrationData;
import com.adyen.adyenpos.service.TerminalConfigUpdateIntentService;
import com.adyen.adyenpos.service.TerminalConnectIntentService;
import com.adyen.adyenpos.transactionapi.MotoTransactionData;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem;
import com.adyen.library.AddDeviceListener;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.BtScanListener;
import com.adyen.library.DeviceInfo;
import com.adyen.library.LogEvent;
import com.adyen.library.MotoTransactionRequest;
import com.adyen.library.Payment;
import com.adyen.library.PspSyncListener;
import com.adyen.library.ReceiptType;
import com.adyen.library.RefundCompleteListener;
import com.adyen.library.RegistrationCompleteListener;
import com.adyen.library.ServerMode;
import com.adyen.library.TransactionListener;
import com.adyen.library.TransactionRequest;
import com.adyen.library.callbacks.AdditionalDataListener;
import com.adyen.library.callbacks.DynamicCurrencyConversionListener;
import com.adyen.library.callbacks.GratuityListener;
import com.adyen.library.callbacks.PinDigitEnteredListener;
import com.adyen.library.callbacks.PrintReceiptListener;
import com.adyen.library.callbacks.ReferralListener;
import com.adyen.library.callbacks.SignatureListener;
import com.adyen.library.callbacks.TerminalConnectionListener;
import com.adyen.library.exceptions.AlreadyAddingDeviceException;
import com.adyen.library.exceptions.AlreadyProcessingTransactionException;
import com.adyen.library.exceptions.AlreadyRegisteredException;
import com.adyen.library.exceptions.AlreadyRegisteringAppException;
import com.adyen.library.exceptions.AppAlreadyRegisteredException;
import com.adyen.library.exceptions.AppNotRegisteredException;
import com.adyen.library.exceptions.DeviceAlreadyAddedException;
import com.adyen.library.exceptions.EagerConnectionMisuseException;
import com.adyen.library.exceptions.InvalidReceiptTypeException;
import com.adyen.library.exceptions.InvalidRequestException;
import com.adyen.library.exceptions.InvalidTransactionRequestException;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotAddingDeviceException;
import com.adyen.library.exceptions.NotProcessingTransactionException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.exceptions.UnknownDeviceIdException;
import com.adyen.library.real.tasks.AppRegistrationTask;
import com.adyen.library.real.tasks.DeviceInfoTask;
import com.adyen.library.real.tasks.DeviceRegistrationTask;
import com.adyen.library.real.tasks.DeviceSyncTask;
import com.adyen.library.real.tasks.DiagnoseSyncTask;
import com.adyen.library.real.tasks.LogSyncTask;
import com.adyen.library.real.tasks.MotoPaymentTask;
import com.adyen.library.real.tasks.PspSyncTask;
import com.adyen.library.real.tasks.RefundPaymentTask;
import com.adyen.library.real.tasks.RefundPosPaymentTask;
import com.adyen.library.real.tasks.TransactionTask;
import com.adyen.library.util.BTUtil;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregister.CreateTenderRequest;
import com.adyen.services.posregister.Receipt;
import com.adyen.services.posregistersync.BatchSync;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.services.posregistersync.ExistingGenericConfigItem;
import com.adyen.services.posregistersync.TransactionItem;
import com.adyen.util.Text;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class LibraryReal implements AdyenLibraryInterface {
    /**
     * Prefix for every log call in this class, so its entries can be filtered by tag.
     */
    private static final String tag = "adyen-lib-" + LibraryReal.class.getSimpleName();

    /**
     * What code the linger handler answers to; cancelLingerTimeout removes every queued message
     * with this code, including re-posted ones.
     */
    private static final int LINGER_MESSAGE = 1;

    /**
     * Kept only so isDeviceRegistrationRunning can inspect the task's status.
     */
    private AsyncTask<TransactionData, Pair<AddDeviceListener.ProcessStatus, String>, Pair<AddDeviceListener.CompletedStatus, String>> deviceRegistrationTask;
    /**
     * Kept so initiatePspSync can skip a second sync while one runs, and so cancelPspSync can
     * cancel it.
     */
    private AsyncTask<Void, PspSyncListener.CompletedStatus, PspSyncListener.CompletedStatus> pspSyncTask;
    /**
     * Cached server mode; null until getServerMode loads it from preferences or setServerMode sets
     * it.
     */
    private ServerMode servermode;

    /**
     * Static handler built with the no-argument constructor, so it is bound to the looper of the
     * thread that initialises this class. It reaches the library through the static lib field, so
     * messages only make sense after registerLib has run.
     */
    private static Handler lingerTimeoutHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // On a linger message, an idle connection is dropped; a busy one gets the same message
            // again with the same delay. Example: startLingerTimeout(30000) while a transfer is
            // running leads to checks at 30 s, 60 s and so on, until the connection is idle and
            // then disconnects.
            switch (msg.what) {
                case LINGER_MESSAGE:
                    if (!BtConnection.isBusy()) {
                        LogDiagnose.i(tag, "Linger timeout elapsed, disconnecting device", true);
                        try {
                            // Passing false keeps the stored default device. With eager connection
                            // on, this call still disconnects and clears the cache before it
                            // throws, so ignoring the exception keeps the disconnect.
                            lib.disconnectDevice(false);
                        } catch (EagerConnectionMisuseException ignored) {}
                    } else {
                        LogDiagnose.i(tag, "Linger timeout elapsed: BTconnection is busy", true);
                        LogDiagnose.i(tag, "re issuing Linger timeout: " + msg.obj, true);
                        // msg.obj holds the delay as a boxed Long because startLingerTimeout
                        // passes its long argument as the message object; the cast depends on
                        // that.
                        lingerTimeoutHandler.sendMessageDelayed(lingerTimeoutHandler.obtainMessage(LINGER_MESSAGE, msg.obj), (Long) msg.obj);
                    }
            }
        }
    };

    /**
     * Read by disconnectDevice(false) to decide whether to throw; set only by the enable and
     * disable methods.
     */
    private boolean eagerConnectionEnabled = false;

    /**
     * Receives the connection callbacks forwarded by the receiver; while null, only the device's
     * connected flag is updated.
     */
    private TerminalConnectionListener terminalConnectionListener;

    private Context context;
    private String appName;

    /**
     * Both isTransactionRunning and cancelTransaction look only at this task and only at RUNNING
     * status, so a finished task does not block a new transaction.
     */
    private TransactionTask txTask = null;
    private MotoPaymentTask motoPaymentTask = null;

    /**
     * Reset when each card transaction starts, set by cancelTransaction and read through
     * isCancelTransactionRequested.
     */
    public AtomicBoolean cancelTx = new AtomicBoolean(false);

    /**
     * One holder is shared with every TransactionTask; the set...Listener methods replace its
     * fields, so the task sees listeners set after it started, as long as it reads them from the
     * holder.
     */
    private CallbackListenerHolder listenerHolder = new CallbackListenerHolder();

    /**
     * Cache for getDefaultDeviceInfo; null means the next call reloads it from preferences and the
     * known-device table.
     */
    private DeviceInfo defaultDeviceInfo;

    //use an initialized instance of the library, so outside tasks
    //can pass themselves as reference to the library instance
    private static AdyenLibraryInterface lib = null;

    /**
     * Private so that registerLib is the only way to create an instance.
     */
    private LibraryReal() {
    }

    /**
     * Synchronized so two callers racing here cannot both create an instance; the loser gets
     * AlreadyRegisteredException. The given context stays in use for the whole life of the
     * instance.
     */
    public static synchronized void registerLib(Context theContext, String appName)
            throws AlreadyRegisteredException {
        if (lib != null) {
            throw new AlreadyRegisteredException();
        }

        LibraryReal lr = new LibraryReal();

        lr.context = theContext;
        lr.appName = appName;
        lib = lr;
        LogDiagnose.i(tag, String.format("Lib registered by app: %s", appName),
                DiagnoseSyncRequest.EventType.LIB_STARTED, false);
    }

    /**
     * Throws until registerLib has run; a later registerLib call cannot replace the instance.
     */
    public static AdyenLibraryInterface getLib()
            throws NotYetRegisteredException {
        if (lib == null) {
            throw new NotYetRegisteredException();
        }
        return lib;
    }

    @Override
    public void registerApp(String merchantCode, String userName, String password,
                            RegistrationCompleteListener listener)
            throws AppAlreadyRegisteredException, AlreadyRegisteringAppException,
            InvalidRequestException {

        // All three credentials must be non-null and non-empty before any registration data is
        // built.
        if(Text.isEmptyOrNull(merchantCode) || Text.isEmptyOrNull(userName)
                || Text.isEmptyOrNull(password)) {
            throw new InvalidRequestException();
        }

        RegistrationData rd = new RegistrationData();
        rd.setUser(userName);
        rd.setMerchant(merchantCode);
        rd.setPassword(password);

        // The registration runs in the background and its outcome is reported only through the
        // listener.
        new AppRegistrationTask(context, listener).execute(rd);
    }

    @Override
    public void scheduleRefund(RefundData refundData, RefundCompleteListener listener)
            throws InvalidRequestException {
        // A refund needs a request and a modification amount; other fields are checked only by the
        // choice below.
        if (refundData == null || refundData.getModificationAmount() == null) {
            throw new InvalidRequestException();
        }

        // With both the unique terminal id and the tender reference empty, the plain refund task
        // is used; if either one is set, the POS refund task is used. Example: tender reference
        // set and terminal id empty goes to RefundPosPaymentTask.
        if(Text.isEmptyOrNull(refundData.getUniqueTerminalId())
                && Text.isEmptyOrNull(refundData.getTenderReference())) {
            new RefundPaymentTask(context, listener).execute(refundData);
        }
        else {
            new RefundPosPaymentTask(context, listener).execute(refundData);
        }
    }

    @Override
    public void unRegisterApp()
            throws AppNotRegisteredException {

        // Registration is judged only by a non-empty token in preferences.
        if (!isAppRegistered()) {
            throw new AppNotRegisteredException();
        }

        // Clearing the token makes isAppRegistered false from here on; the encryption key is
        // cleared too, which later blocks MOTO transactions.
        Preferences prefs = new Preferences(context);
        prefs.setToken("");
        prefs.setClientSideEncryptionKey("");

        // Each device goes through removeDevice, which disconnects the default device and clears
        // its stored preference before the table rows go.
        List<DeviceInfo> devices = getDeviceList();
        for (DeviceInfo di : devices) {
            try {
                removeDevice(di);
            } catch (UnknownDeviceIdException ignored) {}
        }

        // Device preferences are cleaned after the devices are removed one by one, and before the
        // bulk table deletes below.
        new DevicePreferences(context).cleanDeviceData();

        // Stored rows in these tables are wiped, then the database handle is closed.
        DbAdapter.database().execSQL("DELETE FROM devicebatch");
        DbAdapter.database().execSQL("DELETE FROM deviceversions");
        DbAdapter.database().execSQL("DELETE FROM knowndevices");
        DbAdapter.database().execSQL("DELETE FROM payment");
        DbAdapter.database().execSQL("DELETE FROM receipt");
        DbAdapter.database().execSQL("DELETE FROM devicetransaction");
        DbAdapter.database().close();

        // With the currency preferences cleared, getCurrencies returns an empty list.
        context.getSharedPreferences("currencies", 0).edit().clear().commit();

        // The cache is reset so the next getDefaultDeviceInfo reads preferences again instead of
        // returning a removed device.
        defaultDeviceInfo = null;
    }

    @Override
    public boolean isAppRegistered() {
        // True only when a non-empty token is stored; registerApp's task is what stores one.
        return !Text.isEmptyOrNull(new Preferences(context).getToken());
    }

    @Override
    public void addDevice(AddDeviceListener listener, DeviceInfo deviceInfo)
            throws DeviceAlreadyAddedException, AlreadyAddingDeviceException, AppNotRegisteredException {
        // The task gets the static lib, which is this same object once registerLib has run; the
        // task is stored so isDeviceRegistrationRunning can report on it.
        deviceRegistrationTask = new DeviceRegistrationTask(context, listener, lib, deviceInfo)
                .execute();
    }

    @Override
    public void cancelAddDevice() throws NotAddingDeviceException {
        // Stops the Bluetooth connect attempt that device registration uses.
        BtConnection.cancelConnect();
    }

    @Override
    public List<DeviceInfo> getDeviceList() {
        // Returns only the devices stored in the known-devices table, without checking Bluetooth
        // pairing.
        return KnownDevicesDAO.getInstance().retrieveDevices();
    }

    @Override
    public List<DeviceInfo> getDeviceList(boolean pairedDevices) {
        // Merges stored devices with bonded Bluetooth devices whose names start with one of the
        // two prefixes checked below. A bonded device whose name matches a stored friendly name
        // (ignoring case) marks that entry as paired; one with no match is added as an
        // unregistered, paired Bluetooth entry keyed by its address.
        List<DeviceInfo> knownDevices = KnownDevicesDAO.getInstance().retrieveDevices();
        Set<BluetoothDevice> bluetoothDevices = BtConnection.getBondedDevices();
        if (bluetoothDevices != null) {
            for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
                if(bluetoothDevice.getName()!=null && (bluetoothDevice.getName().startsWith("adyen")
                        || bluetoothDevice.getName().startsWith("talnetec"))) {
                    // An SDP service lookup is started for every matching bonded device, whether
                    // or not it is already known.
                    BTUtil.fetchUuidsWithSdp(bluetoothDevice);
                    boolean found = false;
                    if (knownDevices != null) {
                        for (DeviceInfo knownDeviceInfo : knownDevices) {
                            // Matching is by friendly name, not by address, so two devices with
                            // the same name both map to the first stored entry.
                            if (knownDeviceInfo.getFriendlyName().equalsIgnoreCase(bluetoothDevice.getName())) {
                                knownDeviceInfo.setPaired(true);
                                found = true;
                                break;
                            }
                        }
                    } else {
                        // The list is created only once a matching bonded device exists, so the
                        // method can still return null when the table yields null and no bonded
                        // device matches.
                        knownDevices = new ArrayList<DeviceInfo>();
                    }
                    if (!found) {
                        DeviceInfo di = new DeviceInfo();
                        di.setDeviceId(bluetoothDevice.getAddress());
                        di.setFriendlyName(bluetoothDevice.getName());
                        di.setConnectionType(DeviceInfo.TYPE_BT);
                        di.setRegistered(false);
                        di.setPaired(true);
                        knownDevices.add(di);
                    }
                }
            }
        }
        return knownDevices;
    }

    @Override
    public void removeDevice(DeviceInfo deviceInfo)
            throws UnknownDeviceIdException {
        try {
    	        // The local variable hides the field; calling the getter loads the cache from
    	        // preferences when it is empty.
    	        DeviceInfo defaultDeviceInfo = getDefaultDeviceInfo();
    	        if (defaultDeviceInfo!=null && defaultDeviceInfo.getDeviceId().equalsIgnoreCase(deviceInfo.getDeviceId())) {
    		        // Removing the current default device also disconnects it and clears the
    		        // stored default.
    		        disconnectDevice();
                }
        } catch (NoDefaultDeviceException e) {}

        // The table row is removed whether or not there was a default device.
        KnownDevicesDAO.getInstance().removeDevice(deviceInfo.getDeviceId());
    }

    @Override
    public void setDefaultDeviceInfo(DeviceInfo deviceInfo) throws UnknownDeviceIdException {
        // A null device is treated the same as an unknown one.
        if (deviceInfo == null) {
            throw new UnknownDeviceIdException();
        }

        // Only a device id already present in the known-devices table can become the default; ids
        // are compared ignoring case.
        List<DeviceInfo> deviceInfos = KnownDevicesDAO.getInstance().retrieveDevices();
        boolean found = false;
        if (deviceInfos != null) {
            for (DeviceInfo info : deviceInfos) {
                if (deviceInfo.getDeviceId().equalsIgnoreCase(info.getDeviceId())) {
                    found = true;
                    // The caller's object is cached, not the table's copy, so its flags are the
                    // ones later calls update.
                    defaultDeviceInfo = deviceInfo;
                    // Stored as three fields joined by '|'; getDefaultDeviceInfo reads back only
                    // the first field, the id.
                    new DevicePreferences(context).setDefaultDevice(
                            String.format("%s|%s|%s", deviceInfo.getDeviceId(),
                                    deviceInfo.getFriendlyName(),
                                    deviceInfo.getConnectionType()));
                    break;
                }
            }
        }

        if (!found) {
            throw new UnknownDeviceIdException();
        }
    }

    @Override
    public synchronized DeviceInfo getDefaultDeviceInfo() throws NoDefaultDeviceException {

        if (defaultDeviceInfo == null) {

            String defaultDeviceString = new DevicePreferences(context).getDefaultDevice();
            if(Text.isEmptyOrNull(defaultDeviceString)) {
                throw new NoDefaultDeviceException();
            }
            // The stored value must yield exactly three parts when split on '|', matching what
            // setDefaultDeviceInfo writes; anything else is logged and reported as no default
            // device.
            List<String> devInfoList=Text.stringToList(defaultDeviceString, '|');
            if(devInfoList==null||devInfoList.size()!=3){
                LogDiagnose.w(tag,"DeviceInfo for default device does not parse :"+defaultDeviceString,true);
                throw new NoDefaultDeviceException();
            }

            // Only the id is used; name and type are taken from the table entry, not from the
            // stored string.
            String deviceid=devInfoList.get(0);

            List<DeviceInfo> deviceInfos = KnownDevicesDAO.getInstance().retrieveDevices();
            if (deviceInfos != null) {
                for (DeviceInfo deviceInfo : deviceInfos) {
                    if (deviceid.equalsIgnoreCase(deviceInfo.getDeviceId())) {
                        defaultDeviceInfo = deviceInfo;
                        return defaultDeviceInfo;
                    }
                }
            }
            // The stored id no longer matches any known device; the stale preference is left in
            // place.
            throw new NoDefaultDeviceException();
        }
        return defaultDeviceInfo;
    }

    @Override
    public void initiateTransaction(TransactionRequest transactionRequest,
                                    TransactionListener listener)
            throws InvalidTransactionRequestException, AlreadyProcessingTransactionException,
            NoDefaultDeviceException, IOException {

        // Zero is accepted, negative values are not, and a vendor description is required.
        if (transactionRequest == null || transactionRequest.getValue() < 0
                || Text.isEmptyOrNull(transactionRequest.getVendorDescription())) {
            throw new InvalidTransactionRequestException();
        }

        // Refunds need the default device's API version to have a first level of at least 31; for
        // example, a first level of 30 is rejected. This lookup can also throw
        // NoDefaultDeviceException when no default device is set.
        if (transactionRequest.getTransactionType() == CreateTenderRequest.TransactionTypes.REFUND) {
            String apiVersion = getDefaultDeviceInfo().getApiVersion();
            if (!Text.isEmptyOrNull(apiVersion)) {
                if (new ApplicationVersionPaymentDevice(apiVersion).getVersionLevel1() < 31) {
                    throw new InvalidTransactionRequestException(
                            "Refund is not allowed in terminal version bellow 31");
                }
            }
            else{
                throw new InvalidTransactionRequestException(
                        "Could not determine terminal api version");
            }
        }

        // Descriptions longer than 50 characters are cut in the caller's own request object; a
        // 60-character text keeps characters 0 to 49.
        if (transactionRequest.getVendorDescription().length() > 50) {
            transactionRequest.setVendorDescription(
                    transactionRequest.getVendorDescription().substring(0, 50));
        }

        // Checked after validation and truncation, so a rejected call has still shortened the
        // description.
        if (isTransactionRunning()) {
            throw new AlreadyProcessingTransactionException();
        }

        // Cleared before the new task starts so a cancel request from an earlier transaction
        // cannot stop this one.
        cancelTx.set(false);

        TransactionData td = TransactionData.createTransactionData(transactionRequest);
        LogDiagnose.i(tag, String.format("Initial transaction data: %s", td), true);

        // Any running PSP sync is cancelled before the payment starts.
        cancelPspSync();

        // The task gets this library and the shared listener holder, so it can read the cancel
        // flag and reach the optional callbacks.
        txTask = new TransactionTask(context, listener, listenerHolder, this);
        txTask.execute(td);
    }

    @Override
    public void initiateTransaction(MotoTransactionRequest motoPaymentRequest, TransactionListener listener)
            throws InvalidTransactionRequestException, IOException {

        // Same value and description rules as the card-present request.
        if (motoPaymentRequest == null || motoPaymentRequest.getValue() < 0
                || Text.isEmptyOrNull(motoPaymentRequest.getDescription())) {
            throw new InvalidTransactionRequestException();
        }

        if (motoPaymentRequest.getDescription().length() > 50) {
            motoPaymentRequest.setDescription(
                    motoPaymentRequest.getDescription().substring(0, 50));
        }

        // MOTO payments need the client-side encryption key in preferences; unRegisterApp clears
        // it, which makes this check fail.
        if(Text.isEmptyOrNull(new Preferences(context).getClientSideEncryptionKey())) {
            throw new InvalidTransactionRequestException("Client side encryption key not provided");
        }

        MotoTransactionData motoPaymentData = MotoTransactionData.createMotoPaymentData(motoPaymentRequest);
        LogDiagnose.i(tag, String.format("Initial transaction data: %s", motoPaymentData), false);

        cancelPspSync();

        // isTransactionRunning and cancelTransaction look only at txTask, so they never see this
        // task.
        motoPaymentTask = new MotoPaymentTask(context, listener);
        motoPaymentTask.execute(motoPaymentData);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void initiatePspSync(PspSyncListener listener) throws AppNotRegisteredException, IOException, NoDefaultDeviceException {

        // Only a task in RUNNING status counts, so a finished or cancelled sync lets a new one
        // start.
        if (!isPspSyncRunning()) {
            pspSyncTask = new PspSyncTask(context, listener);
            // From Honeycomb on, plain execute runs tasks one at a time on a single background
            // thread, so the pool executor lets the sync run alongside other tasks. Older
            // platforms already ran execute on a pool.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                pspSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                pspSyncTask.execute((Void[]) null);
            }
        } else {
            LogDiagnose.i(tag, "PSP sync already runnning, skipped !", false);
        }
    }

    @Override
    public boolean isTransactionRunning() {
        // RUNNING is the only status that counts as running; PENDING and FINISHED both return
        // false.
        return (txTask != null && AsyncTask.Status.RUNNING == txTask.getStatus());
    }

    @Override
    public boolean isPspSyncRunning() {
        return (pspSyncTask != null && AsyncTask.Status.RUNNING == pspSyncTask.getStatus());
    }

    @Override
    public boolean isDeviceRegistrationRunning() {
        return (deviceRegistrationTask != null && AsyncTask.Status.RUNNING == deviceRegistrationTask.getStatus());
    }

    @Override
    public void cancelTransaction() throws NotProcessingTransactionException {
        // Same running test as isTransactionRunning.
        if (txTask == null || txTask.getStatus() != AsyncTask.Status.RUNNING) {
            throw new NotProcessingTransactionException();
        }

        // The flag is set before the broadcast, so anything reacting to the "cancelTranaction"
        // intent already sees isCancelTransactionRequested as true.
        cancelTx.set(true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("cancelTranaction"));
    }

    @Override
    public void cancelPspSync() {
        if (pspSyncTask != null) {
            // cancel(true) may interrupt the worker thread; on a task that has already finished it
            // has no effect.
            pspSyncTask.cancel(true);
        }
    }

    @Override
    public void getTerminalIdentity(AddDeviceListener listener, DeviceInfo deviceInfo, boolean synchroniseNow, boolean installUpdateWhenAvailable) {
        // Fetches the terminal identity in the background and reports it through the add-device
        // listener.
        new DeviceInfoTask(context, listener, lib, deviceInfo, synchroniseNow, installUpdateWhenAvailable, true).execute();
    }

    @Override
    public void setSignatureListener(SignatureListener listener) {
        // Each setter replaces one field of the shared holder; passing null removes that callback.
        listenerHolder.signatureListener = listener;
    }

    @Override
    public void setPinDigitEnteredListener(PinDigitEnteredListener listener) {
        listenerHolder.pinDigitEnteredListener = listener;
    }

    @Override
    public void setDynamicCurrencyConversionListener(DynamicCurrencyConversionListener listener) {
        listenerHolder.dynamicCurrencyConversionListener = listener;
    }

    @Override
    public void setGratuityListener(GratuityListener listener) {
        listenerHolder.gratuityListener = listener;
    }

    @Override
    public void registerTerminalConnectionListener(TerminalConnectionListener listener) {
        // Unregistering first means repeated calls leave only one registration of the receiver.
        this.terminalConnectionListener = listener;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceConnectedMessageReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(deviceConnectedMessageReceiver,
                new IntentFilter("terminalConnectionStatus"));
    }

    @Override
    public void unregisterTerminalConnectionListener() {
        // The listener field is kept; it just stops getting events because the receiver no longer
        // gets broadcasts.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceConnectedMessageReceiver);
    }

    @Override
    public void setPrintReceiptListener(PrintReceiptListener listener) {
        listenerHolder.printReceiptListener = listener;
    }

    @Override
    public void setReferralListener(ReferralListener listener) {
        listenerHolder.referralListener = listener;
    }

    @Override
    public void setAdditionalDataListener(AdditionalDataListener listener) {
        listenerHolder.additionalDataListener = listener;
    }

    @Override
    public List<Payment> getPayments() {
        return InitiatedTransactionDAO.getInstance().retrieveAllPayments();
    }

    @Override
    public Payment getPaymentByTenderReference(String tenderReference) {
        return InitiatedTransactionDAO.getInstance().retrievePaymentByTenderReference(tenderReference);
    }

    @Override
    public List<String> getCurrencies() throws AppNotRegisteredException {
        // Currency codes are the keys of the "currencies" preferences; the stored values are not
        // used.
        SharedPreferences curprefs = context.getSharedPreferences("currencies", 0);
        ArrayList<String> result = new ArrayList<String>();
        Map<String, ?> currencies = curprefs.getAll();
        for (String currency : currencies.keySet()) {
            result.add(currency);
        }
        return result;
    }

    @Override
    public void scanKnownBtDevices(BtScanListener listener)
            throws AppNotRegisteredException {
        // Runs synchronously on the caller's thread: every bonded device is reported, then the
        // finished callback fires, even when there are no bonded devices.
        Set<BluetoothDevice> bluetoothDevices = BtConnection.getBondedDevices();
        if (bluetoothDevices != null) {
            for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
                BtScanner.report(bluetoothDevice, listener);
            }
        }
        listener.onBtScanFinished();
    }

    @Override
    public void scanAvailableBtDevices(BtScanListener listener) {
        // Discovery results come back through the listener; this method does not wait for them.
        BtScanner scanner = new BtScanner(context);
        scanner.scanAvailableBtDevices(listener);
    }

    @Override
    public void stopScanBtDevices() {
        BtScanner scanner = new BtScanner(context);
        scanner.stopScanBtDevices();
    }

    @Override
    public void connectDevice() throws IOException, NoDefaultDeviceException {
        // isConnected also broadcasts the current status. The device sync is skipped on this path.
        if (!isConnected()) {
            connectDevice(getDefaultDeviceInfo(), true, false);
        }
    }

    @Override
    public void connectDevice(DeviceInfo deviceInfo, boolean skipDeviceSync, boolean isRegistering) throws IOException {
        // A null device makes the call do nothing, with no exception.
        if (deviceInfo != null) {
            try {
                LogDiagnose.i(tag, "Connecting device: " + deviceInfo, true);
                // The link is (re)built when nothing is connected or the requested device is not
                // the cached default. For Bluetooth, any existing link is closed first, because
                // only one Bluetooth connection is held.
                if (!isConnected() || !deviceInfo.equals(defaultDeviceInfo)) {
                    if (deviceInfo.getConnectionType() == DeviceInfo.TYPE_BT) {
                        BtConnection.disconnectDevice();
                        BtConnection.connectDevice(deviceInfo, context, isRegistering);
                    } else if (deviceInfo.getConnectionType() == DeviceInfo.TYPE_WIFI) {
                        WifiConnection.connectDevice(deviceInfo.getDeviceId(), context);
                    }
                }
                // Reached when the connect calls did not throw, including when no reconnect was
                // needed.
                LogDiagnose.i(tag, String.format("Device: %s connected", deviceInfo),
                        DiagnoseSyncRequest.EventType.DEVICE_CONNECTED, true);
                deviceInfo.setConnected(true);
                // The device sync task starts only when the caller asks for it.
                if (!skipDeviceSync) {
                    Util.executeTask(new DeviceSyncTask(context));
                }
            } catch (IOException e) {
                // On failure the device is marked disconnected and a CONNECTING_FAILED broadcast
                // carries the error message to the receiver; the exception is then rethrown to the
                // caller.
                deviceInfo.setConnected(false);
                Intent terminalConnectionStatusIntent = new Intent("terminalConnectionStatus");
                terminalConnectionStatusIntent.putExtra("terminalConnectionStatus", TerminalConnectionStatus.CONNECTING_FAILED);
                terminalConnectionStatusIntent.putExtra("terminalConnectionMessage", e.getMessage());
                LocalBroadcastManager.getInstance(context).sendBroadcast(terminalConnectionStatusIntent);
                throw e;
            }
        }
    }

    @Override
    public boolean isConnected() {
        // Stays false when there is no default device or when its connection type is neither
        // Bluetooth nor WiFi.
        boolean connected = false;
        try {
            DeviceInfo deviceInfo = getDefaultDeviceInfo();

            if (deviceInfo != null && deviceInfo.getConnectionType() == DeviceInfo.TYPE_BT) {
                connected = BtConnection.isActive();
            } else if (deviceInfo != null && deviceInfo.getConnectionType() == DeviceInfo.TYPE_WIFI) {
                connected = WifiConnection.isActive(deviceInfo.getDeviceId(), context);
            }
        } catch (NoDefaultDeviceException ignored) {}

        // Every call broadcasts CONNECTED or DISCONNECTED, so each status query also produces
        // listener callbacks through the receiver, even when nothing has changed.
        Intent terminalConnectionStatusIntent = new Intent("terminalConnectionStatus");
        if(connected) {
            terminalConnectionStatusIntent.putExtra("terminalConnectionStatus", TerminalConnectionStatus.CONNECTED);
        }
        else {
            terminalConnectionStatusIntent.putExtra("terminalConnectionStatus", TerminalConnectionStatus.DISCONNECTED);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(terminalConnectionStatusIntent);

        return connected;
    }

    @Override
    public void disconnectDevice() {
        try {
            // Passing true stores no default device, so the eager-connection exception cannot
            // arise here.
            disconnectDevice(true);
        } catch (EagerConnectionMisuseException ignored) {
            //not thrown when the default device is cleaned
        }
    }

    @Override
    public void disconnectDevice(boolean cleanDefaultDevice) throws EagerConnectionMisuseException {

        // Only Bluetooth links are closed here; a WiFi default device is just forgotten.
        if (defaultDeviceInfo != null && defaultDeviceInfo.getConnectionType() == DeviceInfo.TYPE_BT) {
            BtConnection.disconnectDevice();
        }

        // The cache is cleared in both modes, so the next lookup reloads from preferences.
        defaultDeviceInfo = null;

        // Cleaning stores null as the default, after which getDefaultDeviceInfo throws
        // NoDefaultDeviceException. Without cleaning and with eager connection on, the exception
        // comes after the disconnect has already happened.
        if (cleanDefaultDevice) {
            new DevicePreferences(context).setDefaultDevice(null);
        } else if (isEagerConnectionEnabled()) {
            throw new EagerConnectionMisuseException();
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void startLingerTimeout(long millis) {
        // Zero means no linger. The delay is also stored as the message object so the handler can
        // re-post with it; earlier queued messages are not removed, so two calls queue two
        // timeouts.
        if (millis != 0) {
            LogDiagnose.i(tag, "Connection linger timeout starting: " + millis, true);
            lingerTimeoutHandler.sendMessageDelayed(lingerTimeoutHandler.obtainMessage(LINGER_MESSAGE, millis), millis);
        }
    }

    @Override
    public void enableEagerConnection() {
        LogDiagnose.i(tag, "Enabling eager connection", true);
        eagerConnectionEnabled = true;
        // The eager flag is set before the connect service starts, so disconnectDevice(false)
        // rejects calls from then on.
        context.startService(new Intent(context, TerminalConnectIntentService.class));
    }

    @Override
    public void disableEagerConnection() {
        LogDiagnose.i(tag, "Disabling eager connection", true);
        eagerConnectionEnabled = false;
        Intent intent = new Intent(context, TerminalConnectIntentService.class);
        // The same service gets an "action" extra of "cancel" instead of being stopped.
        intent.putExtra("action", "cancel");
        context.startService(intent);
    }

    @Override
    public boolean isEagerConnectionEnabled() {
        return eagerConnectionEnabled;
    }

    @Override
    public void cancelLingerTimeout() {
        // Removes every queued linger message, including ones the handler re-posted because the
        // connection was busy.
        lingerTimeoutHandler.removeMessages(LINGER_MESSAGE);
        LogDiagnose.i(tag, "Cancel linger timeout", true);
    }

    @Override
    public ServerMode getServerMode() {
        // Loaded once from the "wizard" preferences, with "live" as the default name; later calls
        // use the cached value.
        if (servermode == null) {
            SharedPreferences prefs = context.getSharedPreferences("wizard", 0);
            if (prefs != null) {
                String mode = prefs.getString("servermode", "live");
                servermode = ServerMode.getServerModeByName(mode);
            } else {
                servermode = ServerMode.LIVE;
            }
        }

        return servermode;
    }

    @Override
    public List<Receipt> getReceipts(String tenderReference, ReceiptType receiptType)
            throws InvalidReceiptTypeException {
        try {
            // The DAO signals an unsupported receipt type with IllegalArgumentException, which is
            // mapped to the interface's checked exception.
            return ReceiptDAO.getInstance().retrieveReceipts(tenderReference, receiptType);
        } catch (IllegalArgumentException e) {
            throw new InvalidReceiptTypeException();
        }
    }

    @Override
    public void setMaxTransactions(int maxTransactions) {
        // One less than the argument is stored; for example, setMaxTransactions(10) stores 9.
        context.getSharedPreferences("maxtransactions", 0).edit()
                .putInt("maxtransactions", maxTransactions - 1).commit();
    }

    @Override
    public String getOffline() {

        // Builds a diagnostic text in six sections: reversal payments, transactions, batches,
        // terminal updates, config updates and log counts. Each empty list gets a placeholder line
        // in place of its entries.
        StringBuffer resultreversed = new StringBuffer();
        resultreversed.append("TRANSACTIONS to be reversed: \n");
        StringBuffer resulttransactions = new StringBuffer();
        resulttransactions.append("TRANSACTIONS: \n");
        StringBuffer resultbatches = new StringBuffer();
        resultbatches.append("BATCHES: \n");
        StringBuffer resultupdates = new StringBuffer();
        resultupdates.append("UPDATES: \n");
        StringBuffer resultconfigupdates = new StringBuffer();
        resultconfigupdates.append("CONFIG UPDATES: \n");
        StringBuffer resultlogentries = new StringBuffer();
        resultlogentries.append("LOG ENTRIES: \n");

        // Payments in the technical reversal states, listed as "T:<tender reference> A:<amount>".
        List<Payment> reversedTransactions = InitiatedTransactionDAO.getInstance().retrievePaymentsByProcessingStates(Util.getTechnicalReversalStates(), false);
        if (reversedTransactions != null && reversedTransactions.size() > 0) {
            for (Payment tx : reversedTransactions) {
                resultreversed.append("T:").append(tx.getTenderReference()).
                        append(" A:").append(tx.getAmount()).append("\n");
            }
        } else {
            resultreversed.append("no transactions to be reversed\n");
        }
        List<TransactionItem> transactions = SyncActionDAO.getInstance().retrieveAllTransactions();
        if (transactions != null && transactions.size() > 0) {
            for (TransactionItem tx : transactions) {
                resulttransactions.append("S:").append(tx.getTerminalId()).append(" B:").
                        append(tx.getBatchId()).append(" T:").append(tx.getTransactionId()).append("\n");
            }
        } else {
            resulttransactions.append("no transactions\n");
        }
        List<BatchSync> batches = SyncActionDAO.getInstance().retrieveAllBatches();
        if (batches != null && batches.size() > 0) {
            for (BatchSync batch : batches) {
                resultbatches.append("S:").append(batch.getTerminalId()).append(" B:").
                        append(batch.getBatchId()).append("\n");
            }
        } else {
            resultbatches.append("no batches\n");
        }
        List<TerminalUpdateItem> updateItems = SyncActionDAO.getInstance().retrieveAllTerminalUpdateItems();
        if (updateItems != null && updateItems.size() > 0) {
            for (TerminalUpdateItem item : updateItems) {
                resultupdates.append("U:").append(item.getTerminalId()).append("\n");
            }
        } else {
            resultupdates.append("no updates\n");
        }
        List<ExistingGenericConfigItem> existingGenericConfigItems
                = SyncActionDAO.getInstance().retrieveExistingGenericConfigItems();
        if (existingGenericConfigItems != null && existingGenericConfigItems.size() > 0) {
            for (ExistingGenericConfigItem existingGenericConfigItem : existingGenericConfigItems) {
                resultconfigupdates.append("B:").append(existingGenericConfigItem.getBrandModel()).
                        append(" V:").append(existingGenericConfigItem.getVersion()).append("\n");
            }
        } else {
            resultconfigupdates.append("no config updates\n");
        }

        // Log sections give only counts per log type, and there is no placeholder when the DAO
        // returns null.
        List<LogEvent> transactionLogEvents=LogDAO.getInstance().retrieveLogEvents(LogEvent.LogType.TRANSACTION.name());
        if(transactionLogEvents!=null){
            resultlogentries.append("T:").append(transactionLogEvents.size()).append("\n");
        }

        List<LogEvent> diagnoseLogEvents=LogDAO.getInstance().retrieveLogEvents(LogEvent.LogType.DIAGNOSE.name());
        if(diagnoseLogEvents!=null){
            resultlogentries.append("D:").append(diagnoseLogEvents.size()).append("\n");
        }

        // Sections are joined in fixed order, with two newlines between them.
        return new StringBuffer(resultreversed).append("\n\n").append(resulttransactions).
                append("\n\n").append(resultbatches).append("\n\n").append(resultupdates).
                append("\n\n").append(resultconfigupdates).
                append("\n\n").append(resultlogentries).toString();
    }

    @Override
    public boolean needsToSyncDevice() {
        // While connected the answer is always true. While disconnected it is true only when the
        // default device has a stored update item with sync data; with no default device it is
        // false.
        boolean needsSync = true;
        if (!isConnected()) {
            try {
                DeviceInfo deviceInfo = getDefaultDeviceInfo();
                TerminalUpdateItem terminalUpdateItem = SyncActionDAO.getInstance()
                        .retrieveTerminalUpdateItem(deviceInfo.getDeviceId());
                if(terminalUpdateItem == null || terminalUpdateItem.getSyncToTerminalData() == null) {
                    needsSync = false;
                }
            } catch (NoDefaultDeviceException ignored) {
                needsSync = false;
            }
        }
        return needsSync;
    }

    @Override
    public String getVersion() {
        // Fixed library version string; getLogs puts it in its header line.
        return "1.9p22";
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public void checkConfigUpdateAvailable() {
        // The config check is scheduled 15000 ms, that is 15 seconds, from now.
        long nextUpdateTimeMillis = System.currentTimeMillis() + 15000L;

        Intent intent = new Intent(context, TerminalConfigUpdateIntentService.class);
        intent.putExtra("checkConfigUpdateAvailable", true);
        intent.putExtra("currentTerminalId", new DevicePreferences(context).getTerminalId());

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and refreshes its
        // extras, so a repeated call replaces the earlier alarm instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdateTimeMillis, pendingIntent);
        }
    }

    @Override
    public boolean isDiscovering() {
        return BtConnection.isDiscovering();
    }

    @Override
    public void setServerMode(ServerMode mode) {
        // The cache is set first, so the new mode takes effect even if saving fails.
        servermode = mode;
        SharedPreferences prefs = context.getSharedPreferences("wizard", 0);
        if (prefs != null) {
            prefs.edit().putString("servermode", mode.name()).commit();
        }
    }

    @Override
    public boolean isCancelTransactionRequested() {
        return cancelTx.get();
    }

    @Override
    public String getLogs(LogEvent.LogType logType) {
        // A null type returns null rather than a header-only text.
        if(logType==null){
            return null;
        }
        // Header line with library version, device model, OS release and build display, followed
        // by one line per log event.
        StringBuffer dataBuffer=new StringBuffer(String.format("Android lib version:%s, device [model:%s, version:%s, build:%s]",getVersion(),android.os.Build.MODEL,android.os.Build.VERSION.RELEASE,android.os.Build.DISPLAY)).append("\n");
        List<LogEvent> logEvents=LogDAO.getInstance().retrieveLogEvents(logType.name());
        if(logEvents != null && logEvents.size() > 0 ) {
            // Timestamps use month-day and millisecond time without a year, formatted in the
            // default locale.
            DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
            for(LogEvent logEvent : logEvents) {
                dataBuffer.append(dateFormat.format(new Date(logEvent.getTimeStamp()))).append("  ").append(logEvent.getTag()).append("  ").append(logEvent.getData()).append("\n");
            }
        }
        return dataBuffer.toString();
    }

    @Override
    public void syncLogs() {
        // Both sync tasks are started one after the other; nothing here waits for either one to
        // finish.
        Util.executeTask(new LogSyncTask(context));
        Util.executeTask(new DiagnoseSyncTask(context));
    }

    @Override
    public String getMerchantAccountCode(){
        // The merchant account code is read from the URL user name stored in preferences.
        return new Preferences(context).getUrlUsername();
    }

    /**
     * Receives "terminalConnectionStatus" broadcasts once registerTerminalConnectionListener has
     * run. eagerRetryCounter lives in this receiver object, so its value carries over between
     * broadcasts.
     */
    private final BroadcastReceiver deviceConnectedMessageReceiver = new BroadcastReceiver() {
        private int eagerRetryCounter = 0;
        @Override
        public final void onReceive(Context context, final Intent intent) {
            // Work runs in doInBackground, so listener callbacks are called on a background
            // thread, not the main thread; the final intent is captured for that task.
            Util.executeTask(new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Intents with another action, or with no status extra, are dropped without
                    // callbacks.
                    if(intent==null || !"terminalConnectionStatus".equalsIgnoreCase(intent.getAction())) {
                        return null;
                    }
                    TerminalConnectionStatus status = (TerminalConnectionStatus) intent.getSerializableExtra("terminalConnectionStatus");
                    if(status ==null) {
                        return null;
                    }
                    DeviceInfo deviceInfo = null;
                    // A broadcast carrying the eager retry counter only updates the stored counter
                    // and fires no callbacks.
                    if(intent.hasExtra("terminalConnectionEagerRetryCounter")) {
                        eagerRetryCounter = intent.getIntExtra("terminalConnectionEagerRetryCounter", 0);
                        return null;
                    }
                    String message = intent.getStringExtra("terminalConnectionMessage");
                    // The reported attempt count is retryCounter + eagerRetryCounter*5; for
                    // example, eager counter 2 and retry counter 3 give 13.
                    int retryCounter = intent.getIntExtra("terminalConnectionRetryCounter", 0);
                    try {
                        deviceInfo = getDefaultDeviceInfo();
                        if(deviceInfo != null) {
                            switch (status) {
                                case CONNECTED:
                                    // A successful connect resets the eager counter, so later
                                    // attempt counts start again from the plain retry counter.
                                    eagerRetryCounter=0;
                                    deviceInfo.setConnected(true);
                                    if (terminalConnectionListener != null) {
                                        terminalConnectionListener.onConnected(deviceInfo);
                                    }
                                    break;
                                case DISCONNECTED:
                                    // On disconnect the listener is told first and the flag is
                                    // cleared afterwards; on connect the flag is set before the
                                    // listener is called.
                                    if (terminalConnectionListener != null) {
                                        terminalConnectionListener.onDisconnected(deviceInfo);
                                    }
                                    deviceInfo.setConnected(false);
                                    break;
                                case CONNECTING:
                                    if (terminalConnectionListener != null) {
                                        terminalConnectionListener.onConnecting(deviceInfo,
                                                retryCounter+eagerRetryCounter*5);
                                    }
                                    deviceInfo.setConnected(false);
                                    break;
                                case CONNECTING_FAILED:
                                    if (terminalConnectionListener != null) {
                                        terminalConnectionListener.onConnectingFailed(deviceInfo, message);
                                    }
                                    deviceInfo.setConnected(false);
                                    break;
                                default:
                                    deviceInfo.setConnected(false);
                                    break;
                            }
                        }
                    } catch (NoDefaultDeviceException ignored) {}
                    // Fires for every valid status, even without a default device, in which case
                    // deviceInfo is null and the per-status callback above was skipped.
                    if(terminalConnectionListener != null) {
                        terminalConnectionListener.onStatusChanged(status, deviceInfo, message);
                    }
                    return null;
                }
            });
        }
    };

}
