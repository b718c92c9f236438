/*
 * Holds the event names used when logging and static helpers that turn domain objects into the
 * string maps stored as Event data. Every helper returns a fresh mutable HashMap, so callers can
 * add entries, as dataFrom(AdyenTerminalData, String) does with dataForTerminal. Data keys are
 * private constants, so the payload key names are set only here. Values are stored as given, nulls
 * included, except in dataFromAdyenAppRegisterError, which leaves out null fields.
 */
package de.talnetec.payment;

import java.util.HashMap;
import java.util.Map;

/*package*/ final class Events {

    /**
     * These strings become Event.eventName, which Gson writes under the "event" key of the
     * uploaded JSON.
     */
    public static final String EVENT_DEVICE_PREPARATION_FAILED =  "DevicePreparationFailed";
    public static final String EVENT_ADYEN_BOARD_DEVICE_FAILED = "AdyenBoardDeviceFailed";
    public static final String EVENT_ADYEN_REGISTER_APP = "AdyenRegisterApp";
    public static final String EVENT_ADYEN_REGISTER_APP_SUCCESS = "AdyenRegisterAppSuccess";
    public static final String EVENT_ADYEN_REGISTER_APP_FAILED = "AdyenRegisterAppFailed";
    public static final String EVENT_ADYEN_BOARD_DEVICE_SUCCESS = "AdyenBoardDeviceSuccess";
    public static final String EVENT_ADYEN_BOARD_DEVICE = "AdyenBoardDevice";
    public static final String EVENT_PAYMENT_INITIATED = "PaymentInitiated";
    public static final String EVENT_ADYEN_TRANSACTION_STARTED = "AdyenTransactionStarted";
    public static final String EVENT_ADYEN_SIGNATURE_REQUESTED = "AdyenSignatureRequested";
    public static final String EVENT_ADYEN_TRANSACTION_APPROVED = "AdyenTransactionApproved";
    public static final String EVENT_ADYEN_TRANSACTION_FAILED = "AdyenTransactionFailed";
    public static final String EVENT_PAYMENT_COMPLETED = "PaymentCompleted";
    public static final String EVENT_REFUND_INITIATED = "RefundInitiated";
    public static final String EVENT_REFUND_SUCCESS = "RefundSuccess";
    public static final String EVENT_REFUND_FAILED = "RefundFailed";

    /**
     * Keys inside the Event data map. They are private, so entries with these keys are made only
     * through the helpers below.
     */
    private static final String EVENT_DATA_TERMINAL_ID = "terminalId";
    private static final String EVENT_DATA_ADYEN_TERMINAL_API = "adyenTerminalVersion";
    private static final String EVENT_DATA_ADYEN_TERMINAL_OS = "adyenTerminalOsVersion";
    private static final String EVENT_DATA_FAILURE_MESSAGE = "failureMessage";
    private static final String EVENT_DATA_ADYEN_FAILURE_CODE = "adyenFailureCode";
    private static final String EVENT_DATA_EXTERNAL_TRXN_ID = "externalTransactionId";
    private static final String EVENT_DATA_ADYEN_LIB_VERSION = "adyenLibVersion";
    private static final String EVENT_DATA_STATE = "state";
    private static final String EVENT_DATA_ADYEN_FAILURE_MESSAGE = "adyenFailureMessage";

    private static final String EVENT_DATA_ADYEN_STATUS = "adyenStatus";
    private static final String EVENT_DATA_ADYEN_MERCHANT_CODE = "adyenMerchantCode";
    private static final String EVENT_DATA_ADYEN_USER_NAME = "adyenUserName";

    /**
     * Stores the device's name under terminalId, not its id. The terminal helpers below do the
     * same.
     */
    public static Map<String, String> dataFrom (Device device){
        Map<String, String> data = new HashMap<>();
        data.put( EVENT_DATA_TERMINAL_ID, device.getName( ) );
        return data;
    }

    /**
     * Logged by DevicePreparationTask before registration starts, with the paired device name and
     * the library version.
     */
    public static Map<String, String> dataForBoardingStart (String deviceName, String adyenLibVersion) {
        Map<String, String> data = new HashMap<>();
        data.put( EVENT_DATA_TERMINAL_ID, deviceName);
        data.put( EVENT_DATA_ADYEN_LIB_VERSION, adyenLibVersion);
        return data;
    }

    /**
     * error is the text already formatted by the caller, for example "Status <status> :<message>"
     * from registerDeviceWithAdyen.
     */
    public static Map<String, String> dataForFailedBoarding (String deviceName, String error) {
        Map<String, String> data = new HashMap<>();
        data.put( EVENT_DATA_TERMINAL_ID, deviceName);
        data.put( EVENT_DATA_ADYEN_FAILURE_MESSAGE, error);
        return data;
    }

    /**
     * Used when setting the default terminal fails. adyenStatus may be null, and HashMap stores it
     * as a null value.
     */
    public static Map<String, String> dataForFailedPreparation (String deviceName, String adyenStatus, String error) {
        Map<String, String> data = new HashMap<>();
        data.put( EVENT_DATA_TERMINAL_ID, deviceName);
        data.put( EVENT_DATA_FAILURE_MESSAGE, error);
        data.put( EVENT_DATA_ADYEN_STATUS, adyenStatus);
        return data;
    }

    /**
     * Uses the terminal's friendly name as terminalId, next to the terminal and OS versions as the
     * terminal data reports them.
     */
    public static Map<String, String> dataForTerminal(AdyenTerminalData terminalData) {
        Map<String, String> data = new HashMap<>();
        data.put( EVENT_DATA_TERMINAL_ID, terminalData.getFriendlyName());
        data.put( EVENT_DATA_ADYEN_TERMINAL_API, terminalData.getTerminalVersion());
        data.put( EVENT_DATA_ADYEN_TERMINAL_OS, terminalData.getTerminalOsVersion());

        return data;
    }

    /**
     * Extends the map from dataForTerminal, which is fresh per call, with the library version.
     */
    public static Map<String, String> dataFrom(AdyenTerminalData terminalData, String adyenLibVersion) {
        Map<String,String > data = dataForTerminal( terminalData );
        data.put( EVENT_DATA_ADYEN_LIB_VERSION, adyenLibVersion);
        return data;
    }

    /**
     * The status code goes through String.valueOf, so a code of 7 is stored as the string "7".
     */
    public static Map<String,String> dataFromFailedTransaction(AdyenTransaction transaction){
        Map<String, String> data = new HashMap<>();
        data.put( EVENT_DATA_ADYEN_STATUS, transaction.getAdyenStatusName( ) );
        data.put( EVENT_DATA_ADYEN_FAILURE_CODE, String.valueOf( transaction.getAdyenStatusCode() ) );
        data.put( EVENT_DATA_ADYEN_FAILURE_MESSAGE, transaction.getAdyenStatusMessage( ));
        return data;

    }

    /**
     * A null state is stored as the placeholder "<state unknown>" instead of null.
     */
    public static Map<String,String> dataFrom(PaymentResult result) {
        PaymentState state = result.getState( );
        Map<String,String> data = new HashMap<>();
        data.put(
                EVENT_DATA_STATE,
                state !=null ? state.name() : "<state unknown>"
        );
        return data;
    }

    /**
     * Stores simple class name and message under the state key. An IllegalStateException with
     * message "x" gives "IllegalStateException: x", and a null message becomes "...: null" through
     * string concatenation.
     */
    public static Map<String,String> dataFromPaymentError(Throwable throwable){
        Map<String,String> data = new HashMap<>();
        data.put(
                EVENT_DATA_STATE,
                throwable.getClass( ).getSimpleName()+": "+throwable.getMessage()
        );
        return data;
    }

    /**
     * The status segment appears only when it is non-null. A Terminal error with status "S" and
     * message "m" gives "Terminal: S : m", and without a status it gives "Terminal: m".
     */
    public static Map<String,String> dataFromPaymentAdyenError(AdyenError adyenError){
        Map<String,String> data = new HashMap<>();
        String formattedMessage = adyenError.getClass( ).getSimpleName()+": ";
        if (adyenError.getAdyenStatus( )!=null){
            formattedMessage+=adyenError.getAdyenStatus()+" : ";
        }
        formattedMessage+=adyenError.getAdyenErrorMessage();
        data.put(
                EVENT_DATA_STATE,
                formattedMessage
        );
        return data;
    }

    public static Map<String,String> dataFromAdyenCredentials(AdyenCredentials credentials){
        Map<String,String> data = new HashMap<>();
        data.put( EVENT_DATA_ADYEN_MERCHANT_CODE, credentials.getMerchantCode( ) );
        data.put( EVENT_DATA_ADYEN_USER_NAME, credentials.getUserName( ) );
        return data;
    }

    /**
     * Same two credential entries as dataFromAdyenCredentials, plus the library version.
     */
    public static Map<String,String> dataFromAdyenCredentialsAndLib(AdyenCredentials credentials, String adyenLibVersion){
        Map<String,String> data = new HashMap<>();
        data.put( EVENT_DATA_ADYEN_MERCHANT_CODE, credentials.getMerchantCode( ) );
        data.put( EVENT_DATA_ADYEN_USER_NAME, credentials.getUserName( ) );
        data.put( EVENT_DATA_ADYEN_LIB_VERSION, adyenLibVersion );
        return data;
    }

    public static Map<String,String> dataFromExternalId(String externalTransactionId){
        Map<String,String> data = new HashMap<>();
        data.put( EVENT_DATA_EXTERNAL_TRXN_ID, externalTransactionId );
        return data;
    }

    /**
     * credentials may be null, which leaves out both credential keys. A null message or status is
     * left out rather than stored as null.
     */
    public static Map<String,String> dataFromAdyenAppRegisterError(AdyenError error, AdyenCredentials credentials){
        Map<String,String> data = new HashMap<>();
        if (credentials != null) {
            data.put( EVENT_DATA_ADYEN_MERCHANT_CODE, credentials.getMerchantCode( ) );
            data.put( EVENT_DATA_ADYEN_USER_NAME, credentials.getUserName( ) );
        }
        if (error.getAdyenErrorMessage() != null){
            data.put( EVENT_DATA_ADYEN_FAILURE_MESSAGE, error.getAdyenErrorMessage( ));
        }
        if (error.getAdyenStatus() != null){
            data.put( EVENT_DATA_ADYEN_STATUS, error.getAdyenStatus( ));
        }
        return data;
    }

    /**
     * Private constructor, so the class is never instantiated and is used only through its static
     * members.
     */
    private Events() {
    }
}
