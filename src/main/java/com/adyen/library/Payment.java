/*
 * Holds one stored payment so callers can read its terminal, references, amount, states, refunds
 * and time; the object keeps only what its setters are given and derives nothing from it.
 */
package com.adyen.library;

import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.services.common.Amount;

import java.util.Date;
import java.util.List;

/**
 * A stored payment as read from the payment table. Status and processing state hold enum names.
 */
public class Payment {
    /**
     * terminalId and tid are set separately, and nothing here checks that they agree.
     */
    private String terminalId;
    private String tid;
    private String transactionType;
    private String description;
    private String tenderReference;
    private String pspReference;
    private Amount amount;
    /**
     * Status and processingState are plain strings, so a reader must turn them back into enums,
     * for example ProcessingState.valueOf("Processed"); an unknown name makes valueOf throw
     * IllegalArgumentException, and a null name makes it throw NullPointerException.
     */
    private String status;
    private String processingState;
    /**
     * The getter returns the stored list itself, so changes made through getRefunds show up in
     * this Payment; it is null when never set.
     */
    private List<RefundData> refunds;
    /**
     * Date is mutable and is shared by reference with whoever calls setDatetime or getDatetime.
     */
    private Date datetime;
    private String paymentMethod;
    private String cardType;

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTenderReference() {
        return tenderReference;
    }

    public void setTenderReference(String tenderReference) {
        this.tenderReference = tenderReference;
    }

    public String getPspReference() {
        return pspReference;
    }

    public void setPspReference(String pspReference) {
        this.pspReference = pspReference;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProcessingState() {
        return processingState;
    }

    public void setProcessingState(String processingState) {
        this.processingState = processingState;
    }

    public List<RefundData> getRefunds() {
        return refunds;
    }

    public void setRefunds(List<RefundData> refunds) {
        this.refunds = refunds;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }
}
