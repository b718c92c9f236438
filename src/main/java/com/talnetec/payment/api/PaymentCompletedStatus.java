package com.talnetec.payment.api;

/**
 * Service completed status used when starting a payment
 * @see TalnetecApi#initiatePayment(android.app.Activity, String, TransactionRequest)
 */
public enum PaymentCompletedStatus {
    /**
     * A wrong API key was used
     */
    API_KEY_NOT_FOUND,
    /**
     * The API key you used has been disabled
     */
    API_KEY_DISABLED,
    /**
     * The API key could not be verified
     */
    API_KEY_VERIFICATION_ERROR,
    /**
     * The payment amount is less than the minimum required amount
     */
    AMOUNT_TOO_LOW,
    /**
     * You are trying to charge an invalid currency
     */
    INVALID_CURRENCY,
    /**
     * The payment was cancelled
     */
    CANCELLED,
    /**
     * The transaction was completed successfully
     */
    SUCCESS,
    /**
     * Unknown error
     */
    ERROR,
    /**
     * The session timed out. Please restart the transaction
     */
    SESSION_TIMEOUT,
    /**
     * The user cancelled the login process
     */
    LOGIN_CANCELLED,
    /**
     * A payment with the given orderId already exists
     */
    PAYMENT_ALREADY_EXISTS,
    /**
     * The payment service reported an error
     */
    API_SERVICE_ERROR,
    /**
     * The payment service could not be reached
     */
    API_SERVICE_FAILED,
    /**
     * The card could not be authorized
     */
    CARD_AUTHORIZATION_ERROR,
    /**
     * The country code does not match
     */
    WRONG_COUNTRY_CODE,
    /**
     * Other API call in progress. Retry later.
     */
    ANOTHER_API_CALL_IN_PROGRESS
}
