/*
 * Bean for an authorise request, read by JAXB, where only merchantAccount is marked required. The
 * other fields, including the nested Recurring and Amount, may stay null.
 */
package com.adyen.services.payment;

import com.adyen.services.common.Amount;

import javax.xml.bind.annotation.XmlElement;

/**
 * Fields of the authorise request.
 */
public class PaymentRequest {

    @XmlElement(required = true)
    private String merchantAccount;

    private String reference;

    /**
     * The shopper fields are plain strings; nothing checks the e-mail format.
     */
    private String shopperEmail;

    private String shopperReference;

    private Recurring recurring;

    private Amount amount;

    public String getMerchantAccount() {
        return merchantAccount;
    }

    public void setMerchantAccount(String merchantAccount) {
        this.merchantAccount = merchantAccount;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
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

    public Recurring getRecurring() {
        return recurring;
    }

    public void setRecurring(Recurring recurring) {
        this.recurring = recurring;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    /**
     * Joins all six fields as name=value pairs using the nested toString methods. An unset
     * recurring and an amount of 1250 EUR end the text in ",recurring=null,amount=EUR 1250"; a
     * null amount prints amount=null.
     */
    @Override
    public String toString() {
        return "merchantAccount=" + merchantAccount + ",reference=" + reference + ",shopperEmail=" + shopperEmail
                + ",shopperReference=" + shopperReference + ",recurring=" + recurring + ",amount=" + amount;
    }
}
