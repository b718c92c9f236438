/*
 * Brings the amounts, currency and merchant names shown with the signature prompt to
 * SignatureListener.onSignatureRequested.
 */
package com.adyen.library.callbacks;

/**
 * What the terminal shows for the signature. The MIME type is null unless the terminal asks for
 * one, and the app then picks its own image format.
 */
public class SignatureRequest extends GenericCallbackRequest {

    /**
     * Amounts are text, so they are shown as they came and never computed here; updatedAmount is
     * kept apart from amount, and either may be null.
     */
    private String amount;
    private String updatedAmount;
    private String currency;
    /**
     * The two merchant name fields are stored apart rather than joined, and each may be null on
     * its own.
     */
    private String merchantname1;
    private String merchantname2;
    private String mimeType;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getUpdatedAmount() {
        return updatedAmount;
    }

    public void setUpdatedAmount(String updatedAmount) {
        this.updatedAmount = updatedAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getMerchantname1() {
        return merchantname1;
    }

    public void setMerchantname1(String merchantname1) {
        this.merchantname1 = merchantname1;
    }

    public String getMerchantname2() {
        return merchantname2;
    }

    public void setMerchantname2(String merchantname2) {
        this.merchantname2 = merchantname2;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * toString delegates to debug, so both give the same text listing all six fields, with null
     * fields printed as "null".
     */
    @Override
    public String toString() {
        return debug();
    }

    public String debug() {
        return "SignatureRequest [amount=" + amount + ", updatedAmount=" + updatedAmount
                + ", currency=" + currency + ", merchantname1=" + merchantname1
                + ", merchantname2=" + merchantname2 + ", mimeType=" + mimeType + "]";
    }
}
