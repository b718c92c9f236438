package com.talnetec.payment.api;

/**
 * Service completed status used when opening transaction details
 * @see TalnetecApi#openTransactionDetails(android.app.Activity, String, boolean)
 */
public enum OpenTransactionDetailsCompletedStatus {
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
     * The request has been successfully processed
     */
    SUCCESS,
    /**
     * The desired transaction could not be found
     */
    NOT_FOUND,
    /**
     * The request was cancelled
     */
    CANCELLED,
    /**
     * Unknown error
     */
    ERROR,
    /**
     * The user cancelled the login process
     */
    LOGIN_CANCELLED,
    /**
     * The transaction has already been refunded
     */
    ALREADY_REFUNDED,
    /**
     * Other API call in progress. Retry later.
     */
    ANOTHER_API_CALL_IN_PROGRESS

}
