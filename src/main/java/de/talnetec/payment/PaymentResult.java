/*
 * Holds the outcome of a finished payment: id, state, amount, currency, update time, signature
 * image URL, optional card details and a receipt generator. All fields are final and are set once.
 * Code in this package fills it through the nested Builder. Builder.build() groups the
 * card-related values into an AdditionalData object only when at least one of them was set. So
 * getAdditionalData() returns null for results that carry no card details.
 */
package de.talnetec.payment;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Date;

/**
 * Holds information about the payment process.
 */
public class PaymentResult {

    private final String id;
    private final PaymentState state;
    private final BigDecimal amount;
    private final Currency currency;
    private final Date updatedAt;
    private final String signatureImageUrl;
    private final AdditionalData additionalData;
    private final ReceiptGenerator receiptGenerator;

    /**
     * Package-private and without checks, so any null passed by the Builder or other package code
     * is stored and returned as is.
     */
    PaymentResult(String id, PaymentState state, BigDecimal amount, Currency currency, Date updatedAt,
                  String signatureImageUrl, AdditionalData additionalData, ReceiptGenerator receiptGenerator) {
        this.id = id;
        this.state = state;
        this.amount = amount;
        this.currency = currency;
        this.updatedAt = updatedAt;
        this.signatureImageUrl = signatureImageUrl;
        this.additionalData = additionalData;
        this.receiptGenerator = receiptGenerator;
    }

    /**
     * Returns a payment ID.
     *
     * @return ID of the payment.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns a payment state - approved/canceled/declined.
     *
     * @return State of the payment
     */
    public PaymentState getState() {
        return state;
    }

    /**
     * Returns an amount of money of the payment has been taken from card.
     *
     * @return Amount of the payment
     */
    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Returns a {@linkplain java.util.Currency} of the amount
     *
     * @return currency of amount
     */
    public Currency getCurrency() {
        return currency;
    }

    /**
     * Returns null when the Builder had none of the card fields set; callers must check for null
     * before reading card details.
     */
    public AdditionalData getAdditionalData() {
        return additionalData;
    }

    /**
     * Returns the updatedAt value given to the Builder.
     */
    public Date getDate() {
        return updatedAt;
    }

    public String getSignatureImageUrl() {
        return signatureImageUrl;
    }

    public ReceiptGenerator getReceiptGenerator() {
        return receiptGenerator;
    }

    /**
     * Takes the required values in its constructor and the optional card details through setters,
     * then assembles the PaymentResult in build(). Most setters return the builder, so calls can
     * be chained.
     */
    static final class Builder {
        private final Date updatedAt;
        private final ReceiptGenerator receiptGenerator;

        private String id;
        private PaymentState state;

        private BigDecimal amount;
        private Currency currency;
        /**
         * The card fields below are never read by PaymentResult directly; build() copies them into
         * AdditionalData.
         */
        private String panVisiblePart;
        private String panSequence;
        /**
         * Stays 0 unless setPanMaximumLength is called.
         */
        private int panMaximumLength;
        private PosEntryMode posEntryMode;
        private String cardBrandId;
        private String cardBrandName;
        private Cvm cvm;
        private String aid;
        private String authCode;
        private String signatureImageUrl;

        Builder(String id, PaymentState state, BigDecimal amount, Currency currency, Date updatedAt, ReceiptGenerator receiptGenerator) {
            this.id = id;
            this.state = state;
            this.amount = amount;
            this.currency = currency;
            this.updatedAt = updatedAt;
            this.receiptGenerator = receiptGenerator;
        }

        public Builder setPanVisiblePart(String panVisiblePart) {
            this.panVisiblePart = panVisiblePart;
            return this;
        }

        /**
         * Returns void, unlike the other setters, so it cannot be part of a chain and must be
         * called as a separate statement.
         */
        public void setPanMaximumLength(int panMaximumLength) {
            this.panMaximumLength = panMaximumLength;
        }

        public Builder setPanSequence(String panSequence) {
            this.panSequence = panSequence;
            return this;
        }

        public Builder setPosEntryMode(PosEntryMode posEntryMode) {
            this.posEntryMode = posEntryMode;
            return this;
        }

        public Builder setCardBrandId(String brandId) {
            this.cardBrandId = brandId;
            return this;
        }

        public Builder setCardBrandName(String brandName) {
            this.cardBrandName = brandName;
            return this;
        }

        public Builder setCvm(Cvm cvm) {
            this.cvm = cvm;
            return this;
        }

        public Builder setAid(String aid) {
            this.aid = aid;
            return this;
        }

        public Builder setAuthCode(String authCode) {
            this.authCode = authCode;
            return this;
        }

        /**
         * The signature URL goes straight into PaymentResult, not into AdditionalData, so setting
         * it alone does not create AdditionalData.
         */
        public Builder setSignatureImageUrl(String signatureImageUrl) {
            this.signatureImageUrl = signatureImageUrl;
            return this;
        }

        /**
         * The condition checks only the eight reference fields; panMaximumLength and
         * signatureImageUrl are not part of it. Example: a builder with only
         * setPanMaximumLength(16) called produces a result whose additionalData is null, and the
         * 16 is dropped. A builder with only setAid called gets an AdditionalData whose other
         * strings are null and whose panMaximumLength is whatever was set, or 0.
         */
        public PaymentResult build() {
            AdditionalData additionalData;
            if (panVisiblePart != null || panSequence != null || posEntryMode != null || cardBrandId != null
                    || cardBrandName != null || cvm != null || aid != null || authCode != null) {

                additionalData = new AdditionalData(panVisiblePart, panSequence, panMaximumLength, posEntryMode,
                        cardBrandId, cardBrandName, cvm, aid, authCode);
            } else {
                additionalData = null;
            }
            return new PaymentResult(id, state, amount, currency, updatedAt, signatureImageUrl, additionalData, receiptGenerator);
        }
    }

    /**
     * Its constructor is private, so instances come only from Builder.build(). Any field other
     * than the one that triggered creation may be null.
     */
    public static class AdditionalData {
        private final String panVisiblePart;
        private final String panSequence;
        private final int panMaximumLength;
        private final PosEntryMode posEntryMode;
        private final String cardBrandId;
        private final String cardBrandName;
        private final Cvm cvm;
        private final String aid;
        private final String authCode;

        private AdditionalData(String panVisiblePart, String panSequence, int panMaximumLength, PosEntryMode posEntryMode,
                               String cardBrandId, String cardBrandName, Cvm cvm, String aid, String authCode) {
            this.panVisiblePart = panVisiblePart;
            this.panSequence = panSequence;
            this.panMaximumLength = panMaximumLength;
            this.posEntryMode = posEntryMode;
            this.cardBrandId = cardBrandId;
            this.cardBrandName = cardBrandName;
            this.cvm = cvm;
            this.aid = aid;
            this.authCode = authCode;
        }

        /**
         * Returns the visible part of the PAN as given to setPanVisiblePart, not a full card
         * number.
         */
        public String getPan() {
            return panVisiblePart;
        }

        /**
         * Returns 0 when the builder never received a value.
         */
        public int getPanMaximumLength() {
            return panMaximumLength;
        }

        public String getPanSequence() {
            return panSequence;
        }

        public PosEntryMode getPosEntryMode() {
            return posEntryMode;
        }

        public String getCardBrandId() {
            return cardBrandId;
        }

        public String getCardBrandName() {
            return cardBrandName;
        }

        public Cvm getCvm() {
            return cvm;
        }

        public String getAid() {
            return aid;
        }

        public String getAuthCode() {
            return authCode;
        }
    }
}
