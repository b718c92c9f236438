/*
 * Holds the details of one payment transaction as plain mutable fields, filled by one of two
 * static factories. The TransactionData factory copies most fields and adds the terminal id read
 * from DevicePreferences. When the source has no status or processing state, it fills in INITIAL
 * and InProgress. The Payment factory copies only terminal id, description, tender reference,
 * amount, status, processing state, tid and type, leaving the rest null or zero. Many fields line
 * up with columns of the payment table that DbHelper creates.
 */
package com.adyen.adyenpos.DAO;

import android.content.Context;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.library.Payment;
import com.adyen.library.ProcessingState;
import com.adyen.library.util.Util;
import com.adyen.services.common.Amount;
import com.adyen.services.posregister.TenderStates;

import java.util.Date;

/**
 * Class used for internal management of the transaction "initiated" state. Built from a TransactionData or a Payment object.
 *
 */
public class InitiatedTransaction {
    private static final String tag = "adyen-lib-" + InitiatedTransaction.class.getSimpleName();
    private String terminalId;
    private String merchantReference;
    private String shopperReference;
    private String tenderReference;
    private String requestReference;
    private String transactionType;
    private String shopperEmail;
    private Amount amount;
    private Amount adjustedAmount;
    private Amount gratuityAmount;
    private Amount authorisedAmount;
    private String cardNumber;
    private String cardExpiryMonth;
    private String cardExpiryYear;
    private String cardholderName;

    /**
     * AID and applicationPreferredName change only through their setters; neither factory fills
     * them.
     */
    private String AID;
    private String applicationPreferredName;
    /**
     * Derived from the AID in the TransactionData factory; left null by the Payment factory.
     */
    private CardScheme cardScheme;
    private String cardType;

    /**
     * The TransactionData factory fills these three fields from the transaction reference number,
     * the result code's name and the auth code.
     */
    private String pspReference;
    private String pspStatus;
    private String pspAuthCode;

    private Date dateSubmitted;
    private Date dateStarted;
    /**
     * Boxed, so a missing position can stay null.
     */
    private Long latitude;
    private Long longitude;

    /**
     * The setters store the caller's array itself, not a copy, so later changes to that array show
     * through here.
     */
    private byte[] swipeKSN;
    private byte[] swipeTrack1Encrypted;
    private byte[] swipeTrack2Encrypted;

    /**
     * Read and written through getStatus/setStatus. It holds a TenderStates constant name when
     * built from TransactionData, or the payment's status string.
     */
    private String state;
    /**
     * Primitive, so it reads 0 when never set, as after the Payment factory. Being an int, it
     * holds whole percentages only.
     */
    private int taxPercentage;

    /**
     * Holds "code:message" when built from TransactionData.
     */
    private String errors;
    private String refusalReason;

    private byte[] signatureData;
    private String tid;
    /**
     * Holds a ProcessingState constant name, or the payment's own string.
     */
    private String processingState;

