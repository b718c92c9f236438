/*
 * Collects the fields of a TransactionRequest and checks amount and currency up front, so every
 * request it creates has a positive amount and a currency. TalnetecApi uses it to rebuild the
 * original request from the bundle returned by the payment application.
 */
package com.talnetec.payment.api;

import android.graphics.Bitmap;

import java.util.Currency;

public class TransactionRequestBuilder {

    private int amount;

    private Currency currency;

    private String description;

    private Bitmap bitmap;

    private String email;

    /**
     * An amount of zero or less, or a null currency, throws IllegalArgumentException. Description,
     * image and email stay null unless set.
     */
    public TransactionRequestBuilder(int amount, Currency currency) {
        if (amount <= 0) {
            throw new IllegalArgumentException("amount must be > 0");
        }

        if(currency == null) {
            throw new IllegalArgumentException("currency must be set");
        }

        this.amount = amount;
        this.currency = currency;
    }

    public TransactionRequestBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public TransactionRequestBuilder setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public TransactionRequestBuilder setEmail(String email) {
        this.email = email;
        return this;
    }

    /**
     * Each call creates a new TransactionRequest from the current fields, so one builder can
     * produce several requests.
     */
    public TransactionRequest createTransactionRequest() {
        TransactionRequest transactionRequest = new TransactionRequest(amount, currency);
        transactionRequest.setDescription(description);
        transactionRequest.setImage(bitmap);
        transactionRequest.setEmail(email);

        return transactionRequest;
    }
}
