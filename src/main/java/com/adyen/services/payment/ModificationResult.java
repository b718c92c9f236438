package com.adyen.services.payment;

/**
 * Result of a modification. response holds the PSP acknowledgement, e.g. [refund-received].
 */
public class ModificationResult {

    private String pspReference;

    private String response;

    public String getPspReference() {
        return pspReference;
    }

    public void setPspReference(String pspReference) {
        this.pspReference = pspReference;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
