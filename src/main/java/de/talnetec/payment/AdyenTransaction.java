/*
 * Holds the outcome of one completed card payment as read-only values, created only through the
 * nested Builder. A caller gives the Builder the key-value transaction data through
 * fillFromTransactionData, plus the completion status, status details, signature image and
 * signature-timeout flag. build() then turns the raw status, the CVM hex string and the entry-mode
 * text into AdyenTransactionState, Cvm and PosEntryMode values. setAdyenStatus must be called
 * before build(), which otherwise throws IllegalStateException; every other input may be left
 * unset and then stays null.
 */
package de.talnetec.payment;

import android.graphics.Bitmap;

import com.adyen.library.TransactionListener;

import java.util.Map;

@SuppressWarnings({"ClassWithoutLogger"})
class AdyenTransaction {

    // Derived in Builder.resolveState from the completion status, with CANCELLED split by the
    // signature-timeout flag.
    private final AdyenTransactionState state;
    private final String aid;
    private final String authCode;
    private final String visiblePan;
    private final String panSequence;
    // Null when the transaction data had no CVM entry or its mode bits are not one of the values
    // resolveCvm recognises.
    private final Cvm cvm;
    // Expiry and issue months and years are null when the entry is absent or is not a decimal
    // integer.
    private final Integer expiryMonth;
    private final Integer expiryYear;
    private final String iin;
    // Null unless the entry-mode text was ICC or MSR, in any letter case.
    private final PosEntryMode posEntryMode;
    private final String pspReference;
    private final Integer issueMonth;
    private final Integer issueYear;
    private final Integer adyenStatusCode;
    private final String adyenStatusName;
    private final String adyenStatusMessage;
    private final Bitmap signatureImage;

    // Private so instances come only from Builder.build(), which has already resolved the state,
    // CVM and entry mode.
    private AdyenTransaction(final AdyenTransactionState state,
                             final String aid,
                             final String authCode,
                             final String visiblePan,
                             final String panSequence,
                             final Cvm cvm,
                             final Integer expiryMonth,
                             final Integer expiryYear,
                             final String iin,
                             final PosEntryMode posEntryMode,
                             final String pspReference,
                             final Integer issueMonth,
                             final Integer issueYear,
                             final Integer adyenStatusCode,
                             final String adyenStatusName,
                             final String adyenStatusMessage,
                             final Bitmap signatureImage) {
        this.state = state;
        this.aid = aid;
        this.authCode = authCode;
        this.visiblePan = visiblePan;
        this.panSequence = panSequence;
        this.cvm = cvm;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.iin = iin;
        this.posEntryMode = posEntryMode;
        this.pspReference = pspReference;
        this.issueMonth = issueMonth;
        this.issueYear = issueYear;
        this.adyenStatusCode = adyenStatusCode;
        this.adyenStatusName = adyenStatusName;
        this.adyenStatusMessage = adyenStatusMessage;
        this.signatureImage = signatureImage;
    }

    public AdyenTransactionState getState() {
        return state;
    }

    public Integer getAdyenStatusCode() {
        return adyenStatusCode;
    }

    public String getAid() {
        return aid;
    }

    public String getAuthCode() {
        return authCode;
    }

    // Holds the cardSummary entry after it has passed through Utils.leaveDigitsOnly, not the raw
    // string.
    public String getVisiblePan() {
        return visiblePan;
    }

    public String getPanSequence() {
        return panSequence;
    }

    public Cvm getCvm() {
        return cvm;
    }

    public Integer getExpiryMonth() {
        return expiryMonth;
    }

    public Integer getExpiryYear() {
        return expiryYear;
    }

    public String getIin() {
        return iin;
    }

    public PosEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    public String getPspReference() {
        return pspReference;
    }

    public Integer getIssueMonth() {
        return issueMonth;
    }

    public Integer getIssueYear() {
        return issueYear;
    }

    public String getAdyenStatusName() {
        return adyenStatusName;
    }

    public String getAdyenStatusMessage() {
        return adyenStatusMessage;
    }

    public Bitmap getSignatureImage() {
        return signatureImage;
    }

