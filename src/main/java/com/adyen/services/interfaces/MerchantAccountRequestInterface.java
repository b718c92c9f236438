package com.adyen.services.interfaces;

/**
 * A request made on behalf of one merchant account.
 */
public interface MerchantAccountRequestInterface {

    String getMerchantAccount();
}
