package com.talnetec.payment.api;

/**
 * Service completed status used when opening the sales history
 * @see com.talnetec.payment.api.TalnetecApi#openSalesHistory(android.app.Activity)
 */
public enum SalesHistoryCompletedStatus {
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
     * The user cancelled the login process
     */
    LOGIN_CANCELLED,
    /**
     * The user closed the sales history
     */
    HISTORY_CLOSED,

}
