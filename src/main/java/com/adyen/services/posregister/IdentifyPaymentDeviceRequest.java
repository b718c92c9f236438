package com.adyen.services.posregister;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.adyen.mvesoap.annotations.SoapVersion;

/**
 * Request object including information needed to identify the caller
 */
public class IdentifyPaymentDeviceRequest {
    /**
     * A meaningful name provided for the calling POS, such as LINKED_TERMINAL. This name is useful in differentiating
     * POS platforms in one of a merchant's stores.
     */
    @XmlElement(required = true)
    private String posRegisterConfiguredName;
    /**
     * Hexadecimal MAC address of the server interface to the LAN.
     */
    @XmlElement(required = true)
    private String posRegisterMacAddress;

    /**
     * The merchant account in use for the Delivery API Request
     */
    @XmlElement(required = true)
    private String merchantAccount;
    /**
     * Indicates device preference
     */
    @SoapVersion(addedInVersion = 8)
    private List<PaymentDeviceOption> options;

    /**
     * Merchant account, configured name and MAC address are required XML elements. The options
     * list is optional.
     */
    public String getMerchantAccount() {
        return merchantAccount;
    }

    public void setMerchantAccount(String merchantAccount) {
        this.merchantAccount = merchantAccount;
    }

    public String getPosRegisterConfiguredName() {
        return posRegisterConfiguredName;
    }

    public void setPosRegisterConfiguredName(String configuredPosRegisterName) {
        this.posRegisterConfiguredName = configuredPosRegisterName;
    }

    public String getPosRegisterMacAddress() {
        return posRegisterMacAddress;
    }

    public void setPosRegisterMacAddress(String terminalMacAddress) {
        this.posRegisterMacAddress = terminalMacAddress;
    }

    public String debug() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nIdentifyPaymentDeviceRequest\n");
        sb.append("----------------------------\n");
        sb.append("merchantAccount          : ").append(merchantAccount).append("\n");
        sb.append("posRegisterConfiguredName: ").append(posRegisterConfiguredName)
                .append("\n");
        sb.append("posRegisterMacAddress    : ").append(posRegisterMacAddress)
                .append("\n");
        return sb.toString();
    }

    /**
     * Marked as added in SOAP version 8. Returns the stored list itself, or null when no device
     * preference was given.
     */
    public List<PaymentDeviceOption> getOptions() {
        return options;
    }

    public void setOptions(List<PaymentDeviceOption> options) {
        this.options = options;
    }
}
