/*
 * Receives the conversion offer, and separately learns whether the conversion was accepted or
 * rejected.
 */
package com.adyen.library.callbacks;

public interface DynamicCurrencyConversionListener {

    void onDynamiCurrencyConversionRequested(DynamiCurrencyConversionRequest request);

    void onDccAccepted();

    void onDccRejected();
}