    // Mutable collector whose setters and fillFromTransactionData return this for chaining.
    // build() leaves the collected values in place, so one Builder can produce several
    // transactions.
    public final static class Builder {

        /**
         * Keys looked up in the transaction data map. Map.get matches them exactly, so a key in
         * another letter case yields null.
         */
        private static final String AID = "AID";
        private static final String AUTH_CODE = "authCode";
        private static final String CVM = "cardHolderVerificationMethodResults";
        private static final String EXPIRY_MONTH = "expiryMonth";
        private static final String EXPIRY_YEAR = "expiryYear";
        private static final String ISSUER_IDENTIFICATION_NUMBER = "cardBin";
        private static final String POS_ENTRY_MODE = "posEntryMode";
        private static final String PSP_REFERENCE = "pspReference";
        private static final String PAN_SEQUENCE = "cardIssueNumber";
        private static final String VISIBLE_PAN = "cardSummary";
        private static final String ISSUE_MONTH = "startMonth";
        private static final String ISSUE_YEAR = "startYear";

        private String aid;
        private String authCode;
        private String visiblePan;
        private String panSequence;
        /**
         * Raw hexadecimal CVM results string, converted only at build time.
         */
        private String cvm;
        private Integer expiryMonth;
        private Integer expiryYear;
        private String iin;
        private String posEntryMode;
        private String pspReference;
        private Integer issueMonth;
        private Integer issueYear;
        /**
         * Required for build(); left null, it makes resolveState throw.
         */
        private TransactionListener.CompletedStatus adyenTransactionStatus;
        private Integer adyenStatusCode;
        private String adyenStatusName;
        private String adyenStatusMessage;
        private Bitmap signatureImage;
        /**
         * Only consulted when the status is CANCELLED.
         */
        private boolean isSignatureTimeout;

        /**
         * Replaces all twelve card fields at once, so a key missing from the map resets its field
         * to null even if an earlier call set it. Numeric entries go through parseIntOrNull and
         * never throw here, but a null map throws NullPointerException on the first get.
         */
        public Builder fillFromTransactionData(final Map<String, String> transactionData) {
            aid = transactionData.get(AID);
            authCode = transactionData.get(AUTH_CODE);
            visiblePan = Utils.leaveDigitsOnly(transactionData.get(VISIBLE_PAN));
            panSequence = transactionData.get(PAN_SEQUENCE);
            cvm = transactionData.get(CVM);
            expiryMonth = parseIntOrNull(transactionData.get(EXPIRY_MONTH));
            expiryYear = parseIntOrNull(transactionData.get(EXPIRY_YEAR));
            iin = transactionData.get(ISSUER_IDENTIFICATION_NUMBER);
            posEntryMode = transactionData.get(POS_ENTRY_MODE);
            pspReference = transactionData.get(PSP_REFERENCE);
            issueMonth = parseIntOrNull(transactionData.get(ISSUE_MONTH));
            issueYear = parseIntOrNull(transactionData.get(ISSUE_YEAR));
            return this;
        }

        public Builder setAdyenStatus(final TransactionListener.CompletedStatus status) {
            this.adyenTransactionStatus = status;
            return this;
        }

        public Builder setAdyenStatusCode(final Integer statusCode) {
            this.adyenStatusCode = statusCode;
            return this;
        }

        public Builder setAdyenStatusName(final String statusName) {
            this.adyenStatusName = statusName;
            return this;
        }

        public Builder setAdyenStatusMessage(final String statusMessage) {
            this.adyenStatusMessage = statusMessage;
            return this;
        }

        public Builder setSignature(final Bitmap signatureImage) {
            this.signatureImage = signatureImage;
            return this;
        }

        public Builder setSignatureTimeoutExpired(final boolean isTimeout) {
            this.isSignatureTimeout = isTimeout;
            return this;
        }

