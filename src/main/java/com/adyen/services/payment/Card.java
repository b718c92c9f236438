/*
 * Plain holder of keyed card fields with getters and setters only; nothing here checks format,
 * length or expiry.
 */
package com.adyen.services.payment;

/**
 * Card details as entered for a keyed (MOTO) payment.
 */
public class Card {

    /**
     * The number is a string, so leading zeros and any spacing are kept as given.
     */
    private String number;

    private String holderName;

    private String cvc;

    /**
     * Month and year are strings, so a leading zero, as in 03, is kept as given.
     */
    private String expiryMonth;

    private String expiryYear;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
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
