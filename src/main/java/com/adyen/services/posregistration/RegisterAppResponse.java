package com.adyen.services.posregistration;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Result of registering the app with the PSP. On success it carries the token that authenticates
 * every later call, the public key for client-side encryption of card data and the merchant's
 * currencies.
 */
public class RegisterAppResponse {

    /**
     * Sent by name. Registered and AlreadyRegistered both mean success.
     */
    public enum RegisterAppStatus {
        Registered,
        AlreadyRegistered,
        Failed
    }

    @XmlElement(required = true)
    private RegisterAppStatus registerAppStatus;

    private String token;

    private String clientSideEncryptionKey;

    private List<String> currencies;

    public RegisterAppStatus getRegisterAppStatus() {
        return registerAppStatus;
    }

    public void setRegisterAppStatus(RegisterAppStatus registerAppStatus) {
        this.registerAppStatus = registerAppStatus;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getClientSideEncryptionKey() {
        return clientSideEncryptionKey;
    }

    public void setClientSideEncryptionKey(String clientSideEncryptionKey) {
        this.clientSideEncryptionKey = clientSideEncryptionKey;
    }

    public List<String> getCurrencies() {
        return currencies;
    }

    public void setCurrencies(List<String> currencies) {
        this.currencies = currencies;
    }
}
