/*
 * Amount and currency are fixed at construction; description, image and email are optional and
 * stay null until set. An instance is passed on as one value object with no validation of its own.
 */
package com.talnetec.payment.api;

import android.graphics.Bitmap;

import java.util.Currency;

/**
 * A payment request handed to the payment application; built with {@link TransactionRequestBuilder}.
 */
public class TransactionRequest {

    /**
     * Stored as given; this class checks neither its sign nor its range.
     */
    private final int amount;

    /**
     * A java.util.Currency, so only currency codes known to the runtime can be expressed.
     */
    private final Currency currency;

    private String description;

    /**
     * The Android Bitmap is held by reference, not copied.
     */
    private Bitmap image;

    private String email;

    public TransactionRequest(int amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public int getAmount() {
        return amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
