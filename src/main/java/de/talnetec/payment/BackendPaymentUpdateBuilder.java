/*
 * Collects optional card-payment details through chained setters and flattens them into a
 * string-to-string parameter map for a backend update request. A builder targets either a payment
 * id or a transaction id, never both, because the constructor is private and each static factory
 * sets only one of them. toParamMap reads every field in one pass and leaves out each key whose
 * value is null, so only what the caller set is sent. Some values are derived: dates become a YYMM
 * string, the method key combines CVM and entry mode, and the pay code joins a type code and a
 * state code.
 */
package de.talnetec.payment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class BackendPaymentUpdateBuilder {
    /**
     * These are the request parameter keys the backend reads; the constant names do not always
     * match the key text, for example PAN is sent as "account" and POS_ENTRY_MODE as "icc".
     */
    private static final String PAYMENT_ID = "payment_stub";
    private static final String TRANSACTION_ID = "transaction_stub";
    private static final String METHOD = "method";
    private static final String AID = "aid";
    private static final String AUTH_CODE = "auth_code";
    private static final String PAN = "account";
    private static final String PAN_SEQUENCE_NUMBER = "pan_seq";
    private static final String EXPIRY = "expiry";
    private static final String CARD_SCHEME = "card_scheme";
    private static final String ISSUE_DATE = "issue_date";
    private static final String PAYMENT_CODE = "pay_code";
    private static final String POS_ENTRY_MODE = "icc";
    private static final String PSP_PAYMENT_ID = "psp_payment_id";
    private static final String ISSUER_IDENTIFICATION_NUMBER = "iin";
    private static final String REJECTED = "rejected";
    private static final String SIGNATURE_TIMEOUT_EXPIRED = "timeout";

    /**
     * Exactly one of these two is non-null, depending on which factory created the builder.
     */
    private final String transactionId;
    private final String paymentId;

    /**
     * All of the following start as null and stay out of the parameter map until a setter assigns
     * them.
     */
    private String aid;
    private String authCode;
    private String visiblePan;
    private String panSequence;
    private String cardBrand;
    private Cvm cvm;
    private PosEntryMode posEntryMode;
    private String pspReference;
    private Integer expiryMonth;
    private Integer expiryYear;
    private String iin;
    private Integer issueMonth;
    private Integer issueYear;
    private BackendPaymentTypeCode paymentTypeCode;
    private BackendPaymentStateCode paymentStateCode;
    private Boolean rejected;
    private Boolean signatureTimeoutExpired;

    public static BackendPaymentUpdateBuilder forPaymentId(String paymentId) {
        return new BackendPaymentUpdateBuilder(null, paymentId);
    }

    public static BackendPaymentUpdateBuilder forTransactionId(String transactionId) {
        return new BackendPaymentUpdateBuilder(transactionId, null);
    }

    private BackendPaymentUpdateBuilder(String transactionId, String paymentId) {
        this.transactionId = transactionId;
        this.paymentId = paymentId;
    }

    /**
     * Each setter overwrites any earlier value, accepts null to clear it again, and returns this
     * for chaining.
     */
    public BackendPaymentUpdateBuilder setAid(String aid) {
        this.aid = aid;
        return this;
    }

    public BackendPaymentUpdateBuilder setAuthCode(String authCode) {
        this.authCode = authCode;
        return this;
    }

    public BackendPaymentUpdateBuilder setVisiblePan(String visiblePan) {
        this.visiblePan = visiblePan;
        return this;
    }

    public BackendPaymentUpdateBuilder setPanSequence(String panSequence) {
        this.panSequence = panSequence;
        return this;
    }

    public BackendPaymentUpdateBuilder setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
        return this;
    }

    public BackendPaymentUpdateBuilder setCvm(Cvm cvm) {
        this.cvm = cvm;
        return this;
    }

    /**
     * Expiry is only sent when both month and year are set; see convertToCardDate.
     */
    public BackendPaymentUpdateBuilder setExpiryMonth(Integer expiryMonth) {
        this.expiryMonth = expiryMonth;
        return this;
    }

    public BackendPaymentUpdateBuilder setExpiryYear(Integer expiryYear) {
        this.expiryYear = expiryYear;
        return this;
    }

    public BackendPaymentUpdateBuilder setIin(String iin) {
        this.iin = iin;
        return this;
    }

    public BackendPaymentUpdateBuilder setPosEntryMode(PosEntryMode posEntryMode) {
        this.posEntryMode = posEntryMode;
        return this;
    }

    public BackendPaymentUpdateBuilder setPspReference(String pspReference) {
        this.pspReference = pspReference;
        return this;
    }

    public BackendPaymentUpdateBuilder setIssueMonth(Integer issueMonth) {
        this.issueMonth = issueMonth;
        return this;
    }

    public BackendPaymentUpdateBuilder setIssueYear(Integer issueYear) {
        this.issueYear = issueYear;
        return this;
    }

    /**
     * The pay code is only sent when both the type code and the state code are set.
     */
    public BackendPaymentUpdateBuilder setPaymentTypeCode(BackendPaymentTypeCode paymentTypeCode) {
        this.paymentTypeCode = paymentTypeCode;
        return this;
    }

    public BackendPaymentUpdateBuilder setPaymentStateCode(BackendPaymentStateCode paymentStateCode) {
        this.paymentStateCode = paymentStateCode;
        return this;
    }

    public BackendPaymentUpdateBuilder setRejected(Boolean rejected) {
        this.rejected = rejected;
        return this;
    }

    public BackendPaymentUpdateBuilder setSignatureTimeoutExpired(Boolean signatureTimeoutExpired) {
        this.signatureTimeoutExpired = signatureTimeoutExpired;
        return this;
    }

    /**
     * Builds a new map on every call, so later setter calls do not change a map already returned;
     * the returned view throws UnsupportedOperationException if a caller tries to modify it.
     */
    public Map<String, String> toParamMap() {
        Map<String, String> params = new HashMap<>();

        putIfNotNull(params, PAYMENT_ID, paymentId);
        putIfNotNull(params, TRANSACTION_ID, transactionId);
        putIfNotNull(params, AID, aid);
        putIfNotNull(params, AUTH_CODE, authCode);
        putIfNotNull(params, PAN, visiblePan);
        putIfNotNull(params, PAN_SEQUENCE_NUMBER, panSequence);
        putIfNotNull(params, CARD_SCHEME, cardBrand);
        // Both cvm and posEntryMode feed the method key, and posEntryMode is sent a second time on
        // its own under the "icc" key.
        putIfNotNull(params, METHOD, resolvePaymentMethodParam(cvm, posEntryMode));
        putIfNotNull(params, EXPIRY, convertToCardDate(expiryMonth, expiryYear));
        putIfNotNull(params, ISSUER_IDENTIFICATION_NUMBER, iin);
        // An unhandled PosEntryMode constant makes resolvePosEntryMode throw, so the whole
        // toParamMap call fails rather than omitting this key.
        putIfNotNull(params, POS_ENTRY_MODE, resolvePosEntryMode(posEntryMode));
        putIfNotNull(params, PSP_PAYMENT_ID, pspReference);
        putIfNotNull(params, ISSUE_DATE, convertToCardDate(issueMonth, issueYear));
        putIfNotNull(params, PAYMENT_CODE, resolvePayCode(paymentTypeCode, paymentStateCode));
        // A Boolean is sent as "1" for true and "0" for false, and a null Boolean omits the key.
        putIfNotNull(params, REJECTED, rejected != null ? rejected ? "1" : "0" : null);
        putIfNotNull(params, SIGNATURE_TIMEOUT_EXPIRED, signatureTimeoutExpired != null ? signatureTimeoutExpired ? "1" : "0" : null);

        return Collections.unmodifiableMap(params);
    }

    private void putIfNotNull(Map<String, String> map, String key, String value) {
        if (key != null && value != null) {
            map.put(key, value);
        }
    }

    /**
     * Produces two-digit year followed by two-digit month, both zero-padded. Example: month 3 with
     * year 2027 gives "2703"; month 3 with year 7 keeps "7", pads it to "07" and gives "0703".
     * Returns null unless both parts are set.
     */
    private String convertToCardDate(Integer month, Integer year) {
        String cardDate = null;

        if (month != null && year != null) {
            String originalYear = String.valueOf(year);
            int yearLength = originalYear.length();

            // Keeps only the last two digits, so a year of 2027 and a year of 27 give the same
            // result.
            if (yearLength >= 2) {
                originalYear = originalYear.substring(yearLength - 2);
            }

            cardDate = String.format(Locale.US, "%02d%02d", Integer.parseInt(originalYear), month);
        }

        return cardDate;
    }

    /**
     * Joins the two string values with a dot between them; returns null if either code is missing.
     */
    private String resolvePayCode(BackendPaymentTypeCode paymentType, BackendPaymentStateCode paymentState) {
        String paymentCode = null;

        if (paymentType != null && paymentState != null) {
            String cardTypeString = paymentType.getStringValue();
            String stateCodeString = paymentState.getStringValue();

            paymentCode = cardTypeString + "." + stateCodeString;
        }

        return paymentCode;
    }

    /**
     * Null input gives null. The default branch throws whatever throwIfUnknown returns, so any new
     * PosEntryMode constant needs its own case here. BackendUpdateTransaction parses these strings
     * back into enums.
     */
    private String resolvePosEntryMode(PosEntryMode entryMode) {
        String entryModeString = null;

        if (entryMode != null) {
            switch (entryMode) {
                case ICC:
                    entryModeString = "ICC";
                    break;
                case MAGNETIC_READER:
                    entryModeString = "SWIPE";
                    break;
                case MANUAL:
                    entryModeString = "KEYED";
                    break;
                default:
                    throw entryMode.throwIfUnknown();
            }
        }

        return entryModeString;
    }

    /**
     * MANUAL entry gives "manual" whatever the CVM. Otherwise SIGNATURE gives "chipsign" with ICC,
     * "swipe" with MAGNETIC_READER, and null with any other entry mode. PIN and PIN_AND_SIGNATURE
     * give "chippin" for every entry mode. Example: PIN with MAGNETIC_READER gives "chippin". A
     * null CVM with a non-manual entry mode gives null, and the method key is then omitted.
     */
    private String resolvePaymentMethodParam(Cvm cvm, PosEntryMode entryMode) {
        String paymentMethodParam = null;

        if (cvm != null || entryMode != null) {
            if (entryMode == PosEntryMode.MANUAL) {
                paymentMethodParam = "manual";
            } else if (cvm == Cvm.SIGNATURE) {
                if (entryMode == PosEntryMode.ICC) {
                    paymentMethodParam = "chipsign";
                } else if (entryMode == PosEntryMode.MAGNETIC_READER) {
                    paymentMethodParam = "swipe";
                }
            } else if (cvm == Cvm.PIN || cvm == Cvm.PIN_AND_SIGNATURE) {
                paymentMethodParam = "chippin";
            }
        }

        return paymentMethodParam;
    }

}
