/*
 * Runtime exception that carries an optional status name and the payment library's own error
 * message next to the detail message. The static factories pick a subclass by failure area
 * (Network, Bluetooth, Terminal, Transaction), so callers can tell failures apart with instanceof.
 * Unexpected and app-registration failures use the base class itself.
 */
package de.talnetec.payment;

import com.adyen.library.AddDeviceListener;
import com.adyen.library.RegistrationCompleteListener;

class AdyenError extends RuntimeException {
    private final String adyenStatus;
    private final String adyenErrorMessage;

    /**
     * The status is null for Bluetooth, Transaction and unexpected errors; otherwise it holds an
     * enum constant's name.
     */
    public AdyenError(String detailMessage, String status, String adyenErrorMessage) {
        super(detailMessage);
        adyenStatus = status;
        this.adyenErrorMessage = adyenErrorMessage;
    }

    public String getAdyenStatus() {
        return adyenStatus;
    }

    public String getAdyenErrorMessage() {
        return adyenErrorMessage;
    }

    /**
     * Both overloads keep only the status's name() string, so the status passed in must not be
     * null.
     */
    public static AdyenError networkError(String message, RegistrationCompleteListener.CompletedStatus status, String originalAdyenMessage) {
        return new Network(message, status.name(), originalAdyenMessage);
    }

    public static AdyenError networkError(String message, AddDeviceListener.CompletedStatus status, String originalAdyenMessage) {
        return new Network(message, status.name(), originalAdyenMessage);
    }

    public static AdyenError bluetoothError(String message, String adyenErrorMessage) {
        return new Bluetooth(message, null, adyenErrorMessage);
    }

    public static AdyenError terminalError(String message, AddDeviceListener.CompletedStatus status, String originalAdyenMessage) {
        return new Terminal(message, status.name(), originalAdyenMessage);
    }

    /**
     * The throwable must be non-null here, unlike unexpectedError, which stores a null message
     * when it gets none.
     */
    public static AdyenError transactionError(String message, Throwable throwable) {
        return new Transaction(message, null, throwable.getMessage());
    }

    public static AdyenError unexpectedError(String message, Throwable throwable) {
        return new AdyenError(message, null, throwable != null ? throwable.getMessage() : null);
    }

    /**
     * Registration failures use the base class, not Network, although they take the same status
     * type as the first networkError overload.
     */
    public static AdyenError appRegistrationError(String message, RegistrationCompleteListener.CompletedStatus status, String adyenErrorMessage) {
        return new AdyenError(message, status.name(), adyenErrorMessage);
    }

    public static class Transaction extends AdyenError {
        public Transaction(String detailMessage, String status, String adyenErrorMessage) {
            super(detailMessage, status, adyenErrorMessage);
        }
    }

    public static class Terminal extends AdyenError {
        public Terminal(String detailMessage, String status, String adyenErrorMessage) {
            super(detailMessage, status, adyenErrorMessage);
        }
    }

    public static class Bluetooth extends AdyenError {
        public Bluetooth(String detailMessage, String status, String adyenErrorMessage) {
            super(detailMessage, status, adyenErrorMessage);
        }
    }

    public static class Network extends AdyenError {
        public Network(String detailMessage, String status, String adyenErrorMessage) {
            super(detailMessage, status, adyenErrorMessage);
        }
    }
}
