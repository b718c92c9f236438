/*
 * Gson target for a backend transaction update that turns the raw JSON strings into a
 * SalePaymentData for the first payment in the list. getSalePayment checks the transaction-level
 * fields, derives a payment state from both the transaction state and the payment state, and reads
 * amount, currency and date through getters that throw when a value is missing. Card details are
 * optional: extractCardData builds a CardData only when at least one card field is present, and it
 * parses the entry-mode and method strings back into enums.
 */
package de.talnetec.payment;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;

class BackendUpdateTransaction {

    @SerializedName("updated_date_utc")
    private Date updatedAt;

    @SerializedName("external_id")
    private String externalId;

    @SerializedName("state")
    private String transactionState;

    @SerializedName("payments")
    private List<PaymentEntity> payments = new ArrayList<>();

    /**
     * Throws instead of returning null, so a caller always receives a non-null date.
     */
    public Date getUpdateDate() {
        if (updatedAt == null) {
            throw new IllegalStateException("No transaction update date is provided");
        }

        return updatedAt;
    }

    /**
     * An empty payments list is reported before a missing externalId. Further exceptions can come
     * from the payment getters for amount, currency and update date while the SalePaymentData
     * arguments are being evaluated.
     */
    public SalePaymentData getSalePayment() {
        if (payments.isEmpty()) {
            throw new IllegalStateException("Can not extract sale payment from the backend response. Payments list is empty");
        }

        if (externalId == null) {
            throw new NullPointerException("'externalId' string is null in the backend transaction entity");
        }

        PaymentEntity paymentEntity = payments.get(0);

        return new SalePaymentData(
                paymentEntity.getId(),
                externalId,
                getSalePaymentState(this.transactionState, paymentEntity.getState()),
                paymentEntity.getAmount(),
                paymentEntity.getCurrency(),
                paymentEntity.getAuthCode(),
                paymentEntity.getUpdatedAt(),
                paymentEntity.getSignatureImageUrl(),
                paymentEntity.extractCardData()
        );
    }

    /**
     * A "canceled" transaction overrides the payment state. Otherwise only a payment state of
     * "paid" counts as APPROVED, and anything else, including null, is DECLINED. Example:
     * transaction "canceled" with payment "paid" gives CANCELED.
     */
    private PaymentState getSalePaymentState(String transactionState, String paymentState) {
        PaymentState state;

        if ("canceled".equals(transactionState)) {
            state = PaymentState.CANCELED;
        } else {
            state = "paid".equals(paymentState) ? PaymentState.APPROVED : PaymentState.DECLINED;
        }

        return state;
    }

    /**
     * The JSON keys here match the ones BackendPaymentUpdateBuilder sends, such as "account",
     * "pan_seq", "icc" and "method".
     */
    private static class PaymentEntity {
        @SerializedName("payment_stub")
        private String id;

        @SerializedName("state")
        private String state;

        /**
         * The amount arrives as a string and becomes a BigDecimal in getAmount, so the decimal
         * value is not rounded through a floating-point type.
         */
        @SerializedName("amount")
        private String amountString;

        @SerializedName("currency")
        private String currency;

        @SerializedName("auth_code")
        private String authCode;

        @SerializedName("payer_signature_image_url")
        private String signatureImageUrl;

        @SerializedName("updated_date_utc")
        private Date updatedAt;

        @SerializedName("psp_payment_id")
        private String pspPaymentId;

        // The following fields represent the optional card data

        @SerializedName("account")
        private String accountNumber;

        @SerializedName("pan_seq")
        private String panSeq;

        @SerializedName("icc")
        private String entryMode;

        @SerializedName("card_scheme")
        private String brand;

        @SerializedName("method")
        private String paymentMethod;

        @SerializedName("aid")
        private String aid;

        @SerializedName("iin")
        private String issuerIdentificationNumber;

        @SerializedName("rejected")
        private String rejected;

        @SerializedName("longitude")
        private String longitude;

        @SerializedName("latitude")
        private String latitude;

        @SerializedName("terminal_id")
        private String terminalId;

        public String getId() {
            return id;
        }

        public String getState() {
            return state;
        }

        /**
         * The BigDecimal constructor throws NumberFormatException for a non-decimal string;
         * "12.50" parses, but "12,50" does not.
         */
        public BigDecimal getAmount() {
            if (amountString == null) {
                throw new NullPointerException("'amount' string is null in the backend transaction entity");
            }

            return new BigDecimal(amountString);
        }

        /**
         * Currency.getInstance needs an ISO 4217 code such as "EUR" and throws
         * IllegalArgumentException for any other string.
         */
        public Currency getCurrency() {
            if (currency == null) {
                throw new NullPointerException("'currency' string is null in the backend transaction entity");
            }

            return Currency.getInstance(currency);
        }

        public Date getUpdatedAt() {
            if (updatedAt == null) {
                throw new NullPointerException("null update date is returned from server");
            }

            return updatedAt;
        }

        public String getAuthCode() {
            return authCode;
        }

        public String getSignatureImageUrl() {
            return signatureImageUrl;
        }

        /**
         * Returns null when none of the seven card fields is present. Otherwise the account number
         * goes through Utils.leaveDigitsOnly, and unrecognized entry-mode or method strings become
         * null enums rather than causing a failure.
         */
        public CardData extractCardData() {
            CardData cardData;

            if (accountNumber != null || panSeq != null || entryMode != null || brand != null ||
                    paymentMethod != null || aid != null || issuerIdentificationNumber != null) {
                cardData = new CardData(
                        Utils.leaveDigitsOnly(accountNumber),
                        panSeq,
                        parseEntryMode(entryMode),
                        brand,
                        parseCvmFromMethod(paymentMethod),
                        aid,
                        issuerIdentificationNumber
                );
            } else {
                cardData = null;
            }

            return cardData;
        }

        /**
         * Matching ignores case and accepts both "SWIPE" and "SWIPED"; null or unknown input gives
         * null.
         */
        private PosEntryMode parseEntryMode(String entryMode) {
            PosEntryMode posEntryMode = null;

            if ("ICC".equalsIgnoreCase(entryMode)) {
                posEntryMode = PosEntryMode.ICC;
            } else if ("SWIPE".equalsIgnoreCase(entryMode) || "SWIPED".equalsIgnoreCase(entryMode)) {
                posEntryMode = PosEntryMode.MAGNETIC_READER;
            } else if ("KEYED".equalsIgnoreCase(entryMode)) {
                posEntryMode = PosEntryMode.MANUAL;
            }

            return posEntryMode;
        }

        /**
         * Matching is case-sensitive. "chipsign" and "swipe" both give SIGNATURE, and "chippin"
         * gives PIN, so PIN_AND_SIGNATURE sent through the builder comes back as PIN; "manual" and
         * unknown strings give null.
         */
        private Cvm parseCvmFromMethod(String method) {
            Cvm cvm = null;

            if ("chippin".equals(method)) {
                cvm = Cvm.PIN;
            } else if ("chipsign".equals(method)) {
                cvm = Cvm.SIGNATURE;
            } else if ("swipe".equals(method)) {
                cvm = Cvm.SIGNATURE;
            }

            return cvm;
        }

    }

}
