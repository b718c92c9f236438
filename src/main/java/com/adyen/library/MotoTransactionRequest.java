/*
 * Carries the fields of one mail or telephone order payment between the app and the library; each
 * field is set and read on its own, and nothing here ties the fields together or fills in
 * defaults.
 */
package com.adyen.library;

/**
 * Plain holder for one MOTO (mail/telephone order) payment: amount, reference data and the card
 * keyed by the merchant. No setter checks its argument.
 */
public class MotoTransactionRequest {
    /**
     * Amount as a bare long with no currency of its own, so it only has meaning together with
     * currencyCode; it reads 0 if never set.
     */
    private long value;
    private String currencyCode;
    private String description;
    /**
     * Shopper and contract fields read back null when never set, not an empty string.
     */
    private String shopperEmail;
    private String shopperReference;
    private String recurringContract;
    /**
     * Card number, CVC and expiry stay strings, so leading zeros such as a month of "04" are kept
     * and nothing here parses or checks them.
     */
    private String cardNumber;
    private String cardHolderName;
    private String cvc;
    private String expiryMonth;
    private String expiryYear;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShopperEmail() {
        return shopperEmail;
    }

    public void setShopperEmail(String shopperEmail) {
        this.shopperEmail = shopperEmail;
    }

    public String getShopperReference() {
        return shopperReference;
    }

    public void setShopperReference(String shopperReference) {
        this.shopperReference = shopperReference;
    }

    public String getRecurringContract() {
        return recurringContract;
    }

    public void setRecurringContract(String recurringContract) {
        this.recurringContract = recurringContract;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCvc() {
        return cvc;
    }

    public void setCvc(String cvc) {
        this.cvc = cvc;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public void setExpiryMonth(String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
    }
}
