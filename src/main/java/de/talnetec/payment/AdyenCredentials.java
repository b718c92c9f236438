/*
 * Holds a merchant code, user name and password unchanged after construction; the credentials
 * checker hashes all three together.
 */
package de.talnetec.payment;

class AdyenCredentials {
    private final String merchantCode;
    private final String userName;
    private final String password;

    public AdyenCredentials(String merchantCode, String userName, String password) {
        this.merchantCode = merchantCode;
        this.userName = userName;
        this.password = password;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
