/*
 * Registration request carrying an app id and a merchant account, both marked as required XML
 * elements, and exposed through the merchant-account and register-request interfaces.
 */
package com.adyen.services.posregistration;

import com.adyen.services.interfaces.MerchantAccountRequestInterface;

import javax.xml.bind.annotation.XmlElement;

public class RegisterAppRequest implements MerchantAccountRequestInterface, RegisterRequest {

    @XmlElement(required = true)
    private String appId;

    @XmlElement(required = true)
    private String merchantAccount;

    public String getMerchantAccount() {
        return merchantAccount;
    }

    public void setMerchantAccount(String merchantAccount) {
        this.merchantAccount = merchantAccount;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String toString() {
        // Uses the runtime class's simple name, so an instance of a subclass prints its own name.
        return this.getClass().getSimpleName() + "[appId=" + appId + ", merchantAccount="
                + merchantAccount + "]";
    }
}
