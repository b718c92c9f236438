/*
 * Declares the operations a host app uses to drive card terminals. These cover scanning for
 * Bluetooth devices, adding, choosing and connecting a default device, registering the app with
 * merchant credentials, and syncing configuration. They also cover running transactions and
 * refunds and reading state, payments, receipts and logs. The checked exceptions set the order of
 * calls: adding a device or starting a sync needs a registered app, and starting a transaction or
 * sync, or connecting with no arguments, needs a default device. Exceptions such as
 * AlreadyProcessingTransactionException and AlreadyAddingDeviceException mark operations that may
 * not overlap, and results reach the app through the listeners passed in or set here.
 */
package com.adyen.library;

import android.content.Context;

import com.adyen.adyenpos.modificationapi.RefundData;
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
import com.adyen.library.exceptions.UnknownDeviceIdException;
import com.adyen.services.posregister.Receipt;

import java.io.IOException;
import java.util.List;

public interface AdyenLibraryInterface {

    /**
     * String keys for the terminal connection message, status and retry counters. Each value is
     * the constant's name in camel case, so any code that writes or reads these keys must use
     * exactly these strings.
     */
    public static final String TERMINAL_CONNECTION_MESSAGE        = "terminalConnectionMessage";
    public static final String TERMINAL_CONNECTION_EAGER_RETRY_COUNTER         = "terminalConnectionEagerRetryCounter";
    public static final String TERMINAL_CONNECTION_STATUS         = "terminalConnectionStatus";
    public static final String TERMINAL_CONNECTION_RETRY_COUNTER  = "terminalConnectionRetryCounter";

    /**
     * Compile-time constant holding the library version string; as a static final String it is
     * inlined into any code that references it.
     */
    public static final String VERSION = "1.9p22";

    /**
     * Can be checked before scanAvailableBtDevices or stopScanBtDevices to see whether discovery
     * is in progress.
     */
    public boolean isDiscovering()  ;

	/**
	 * 扫描附近的蓝牙刷卡设备.
	 */
	public abstract void scanAvailableBtDevices(BtScanListener btScanListener);

	/**
	 * 停止扫描附近的蓝牙刷卡设备.
	 */
	public abstract void stopScanBtDevices();

	/**
	 * 添加刷卡设备
	 * @param addDeviceListener
	 * @param deviceInfo
	 * @throws DeviceAlreadyAddedException
	 * @throws AlreadyAddingDeviceException
	 * @throws AppNotRegisteredException
	 */
	public abstract void addDevice(AddDeviceListener addDeviceListener,
                                   DeviceInfo deviceInfo) throws DeviceAlreadyAddedException,
            AlreadyAddingDeviceException, AppNotRegisteredException;

	/**
	 * 取消添加刷卡设备.
	 * @throws NotAddingDeviceException
	 */
	public abstract void cancelAddDevice() throws NotAddingDeviceException;

	/**
	 * 取消交易.
	 *
	 * @throws NotProcessingTransactionException
	 */
	public abstract void cancelTransaction() throws NotProcessingTransactionException;

    /**
     * Counterpart of startLingerTimeout(long); it cancels a linger timeout started there.
     */
    public void cancelLingerTimeout();

	/**
	 * 初始化交易.
	 *
	 * @param transactionRequest 
	 * @param transactionListener
	 * @throws NoDefaultDeviceException
	 * @throws InvalidTransactionRequestException
	 * @throws AlreadyProcessingTransactionException
	 * @throws IOException
	 */
	public abstract void initiateTransaction(TransactionRequest transactionRequest,
                                             TransactionListener transactionListener)
            throws InvalidTransactionRequestException, AlreadyProcessingTransactionException,
            NoDefaultDeviceException, IOException;

	/**
	 * 初始化MOTO交易.
	 *
	 * @param motoTransactionRequest 
	 * @param transactionListener
	 * @throws InvalidTransactionRequestException 
	 * @throws IOException
	 */
	public abstract void initiateTransaction(MotoTransactionRequest motoTransactionRequest,
                                             TransactionListener transactionListener)
            throws InvalidTransactionRequestException, IOException;

