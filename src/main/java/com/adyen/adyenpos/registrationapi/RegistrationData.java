package com.adyen.adyenpos.registrationapi;

/**
 * What registerApp was given: the merchant account, the web service user and its password.
 */
public class RegistrationData {

    private String user;

    private String merchant;

    private String password;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
