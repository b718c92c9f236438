/*
 * AdditionalDataListener.onAdditionalDataRequested receives this request with the terminal's data
 * and the tender amount, and answers with an AdditionalDataResponse.
 */
package com.adyen.library.callbacks;

import com.adyen.services.common.Amount;

import java.util.Map;

/**
 * The additional data the terminal reported, and the amount of the tender.
 */
public class AdditionalDataRequest extends GenericCallbackRequest {

    /**
     * The map is stored by reference, so the listener sees, and can change, the same map the
     * setter was given.
     */
    private Map<String, String> additionalData;
    private Amount amount;

    public Map<String, String> getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(Map<String, String> additionalData) {
        this.additionalData = additionalData;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    @Override
    public String toString() {
        return "AdditionalDataRequest [amount=" + amount + ", additionalData=" + additionalData + "]";
    }
}