	/**
	 * 发起交易退货
	 *
	 * @param refundData
	 * @param refundListener   Listener for receiving events
	 * @throws InvalidRequestException 
	 */
	public abstract void scheduleRefund(RefundData refundData, RefundCompleteListener refundListener)
            throws InvalidRequestException;

	/**
	 * 注册应用.
	 *
	 * @param merchantAccountCode 商户代码
	 * @param merchantWsUser
	 * @param merchantWsPassword
	 * @param registrationCompleteListener
	 * @throws AppAlreadyRegisteredException
	 * @throws AlreadyRegisteringAppException
	 * @throws InvalidRequestException
	 */
    public abstract void registerApp(String merchantAccountCode,
                                     String merchantWsUser, String merchantWsPassword,
                                     RegistrationCompleteListener registrationCompleteListener)
            throws AppAlreadyRegisteredException, AlreadyRegisteringAppException, InvalidRequestException;

    /**
     * Lets callers test registration first, because registerApp throws
     * AppAlreadyRegisteredException and several other methods throw AppNotRegisteredException
     * depending on this state.
     */
    public abstract boolean isAppRegistered();

	/**
	 * 取消注册应用.
	 * @throws AppNotRegisteredException 
	 */
	public abstract void unRegisterApp() throws AppNotRegisteredException;
	
	/**
	 * Stops a sync started with initiatePspSync. Unlike cancelAddDevice and cancelTransaction, it
	 * declares no exception for the case where nothing is running.
	 */
	public abstract void cancelPspSync();

	/**
	 * 同步配置到刷卡设备.
	 *
	 * @param pspSyncListener
	 * @throws NoDefaultDeviceException
	 */
    public abstract void initiatePspSync(PspSyncListener pspSyncListener)
            throws AppNotRegisteredException, IOException, NoDefaultDeviceException;

	/**
	 * @param addDeviceListener
	 * @param deviceInfo
	 * @param synchroniseNow
	 * @param installUpdateWhenAvailable
	 */
    public abstract void getTerminalIdentity(AddDeviceListener addDeviceListener,
                                             DeviceInfo deviceInfo, boolean synchroniseNow,
                                             boolean installUpdateWhenAvailable);

    /**
     * Connects to the given device rather than the default one, so unlike connectDevice() it
     * declares no NoDefaultDeviceException. The two flags let the caller skip the device sync and
     * mark the connection as part of registration.
     */
    public abstract void connectDevice(DeviceInfo deviceInfo,
                                       boolean skipDeviceSync, boolean isRegistering) throws IOException;

	/**
	 * 使用默认的刷卡设备进行连接.
	 * @throws IOException
     * @throws NoDefaultDeviceException 
	 */
    public abstract void connectDevice() throws IOException, NoDefaultDeviceException;
    
	/**
	 * 断开默认刷卡设备的连接.
	 */
    public abstract void disconnectDevice();

    /**
     * This method and disableEagerConnection toggle eager connection, and isEagerConnectionEnabled
     * reads it. disconnectDevice(boolean) declares EagerConnectionMisuseException, so a disconnect
     * can be refused depending on this mode.
     */
    public abstract void enableEagerConnection();

	 /**
	  * 断开与刷卡设备之间的连接.
	  *
	  * @throws EagerConnectionMisuseException
	  */
    public abstract void disconnectDevice(boolean cleanDefaultDevice)
            throws EagerConnectionMisuseException;

    public abstract boolean isEagerConnectionEnabled();

    public abstract void disableEagerConnection();

    /**
     * syncLogs and checkConfigUpdateAvailable both return void and take no listener, so a caller
     * cannot read their outcome from the call itself.
     */
    public abstract void syncLogs();

    public abstract void checkConfigUpdateAvailable();

    /**
     * These state queries let callers avoid the Already and Not exceptions, for example by
     * checking isTransactionRunning before initiateTransaction or cancelTransaction.
     */
    public abstract boolean isTransactionRunning();

