/*
 * DynamicCurrencyConversionListener receives this conversion offer in
 * onDynamiCurrencyConversionRequested, with the original and converted amounts and the terms of
 * the offer.
 */
package com.adyen.library.callbacks;

import com.adyen.services.common.Amount;

/**
 * Currency conversion offered by the terminal.
 */
public class DynamiCurrencyConversionRequest extends GenericCallbackRequest {

    /**
     * amount and convertedAmount are separate objects; nothing here checks that convertedAmount
     * matches amount at exchangeRate.
     */
    private Amount amount;
    private Amount convertedAmount;
    /**
     * Fee, rate, source and markup are strings, so they keep the terminal's formatting and are
     * never parsed as numbers here.
     */
    private String commissionFee;
    private String exchangeRate;
    private String source;
    private String markup;

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public Amount getConvertedAmount() {
        return convertedAmount;
    }

    public void setConvertedAmount(Amount convertedAmount) {
        this.convertedAmount = convertedAmount;
    }

    public String getCommissionFee() {
        return commissionFee;
    }

    public void setCommissionFee(String commissionFee) {
        this.commissionFee = commissionFee;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getMarkup() {
        return markup;
    }

    public void setMarkup(String markup) {
        this.markup = markup;
    }

    /**
     * Lists all six fields for logging; Java string concatenation prints a null field as "null".
     */
    @Override
    public String toString() {
        return "DynamiCurrencyConversionRequest [amount=" + amount + ", convertedAmount=" + convertedAmount
                + ", commissionFee=" + commissionFee + ", exchangeRate=" + exchangeRate
                + ", source=" + source + ", markup=" + markup + "]";
    }
}
