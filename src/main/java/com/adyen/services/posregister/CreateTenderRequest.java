package com.adyen.services.posregister;

import com.adyen.services.common.Amount;
import com.adyen.services.payment.Recurring;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

import org.adyen.mvesoap.annotations.SoapVersion;

/**
 * Encapsulates the CreateTender request data
 */
public class CreateTenderRequest implements MerchantTerminalInfo {

    /**
     * The shopper's email address
     */
    private String shopperEmail;
    /**
     * The shopper ID
     */
    private String shopperReference;
    /**
     * Type of tender transaction
     */
    @XmlElement(required = true)
    private TransactionTypes transactionType;
    /**
     * Your unique POS transaction reference
     */
    @XmlElement(required = true)
    private String reference;

    /**
     * The payment amount of the transaction.
     */
    @XmlElement(required = true)
    private Amount amount;

    /**
     * The account name of the merchant who is performing the tender
     * transaction.
     */
    @XmlElement(required = true)
    private String merchantAccount;
    /**
     * The POS message ID of the POS terminal involved in the tender
     * transaction.
     */
    @XmlElement(required = true)
    private String terminalId;

    /**
     * The tender options for this request.
     */
    private List<TenderOptions> options;

    /**
     * The gratuity amount for the transaction.
     */
    private Amount gratuityAmount;

    /**
     * Contains information required to process recurring payments
     */
    private Recurring recurring;

    /**
     * Any additional data sent in the request. This is placed in a map objects
     * for ease of extensibility.
     */
    private Map<String, String> additionalData;
    /**
     * Your unique order reference. Not to be confused with the POS
     * transaction's reference.
     */
    @SoapVersion(addedInVersion = 7)
    private String orderReference;

    /**
     * Required in the request. The constants are exchanged by name, so renaming one changes what
     * is sent and accepted.
     */
    public enum TransactionTypes {
        GOODS_SERVICES,
        GOODS_SERVICES_WITH_CASHBACK,
        CASH,
        REFUND
    };

    /**
     * Marked as added in SOAP version 7. It is kept apart from reference, and neither value is
     * derived from the other.
     */
    public String getOrderReference() {
        return orderReference;
    }
    public void setOrderReference(String orderReference) {
        this.orderReference = orderReference;
    }

    /**
     * Together with getTerminalId, this satisfies MerchantTerminalInfo, so callers can read both
     * through that interface.
     */
    @Override
    public String getMerchantAccount() {
        return merchantAccount;
    }

    /**
     * The Merchant Account in use for the POS API request.
     */
    public void setMerchantAccount(String merchantAccount) {
        this.merchantAccount = merchantAccount;
    }

    public Amount getAmount() {
        return amount;
    }

    /**
     * The amount the shopper pays for something.
     */
    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public Amount getGratuityAmount() {
        return gratuityAmount;
    }

    /**
     * The amount the shopper tips.
     */
    public void setGratuityAmount(Amount gratuityAmount) {
        this.gratuityAmount = gratuityAmount;
    }

    public String getReference() {
        return reference;
    }

    /**
     * Your unique POS transaction reference.
     */
    public void setReference(String reference) {
        this.reference = reference;
    }

    @Override
    public String getTerminalId() {
        return terminalId;
    }

    /**
     * The POS message ID of the POS terminal involved in the tender
     * transaction.
     */
    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public TransactionTypes getTransactionType() {
        return transactionType;
    }

    /**
     * Specify the type of tender transaction. For example, set the value to
     * CASH to create a tender that pays a balance due in cash.
     */
    public void setTransactionType(TransactionTypes transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * Returns the tender options for this CreateTenderRequest, may be null.
     */
    public List<TenderOptions> getOptions() {
        return options;
    }

    /**
     * Sets the tender options for this CreateTenderRequest
     * 
     * @param options
     */
    public void setOptions(List<TenderOptions> options) {
        this.options = options;
    }

    public String getShopperEmail() {
        return shopperEmail;
    }

    /**
     * The shopper's email address.
     */
    public void setShopperEmail(String shopperEmail) {
        this.shopperEmail = shopperEmail;
    }

    public String getShopperReference() {
        return shopperReference;
    }

    /**
     * Your reference for the customer's identity.
     */
    public void setShopperReference(String shopperReference) {
        this.shopperReference = shopperReference;
    }

    /**
     * Returns the stored map itself, or null. Entries added through it become part of the request.
     */
    public Map<String, String> getAdditionalData() {
        return additionalData;
    }

    /**
     * Any additional data sent in the request.
     */
    public void setAdditionalData(Map<String, String> additionalData) {
        this.additionalData = additionalData;
    }

    public Recurring getRecurring() {
        return recurring;
    }

    /**
     * Use this to process recurring payments.
     */
    public void setRecurring(Recurring recurring) {
        this.recurring = recurring;
    }

    /**
     * Builds a multi-line text dump for logging. Null string and enum fields print as the text
     * null. Null amounts print "not available" instead of failing on getCurrency.
     */
    public String debug() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nCreateTenderRequest\n");
        sb.append("-------------------\n");
        sb.append("Merchant Account : " + merchantAccount + "\n");
        sb.append("TerminalId       : " + terminalId + "\n");
        sb.append("Reference        : " + reference + "\n");
        sb.append("Shopper Reference: " + shopperReference + "\n");
        sb.append("Transaction Type : " + transactionType + "\n");
        // Only the two amounts are checked for null here, because they are the only fields
        // dereferenced. Plain concatenation handles null on its own.
        if (amount != null) {
            sb.append("Amount           : " + amount.getCurrency() + " "
                    + amount.getValue() + "\n");
        } else {
            sb.append("Amount           : not available\n");
        }
        if (gratuityAmount != null) {
            sb.append("Gratuity Amount  : " + gratuityAmount.getCurrency()
                    + " " + gratuityAmount.getValue() + "\n");
        } else {
            sb.append("Gratuity Amount  : not available\n");
        }
        sb.append("Shopper Email    : " + shopperEmail + "\n");
        // Printed through Recurring's toString, or as null when no recurring data is set.
        sb.append("Recurring        : " + recurring + "\n");
        // Each option prints as one line through its own toString, in list order. A null list
        // prints no option lines.
        if (options != null) {
            for (TenderOptions to : options) {
                sb.append("Option           : " + to + "\n");
            }
        }
        // One line per entry, in the map's own iteration order, formatted as key=value. A null map
        // prints nothing.
        if (additionalData != null) {
            for (Map.Entry<String, String> entry : additionalData.entrySet()) {
                sb.append("additional data  : " + entry.getKey() + "="
                        + entry.getValue() + "\n");
            }
        }

        return sb.toString();
    }
}