    public abstract boolean isCancelTransactionRequested();

	public abstract boolean isPspSyncRunning();

    public abstract boolean isDeviceRegistrationRunning();

    public abstract boolean isConnected();


	public abstract String getOffline();
	
	public abstract boolean needsToSyncDevice();

	/**
	 * 设置最大交易数.
	 * @param newMax 
	 */
    public abstract void setMaxTransactions(int newMax);
	
	/**
	 * 获取AdyenLibrary的Version.
	 * @return
	 */
    public abstract String getVersion();
    
    public abstract void setServerMode(ServerMode apiMode);
 
    public abstract ServerMode getServerMode();

	/**
	 * 获取支持的币种.
	 * @return
	 */
    public abstract List<String> getCurrencies() throws AppNotRegisteredException;
    
	/**
	 * 获取默认的刷卡设备.
	 *
	 * @return
	 */
	public abstract DeviceInfo getDefaultDeviceInfo() throws NoDefaultDeviceException;

	/**
	 * Declares UnknownDeviceIdException, so a device the library does not know can be refused as
	 * the default. connectDevice() and initiateTransaction depend on the default, as their
	 * NoDefaultDeviceException shows.
	 */
	public abstract void setDefaultDeviceInfo(DeviceInfo deviceInfo) throws UnknownDeviceIdException;

	public abstract List<DeviceInfo> getDeviceList();

    /**
     * When getKnownOnly is true, this overload narrows the result to known devices.
     */
    public abstract List<DeviceInfo> getDeviceList(boolean getKnownOnly);

    /**
     * Like setDefaultDeviceInfo, it throws UnknownDeviceIdException for a device the library does
     * not know.
     */
    public abstract void removeDevice(DeviceInfo device) throws UnknownDeviceIdException;

	/**
	 * 扫描已知的蓝牙刷卡设备.
	 * @param btScanListener
	 * @throws AppNotRegisteredException
	 */
    public abstract void scanKnownBtDevices(BtScanListener btScanListener) throws AppNotRegisteredException;
                           
    /**
     * The signature does not fix the unit of timeOut; cancelLingerTimeout stops the timeout this
     * starts.
     */
    public abstract void startLingerTimeout(long timeOut);


    public abstract Context getContext();
    public abstract List<Payment> getPayments();
    public abstract Payment getPaymentByTenderReference(String tenderReference);
    public abstract String getMerchantAccountCode();
    public abstract String getAppName();
    /**
     * Receipts are looked up by a payment's tender reference, the same key
     * getPaymentByTenderReference takes, and by ReceiptType. An unsupported type raises
     * InvalidReceiptTypeException.
     */
    public abstract List<Receipt> getReceipts(String tenderReference, ReceiptType receiptType) throws InvalidReceiptTypeException;
    /**
     * Takes LogEvent.LogType, so TRANSACTION and DIAGNOSE logs are fetched separately.
     */
    public abstract String getLogs(LogEvent.LogType logType);

    /**
     * Each of these setters takes one listener per kind of event: additional data, gratuity,
     * receipt printing, PIN digits, signature, referral and currency conversion.
     */
    public abstract void setAdditionalDataListener(AdditionalDataListener additionalDataListener);

    public abstract void setGratuityListener(GratuityListener gratuityListener);

    public abstract void setPrintReceiptListener(PrintReceiptListener printReceiptListener);

    public abstract void setPinDigitEnteredListener(PinDigitEnteredListener pinDigitEnteredListener);

    public abstract void setSignatureListener(SignatureListener signatureListener);

    public abstract void setReferralListener(ReferralListener referralListener);

    public abstract void setDynamicCurrencyConversionListener(DynamicCurrencyConversionListener dccListener);

    /**
     * unregisterTerminalConnectionListener takes no argument, so it cannot pick out one listener
     * among several.
     */
    public abstract void registerTerminalConnectionListener(TerminalConnectionListener terminalConnectionListener);

    public abstract void unregisterTerminalConnectionListener();

}
