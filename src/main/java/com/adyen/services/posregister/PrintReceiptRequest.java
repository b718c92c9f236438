package com.adyen.services.posregister;

import javax.xml.bind.annotation.XmlElement;

/**
 * Encapsulates the parameters of the PrintReceipt request
 */
public class PrintReceiptRequest implements MerchantTerminalInfo {

    /**
     * The merchant account in use. This is used as part of the identity
     * of a specific POS Register.
     */
    @XmlElement(required = true)
    private String merchantAccount;

    /**
     * The Merchant Receipt to be printed = the copy for the merchant
     */
    @XmlElement(required = true)
    private Receipt merchantReceipt;

    /**
     * The CardHolder Receipt to be printed = the copy for the shopper
     */
    @XmlElement(required = true)
    private Receipt cardHolderReceipt;

    /**
     * The POS message ID of the POS payment terminal involved in the tender transaction.
     */
    @XmlElement(required = true)
    private String terminalId;

    /**
     * Together with getTerminalId, this satisfies MerchantTerminalInfo.
     */
    @Override
    public String getMerchantAccount() {
        return merchantAccount;
    }

    public void setMerchantAccount(String merchantAccount) {
        this.merchantAccount = merchantAccount;
    }

    /**
     * Both receipts are required XML elements but are not checked here, so either getter may
     * return null.
     */
    public Receipt getMerchantReceipt() {
        return merchantReceipt;
    }

    public void setMerchantReceipt(Receipt mechantReceipt) {
        this.merchantReceipt = mechantReceipt;
    }

    public Receipt getCardHolderReceipt() {
        return cardHolderReceipt;
    }

    public void setCardHolderReceipt(Receipt cardHolderReceipt) {
        this.cardHolderReceipt = cardHolderReceipt;
    }

    @Override
    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;

    }

    /**
     * Each receipt is printed through its own debug() only when it is set. A missing receipt adds
     * no line at all, rather than printing null.
     */
    public String debug() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nPrintReceiptRequest\n");
        sb.append("--------------------\n");
        sb.append("Merchant Account : " + merchantAccount + "\n");
        sb.append("TerminalId       : " + terminalId + "\n");
        if (merchantReceipt != null) {
            sb.append("\nMerchant Receipt: " + merchantReceipt.debug() + "\n");
        }
        if (cardHolderReceipt != null) {
            sb.append("Cardholder Receipt: " + cardHolderReceipt.debug() + "\n");
        }
        return sb.toString();
    }

}
