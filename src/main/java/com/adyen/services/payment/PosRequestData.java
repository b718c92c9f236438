/*
 * Plain bean of eight string fields that PosCancelOrRefundModificationRequest carries as
 * posRequestData. No field is marked required or checked, and each getter returns null until its
 * setter is called.
 */
package com.adyen.services.payment;

/**
 * Identifies a payment device transaction for a cancel or refund.
 */
public class PosRequestData {

    /**
     * Held as text rather than an Amount, so it has no currency of its own and no numeric check.
     */
    private String amountAuthorised;

    private String originatorsTransactionReference;

    private String srcId;

    /**
     * RefundPedingPaymentTask routes refunds on RefundData's own tenderReference and
     * uniqueTerminalId, not on this bean.
     */
    private String tenderReference;

    /**
     * terminalIdentification and uniqueTerminalId are separate fields; setting one does not fill
     * the other.
     */
    private String terminalIdentification;

    /**
     * transactionType is free text, not an enum, so any value is accepted.
     */
    private String transactionType;

    private String trxRefNum;

    private String uniqueTerminalId;

    public String getAmountAuthorised() {
        return amountAuthorised;
    }

    public void setAmountAuthorised(String amountAuthorised) {
        this.amountAuthorised = amountAuthorised;
    }

    public String getOriginatorsTransactionReference() {
        return originatorsTransactionReference;
    }

    public void setOriginatorsTransactionReference(String originatorsTransactionReference) {
        this.originatorsTransactionReference = originatorsTransactionReference;
    }

    public String getSrcId() {
        return srcId;
    }

    public void setSrcId(String srcId) {
        this.srcId = srcId;
    }

    public String getTenderReference() {
        return tenderReference;
    }

    public void setTenderReference(String tenderReference) {
        this.tenderReference = tenderReference;
    }

    public String getTerminalIdentification() {
        return terminalIdentification;
    }

    public void setTerminalIdentification(String terminalIdentification) {
        this.terminalIdentification = terminalIdentification;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getTrxRefNum() {
        return trxRefNum;
    }

    public void setTrxRefNum(String trxRefNum) {
        this.trxRefNum = trxRefNum;
    }

    public String getUniqueTerminalId() {
        return uniqueTerminalId;
    }

    public void setUniqueTerminalId(String uniqueTerminalId) {
        this.uniqueTerminalId = uniqueTerminalId;
    }
}
