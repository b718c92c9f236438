/*
 * Carries the listener's answer back to the library: the key/value map is stored and returned as
 * given, with no copying or checks.
 */
package com.adyen.library.callbacks;

import java.util.Map;

public class AdditionalDataResponse extends GenericCallbackResponse {

    private Map<String, String> additionalData;

    public Map<String, String> getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(Map<String, String> additionalData) {
        this.additionalData = additionalData;
    }

    @Override
    public String toString() {
        return "AdditionalDataResponse [additionalData=" + additionalData + "]";
    }
}
