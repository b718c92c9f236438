/*
 * Bean naming the payment being modified and the change. merchantAccount and originalReference are
 * the two fields JAXB marks required; the amount and reference may be left null.
 * PosCancelOrRefundModificationRequest extends it with POS data.
 */
package com.adyen.services.payment;

import com.adyen.services.common.Amount;

import javax.xml.bind.annotation.XmlElement;

/**
 * Fields of a modification (refund) of an earlier payment, named by its originalReference.
 */
public class ModificationRequest {

    @XmlElement(required = true)
    private String merchantAccount;

    /**
     * Optional; its Amount carries its own currency and minor-unit value.
     */
    private Amount modificationAmount;

    @XmlElement(required = true)
    private String originalReference;

    /**
     * This request's own reference, separate from originalReference and optional.
     */
    private String reference;

    public String getMerchantAccount() {
        return merchantAccount;
    }

    public void setMerchantAccount(String merchantAccount) {
        this.merchantAccount = merchantAccount;
    }

    public Amount getModificationAmount() {
        return modificationAmount;
    }

    public void setModificationAmount(Amount modificationAmount) {
        this.modificationAmount = modificationAmount;
    }

    public String getOriginalReference() {
        return originalReference;
    }

    public void setOriginalReference(String originalReference) {
        this.originalReference = originalReference;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
