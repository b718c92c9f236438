package com.adyen.services.posregister;

/**
 * Sent in the options list of IdentifyPaymentDeviceRequest, marked as added in SOAP version 8.
 */
public enum PaymentDeviceOption {
    /**
     * Installs an update on the payment device when one is available.
     */
    InstallUpdateWhenAvailable,

    /**
     * Triggers a request to sync with the backend and a possible initiation of an
     * update.
     */
    SynchroniseNow
}
