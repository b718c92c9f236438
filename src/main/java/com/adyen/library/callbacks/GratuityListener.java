/*
 * Receives the gratuity amount entered; it returns nothing, so it cannot change that amount.
 */
package com.adyen.library.callbacks;

import com.adyen.services.common.Amount;

public interface GratuityListener {

    void onGratuityEntered(Amount gratuity);
}
