package com.adyen.services.posregister;

/**
 * A request addressed to one payment device of one merchant account.
 */
public interface MerchantTerminalInfo {

    String getMerchantAccount();

    String getTerminalId();
}