    /**
     * Copies a TransactionData into a new object. getTransactionType() must be non-null, because
     * name() is called on it directly. Final state, processing state and result code are
     * null-checked; every other value is copied as it is, null included.
     */
    public static InitiatedTransaction getInitiatedTransaction(TransactionData transactionData, Context context) {
        InitiatedTransaction initiatedTransaction = new InitiatedTransaction();
        // The terminal id comes from the device preferences, not from the transaction data.
        initiatedTransaction.setTerminalId(new DevicePreferences(context).getTerminalId());
        initiatedTransaction.setMerchantReference(transactionData.getMerchantReference());
        initiatedTransaction.setShopperReference(transactionData.getShopperReference());

        initiatedTransaction.setTenderReference(transactionData.getTenderReference());

        initiatedTransaction.setRequestReference(transactionData.getRequestReference());

        initiatedTransaction.setTransactionType(transactionData.getTransactionType().name());
        // The transaction reference number from TransactionData is stored as the PSP reference.
        initiatedTransaction.setPspReference(transactionData.getTransactionReferenceNumber());
        initiatedTransaction.setTid(transactionData.getTid());
        initiatedTransaction.setAmount(transactionData.getAmount());
        initiatedTransaction.setGratuityAmount(transactionData.getGratuityAmount());
        initiatedTransaction.setAdjustedAmount(transactionData.getAdjustedAmount());
        initiatedTransaction.setAuthorisedAmount(transactionData.getAuthorisedAmount());
        // cardNumber receives whatever getCardSummary returns.
        initiatedTransaction.setCardNumber(transactionData.getCardSummary());
        initiatedTransaction.setCardholderName(transactionData.getCardHolderName());
        initiatedTransaction.setCardExpiryMonth(transactionData.getExpiryMonth());
        initiatedTransaction.setCardExpiryYear(transactionData.getExpiryYear());

        // The AID itself is not kept here; only the scheme that Util.convertAidToCardScheme
        // derives from it is stored.
        initiatedTransaction.setCardScheme(Util.convertAidToCardScheme(transactionData.getAID()));
        initiatedTransaction.setCardType(transactionData.getCardType());

        // A final state, when present, becomes the status string; otherwise TenderStates.INITIAL
        // is used, so this factory never leaves status null.
        if (transactionData.getFinalState() != null) {
            initiatedTransaction.setStatus(transactionData.getFinalState().name());
        } else {
            initiatedTransaction.setStatus(TenderStates.INITIAL.name());
        }

        // Same pattern for processing state, with ProcessingState.InProgress as the default.
        if(transactionData.getProcessingState() != null) {
            initiatedTransaction.setProcessingState(transactionData.getProcessingState().name());
        }else {
            initiatedTransaction.setProcessingState(ProcessingState.InProgress.name());
        }

        // Without a result code, pspStatus stays null instead of taking a default.
        if (transactionData.getResultCode() != null)
            initiatedTransaction.setPspStatus(transactionData.getResultCode().name());

        initiatedTransaction.setPspAuthCode(transactionData.getAuthCode());

        initiatedTransaction.setDateStarted(transactionData.getDateStarted());
        initiatedTransaction.setDateSubmitted(transactionData.getDateSubmitted());

        initiatedTransaction.setLongitude(transactionData.getLongitude());
        initiatedTransaction.setLatitude(transactionData.getLatitude());

        initiatedTransaction.setSwipeKSN(transactionData.getSwipeKSN());
        initiatedTransaction.setSwipeTrack1Encrypted(transactionData.getSwipeTrack1());
        initiatedTransaction.setSwipeTrack2Encrypted(transactionData.getSwipeTrack2());
        initiatedTransaction.setTaxPercentage(transactionData.getTaxPercentage());

        // Code and message are joined by string concatenation. A code of 5 with message "x" gives
        // "5:x", and a transaction with neither gives "null:null" rather than null.
        initiatedTransaction.setErrors(transactionData.getErrorCode() + ":" + transactionData.getErrorMessage());
        initiatedTransaction.setSignatureData(transactionData.getSignatureData());

        return initiatedTransaction;
    }

    /**
     * Builds a reduced object from a Payment, with the payment's description becoming the merchant
     * reference. Status, processing state and type are copied without defaults, so each is null
     * whenever the payment's value is. Card data, dates and amounts other than the main one stay
     * null, and taxPercentage stays 0.
     */
    public static InitiatedTransaction getInitiatedTransaction(Payment payment) {
        InitiatedTransaction initiatedTransaction = new InitiatedTransaction();
        initiatedTransaction.setTerminalId(payment.getTerminalId());
        initiatedTransaction.setMerchantReference(payment.getDescription());

        initiatedTransaction.setTenderReference(payment.getTenderReference());

        initiatedTransaction.setAmount(payment.getAmount());

        initiatedTransaction.setStatus(payment.getStatus());
        initiatedTransaction.setProcessingState(payment.getProcessingState());
        initiatedTransaction.setTid(payment.getTid());

        initiatedTransaction.setTransactionType(payment.getTransactionType());

        return initiatedTransaction;
    }

    public String getTerminalId() {
        return terminalId;
    }
    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getMerchantReference() {
        return merchantReference;
    }

    public void setMerchantReference(String merchantReference) {
        this.merchantReference = merchantReference;
    }

    public String getShopperReference() {
        return shopperReference;
    }

    public void setShopperReference(String shopperReference) {
        this.shopperReference = shopperReference;
    }

    public String getTenderReference() {
        return tenderReference;
    }

    public void setTenderReference(String tenderReference) {
        this.tenderReference = tenderReference;
    }

    public String getRequestReference() {
        return requestReference;
    }

