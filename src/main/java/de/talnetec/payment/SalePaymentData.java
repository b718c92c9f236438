/*
 * Immutable value holder for one sale payment: the constructor sets every field once and the
 * getters hand them back unchanged. SaleReceiptGenerator reads it to lay out a receipt. It takes
 * the date line from updatedAt, the total from amount and currency, and the Ref line from
 * externalId, and it prints the whole card block only when cardData is set.
 */
package de.talnetec.payment;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Date;

/**
 * The sale payment as the backend returns it after an update or a cancel. cardData may be null.
 */
class SalePaymentData {
    private final String externalId;
    private final PaymentState state;
    private final BigDecimal amount;
    private final Currency currency;
    private final String authCode;
    /**
     * Printed, formatted in the print locale, as the first row of the sale receipt.
     */
    private final Date updatedAt;
    private final String signatureImageUrl;
    private final CardData cardData;

    SalePaymentData(String paymentStub, String externalId, PaymentState state, BigDecimal amount,
                    Currency currency, String authCode, Date updatedAt, String signatureImageUrl,
                    CardData cardData) {
        this.externalId = externalId;
        this.state = state;
        this.amount = amount;
        this.currency = currency;
        this.authCode = authCode;
        this.updatedAt = updatedAt;
        this.signatureImageUrl = signatureImageUrl;
        this.cardData = cardData;
    }

    public String getExternalId() {
        return externalId;
    }

    public PaymentState getState() {
        return state;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getAuthCode() {
        return authCode;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public String getSignatureImageUrl() {
        return signatureImageUrl;
    }

    public CardData getCardData() {
        return cardData;
    }
}
