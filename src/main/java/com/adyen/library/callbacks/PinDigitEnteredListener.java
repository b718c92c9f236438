package com.adyen.library.callbacks;

public interface PinDigitEnteredListener {

    /**
     * Number of PIN digits entered so far.
     */
    void onPinDigitEntered(int digits);
}
