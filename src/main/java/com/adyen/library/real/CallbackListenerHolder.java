/*
 * Groups the app's seven callback listeners in public fields, so one object can be shared by the
 * code that sets them and the code that reads them.
 */
package com.adyen.library.real;

import com.adyen.library.callbacks.AdditionalDataListener;
import com.adyen.library.callbacks.DynamicCurrencyConversionListener;
import com.adyen.library.callbacks.GratuityListener;
import com.adyen.library.callbacks.PinDigitEnteredListener;
import com.adyen.library.callbacks.PrintReceiptListener;
import com.adyen.library.callbacks.ReferralListener;
import com.adyen.library.callbacks.SignatureListener;

/**
 * The app's callback listeners, set through the library and read by the transaction. Each may be
 * null.
 */
public class CallbackListenerHolder {
    /**
     * The fields are plain and unsynchronised, so a listener set on one thread may not be seen at
     * once by a transaction running on another.
     */
    public SignatureListener signatureListener;
    public PrintReceiptListener printReceiptListener;
    public AdditionalDataListener additionalDataListener;
    public DynamicCurrencyConversionListener dynamicCurrencyConversionListener;
    public GratuityListener gratuityListener;
    public PinDigitEnteredListener pinDigitEnteredListener;
    public ReferralListener referralListener;
}
