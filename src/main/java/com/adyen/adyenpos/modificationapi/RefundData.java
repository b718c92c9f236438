package com.adyen.adyenpos.modificationapi;

import com.adyen.services.common.Amount;

import java.util.Date;

/**
 * A refund asked for through scheduleRefund. Without uniqueTerminalId and tenderReference it refunds
 * the PSP payment named by originalReference; otherwise it is a refund of a payment made on a payment
 * device, identified by the terminal fields.
 */
public class RefundData {

    /**
     * PENDING: stored to be sent later. SUBMITTED: accepted by the PSP.
     */
    public enum Status {
        PENDING,
        SUBMITTED
    }

    /**
     * Row id in the refund table; 0 for a refund not stored yet.
     */
    private int id;

    private Amount modificationAmount;

    /**
     * Your reference for this refund.
     */
    private String reference;

    /**
     * PSP reference of the payment to refund.
     */
    private String originalReference;

    private String tenderReference;

    private String originatorsTransactionReference;

    private String uniqueTerminalId;

    private String terminalIdentification;

    private String srcId;

    private Status status;

    private Date date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Amount getModificationAmount() {
        return modificationAmount;
    }

    public void setModificationAmount(Amount modificationAmount) {
        this.modificationAmount = modificationAmount;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getOriginalReference() {
        return originalReference;
    }

    public void setOriginalReference(String originalReference) {
        this.originalReference = originalReference;
    }

    public String getTenderReference() {
        return tenderReference;
    }

    public void setTenderReference(String tenderReference) {
        this.tenderReference = tenderReference;
    }

    public String getOriginatorsTransactionReference() {
        return originatorsTransactionReference;
    }

    public void setOriginatorsTransactionReference(String originatorsTransactionReference) {
        this.originatorsTransactionReference = originatorsTransactionReference;
    }

    public String getUniqueTerminalId() {
        return uniqueTerminalId;
    }

    public void setUniqueTerminalId(String uniqueTerminalId) {
        this.uniqueTerminalId = uniqueTerminalId;
    }

    public String getTerminalIdentification() {
        return terminalIdentification;
    }

    public void setTerminalIdentification(String terminalIdentification) {
        this.terminalIdentification = terminalIdentification;
    }

    public String getSrcId() {
        return srcId;
    }

    public void setSrcId(String srcId) {
        this.srcId = srcId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "RefundData[id=" + id + ", modificationAmount=" + modificationAmount + ", reference=" + reference
                + ", originalReference=" + originalReference + ", tenderReference=" + tenderReference
                + ", originatorsTransactionReference=" + originatorsTransactionReference
                + ", uniqueTerminalId=" + uniqueTerminalId + ", terminalIdentification=" + terminalIdentification
                + ", srcId=" + srcId + ", status=" + status + ", date=" + date + "]";
    }
}