        /**
         * State is resolved first, so a missing status fails before the CVM is parsed. resolveCvm
         * can still throw NumberFormatException for a CVM string that is not valid hexadecimal.
         */
        public AdyenTransaction build() {
            final AdyenTransactionState transactionState = resolveState();
            final Cvm cvm = resolveCvm(this.cvm);
            final PosEntryMode posEntryMode = resolveEntryMode(this.posEntryMode);
            return new AdyenTransaction(transactionState,
                    aid,
                    authCode,
                    visiblePan,
                    panSequence,
                    cvm,
                    expiryMonth,
                    expiryYear,
                    iin,
                    posEntryMode,
                    pspReference,
                    issueMonth,
                    issueYear,
                    adyenStatusCode,
                    adyenStatusName,
                    adyenStatusMessage,
                    signatureImage);
        }

        /**
         * Maps the four handled completion statuses one to one, except CANCELLED, which becomes
         * CANCELLED_BY_SIGN_TIMEOUT when the timeout flag is set.
         */
        private AdyenTransactionState resolveState() {
            if (adyenTransactionStatus == null) {
                throw new IllegalStateException("Can not create adyen transaction without knowing " +
                        TransactionListener.CompletedStatus.class.getSimpleName());
            }

            final AdyenTransactionState transactionState;
            switch (adyenTransactionStatus) {
                case APPROVED:
                    transactionState = AdyenTransactionState.APPROVED;
                    break;
                case DECLINED:
                    transactionState = AdyenTransactionState.DECLINED;
                    break;
                case CANCELLED:
                    transactionState = isSignatureTimeout ?
                            AdyenTransactionState.CANCELLED_BY_SIGN_TIMEOUT :
                            AdyenTransactionState.CANCELLED;
                    break;
                case ERROR:
                    transactionState = AdyenTransactionState.ERROR;
                    break;
                // Any other CompletedStatus constant fails here rather than producing a state.
                default:
                    throw new IllegalStateException("Do not know how to resolve " +
                            adyenTransactionStatus.name() );
            }
            return transactionState;
        }

        /**
         * Returns null for a null string or an unlisted mode. A string that Integer.parseInt
         * cannot read in base 16, such as an empty one or one above 7FFFFFFF, throws
         * NumberFormatException.
         */
        private Cvm resolveCvm(final String cvmString) {
            Cvm result = null;
            if (cvmString != null) {
                final int cvm = Integer.parseInt(cvmString, 16);
                final int bitmask = 0x3f;
                // Takes bits 16 to 21, the low six bits of the third byte from the right. For
                // example, "420300" is 0x420300; shifting right by 16 gives 0x42, and masking with
                // 0x3f gives 0x02, so the result is PIN. "1F0002" gives 0x1F and therefore NONE.
                final int mode = (cvm >> 16) & bitmask;

                // Modes 0x01, 0x02 and 0x04 give PIN, and 0x03 and 0x05 give PIN_AND_SIGNATURE;
                // any value without a case leaves result null.
                switch (mode) {
                    case 0x01:
                        result = Cvm.PIN;
                        break;
                    case 0x02:
                        result = Cvm.PIN;
                        break;
                    case 0x03:
                        result = Cvm.PIN_AND_SIGNATURE;
                        break;
                    case 0x04:
                        result = Cvm.PIN;
                        break;
                    case 0x05:
                        result = Cvm.PIN_AND_SIGNATURE;
                        break;
                    case 0x1e:
                        result = Cvm.SIGNATURE;
                        break;
                    case 0x1f:
                        result = Cvm.NONE;
                        break;
                }
            }
            return result;
        }

        /**
         * Compares against the literals, so a null entry mode is allowed and yields null, as does
         * any text other than ICC or MSR; "msr" gives MAGNETIC_READER.
         */
        private PosEntryMode resolveEntryMode(final String posEntryMode) {
            return "ICC".equalsIgnoreCase(posEntryMode) ?
                    PosEntryMode.ICC :
                    "MSR".equalsIgnoreCase(posEntryMode) ?
                            PosEntryMode.MAGNETIC_READER :
                            null;
        }

        /**
         * Parses decimal text, so "07" gives 7. Null or unparsable input, such as "" or "1a",
         * gives null instead of an exception.
         */
        private Integer parseIntOrNull(final String intString) {
            Integer result = null;
            if (intString != null) {
                try {
                    result = Integer.parseInt(intString);
                } catch (final NumberFormatException e) {}
            }
            return result;
        }

    }
}