    public void setRequestReference(String requestReference) {
        this.requestReference = requestReference;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getShopperEmail() {
        return shopperEmail;
    }

    public void setShopperEmail(String shopperEmail) {
        this.shopperEmail = shopperEmail;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public Amount getAdjustedAmount() {
        return adjustedAmount;
    }

    public void setAdjustedAmount(Amount adjustedAmount) {
        this.adjustedAmount = adjustedAmount;
    }

    public Amount getGratuityAmount() {
        return gratuityAmount;
    }

    public void setGratuityAmount(Amount gratuityAmount) {
        this.gratuityAmount = gratuityAmount;
    }

    public Amount getAuthorisedAmount() {
        return authorisedAmount;
    }

    public void setAuthorisedAmount(Amount authorisedAmount) {
        this.authorisedAmount = authorisedAmount;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public String getCardExpiryMonth() {
        return cardExpiryMonth;
    }

    public void setCardExpiryMonth(String cardExpiryMonth) {
        this.cardExpiryMonth = cardExpiryMonth;
    }

    public String getCardExpiryYear() {
        return cardExpiryYear;
    }

    public void setCardExpiryYear(String cardExpiryYear) {
        this.cardExpiryYear = cardExpiryYear;
    }

    public String getAID() {
        return AID;
    }

    public void setAID(String aID) {
        AID = aID;
    }

    public String getApplicationPreferredName() {
        return applicationPreferredName;
    }

    public void setApplicationPreferredName(String applicationPreferredName) {
        this.applicationPreferredName = applicationPreferredName;
    }

    public CardScheme getCardScheme() {
        return cardScheme;
    }

    public void setCardScheme(CardScheme cardScheme) {
        this.cardScheme = cardScheme;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * Returns the stored array itself, so callers share it with this object.
     */
    public byte[] getSignatureData() {
        return signatureData;
    }

    public void setSignatureData(byte[] signatureData) {
        this.signatureData = signatureData;
    }

    public String getPspReference() {
        return pspReference;
    }

    public void setPspReference(String pspReference) {
        this.pspReference = pspReference;
    }

    public String getPspStatus() {
        return pspStatus;
    }

    public void setPspStatus(String pspStatus) {
        this.pspStatus = pspStatus;
    }

    public String getPspAuthCode() {
        return pspAuthCode;
    }

    public void setPspAuthCode(String pspAuthCode) {
        this.pspAuthCode = pspAuthCode;
    }

    public Date getDateSubmitted() {
        return dateSubmitted;
    }

    public void setDateSubmitted(Date dateSubmitted) {
        this.dateSubmitted = dateSubmitted;
    }

    public Date getDateStarted() {
        return dateStarted;
    }

    public void setDateStarted(Date dateStarted) {
        this.dateStarted = dateStarted;
    }

    public Long getLongitude() {
        return longitude;
    }

    public void setLongitude(Long langitude) {
        this.longitude = langitude;
    }

    public Long getLatitude() {
        return latitude;
    }

    public void setLatitude(Long latitude) {
        this.latitude = latitude;
    }

    public byte[] getSwipeKSN() {
        return swipeKSN;
    }

    public void setSwipeKSN(byte[] swipeKSN) {
        this.swipeKSN = swipeKSN;
    }

    public byte[] getSwipeTrack1Encrypted() {
        return swipeTrack1Encrypted;
    }

    public void setSwipeTrack1Encrypted(byte[] swipeTrack1Encrypted) {
        this.swipeTrack1Encrypted = swipeTrack1Encrypted;
    }

    public byte[] getSwipeTrack2Encrypted() {
        return swipeTrack2Encrypted;
    }

    public void setSwipeTrack2Encrypted(byte[] swipeTrack2Encrypted) {
        this.swipeTrack2Encrypted = swipeTrack2Encrypted;
    }

    /**
     * Reads the state field; status and state are the same value.
     */
    public String getStatus() {
        return state;
    }

    public void setStatus(String status) {
        this.state = status;
    }

    public int getTaxPercentage() {
        return taxPercentage;
    }

    public void setTaxPercentage(int taxPercentage) {
        this.taxPercentage = taxPercentage;
    }

    public String getErrors() {
        return errors;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }

    public String getRefusalReason() {
        return refusalReason;
    }

    public void setRefusalReason(String refusalReason) {
        this.refusalReason = refusalReason;
    }

    public String getProcessingState() {
        return processingState;
    }

    public void setProcessingState(String processingState) {
        this.processingState = processingState;
    }

    /**
     * Card networks an AID can map to, grouped by network. ERROR is the first constant, so its
     * ordinal is 0. Adding a constant anywhere except the end shifts the ordinals of every
     * constant after it.
     */
    public static enum CardScheme {
        ERROR,
        //Visa
        VISA_VISA,
        VISA_Electron,
        VISA_V_PAY,
        VISA_PLUS,
        VISA_Dankort,
        //MasterCard
        MasterCard_Debit,
        MasterCard_Maestro,
        MasterCard_MaestroUK,
        MasterCard_Cirrus,
        MasterCard_MasterCard,
        //American Express
        AmericanExpress,
        //ru pay
        RuPay,
        interac,
        Link,
        JCB,
        CoGeBan,
        Banrisul,
        //ZKA
        ZKA,
        CB,
        //Diners
        DinersClub,
        Dankort,
        Discover,
        Laser,
        BCMC,
        Solo;
    }

}
