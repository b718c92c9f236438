package com.adyen.library.callbacks;

public interface AdditionalDataListener {

    /**
     * Returning the key "adjusted.amount.value" (with "adjusted.amount.currency") adjusts the
     * amount of the tender.
     */
    AdditionalDataResponse onAdditionalDataRequested(AdditionalDataRequest additionalDataRequest);
}
