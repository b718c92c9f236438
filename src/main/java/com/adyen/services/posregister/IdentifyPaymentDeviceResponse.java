package com.adyen.services.posregister;

import java.util.Map;

import org.adyen.mvesoap.annotations.SoapVersion;

/**
 * Response object including the information returned by the payment terminal
 */
public class IdentifyPaymentDeviceResponse {

    /**
     * Status is removed in SOAP version 6, and IdentifyStatus replaces it there. Both hold the
     * same two constants, so fillStatus can map one onto the other case by case.
     */
    public enum Status {
        IdentityProvided,
        Error
    };

    public enum IdentifyStatus {
        IdentityProvided,
        Error
    };

    /**
     * Error codes wrapped by an Error status
     */
    public enum ErrorCode {
        TERMINAL_UNAVAILABLE,
        TERMINAL_NOT_CONFIGURED
    };

    /**
     * A meaningful name configured on the payment terminal for itself, such as LINKED_TERMINAL. This name is useful in
     * differentiating
     * payment terminals in a merchant's store.
     */
    private String terminalConfiguredName;
    /**
     * Hexadecimal MAC address of the payment terminal for identification.
     */
    private String terminalMacAddress;
    /**
     * POS message ID (Device ID) of the payment terminal, if configured. Uniquely identifies a POS payment terminal.
     */
    private String terminalId;
    /**
     * Contains the brand of the POS payment terminal, if configured. This might not always be
     * available!
     */
    private String terminalBrand;
    /**
     * Contains the model or type of the POS payment terminal, if configured. This might not always be
     * available!
     */
    private String terminalType;
    /**
     * Contains the serial number of the POS payment terminal, if configured. This might not
     * always be available!
     */
    private String terminalSerialNumber;
    /**
     * The software version of the POS payment terminal application that implements the POS Delivery API. This might not
     * always be available!
     */
    private String terminalApiVersion;
    /**
     * The status of the Identity request (IdentityProvided | Error)
     */
    @SoapVersion(removedInVersion = 6)
    private Status status;
    /**
     * The status of the Identity request (IdentityProvided | Error)
     */
    @SoapVersion(addedInVersion = 6)
    private IdentifyStatus identifyStatus;
    /**
     * Contains the error message (if Status = Error).
     */
    private String errorMessage;

    /**
     * Any additional data sent in the response. This is placed in a map objects
     * for ease of extensibility.
     */
    private Map<String, String> additionalData;

    /**
     * The OS version on POS terminal.
     */
    @SoapVersion(addedInVersion = 8)
    private String terminalOsVersion;

    /**
     * The HW version or model of POS terminal.
     */
    @SoapVersion(addedInVersion = 8)
    private String terminalHardwareVersion;

    /**
     * The version of the Terminal API Server (TAS) available for upgrade or
     * installation on the terminal.
     */
    @SoapVersion(addedInVersion = 9)
    private String terminalApiVersionUpgrade;

    /**
     * Sets the legacy status and copies it into identifyStatus under the same constant name. A
     * null argument throws NullPointerException at the switch.
     */
    private void fillStatus(Status theStatus) {
        this.status = theStatus;

        switch (theStatus) {
            case IdentityProvided:
                this.identifyStatus = IdentifyStatus.IdentityProvided;
                break;
            case Error:
                this.identifyStatus = IdentifyStatus.Error;
                break;
            // Not reached with the two current constants. A Status constant added without a case
            // here would leave identifyStatus unchanged.
            default:
                break;
        }
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        fillStatus(status);
    }

    /**
     * Sets only identifyStatus, leaving status untouched, so the two fields can disagree
     * afterwards.
     */
    public void setIdentifyStatus(IdentifyStatus identifyStatus) {
        this.identifyStatus = identifyStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getTerminalConfiguredName() {
        return terminalConfiguredName;
    }

    public void setTerminalConfiguredName(String configuredPosRegisterName) {
        this.terminalConfiguredName = configuredPosRegisterName;
    }

    public String getTerminalMacAddress() {
        return terminalMacAddress;
    }

    public void setTerminalMacAddress(String terminalMacAddress) {
        this.terminalMacAddress = terminalMacAddress;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getTerminalBrand() {
        return terminalBrand;
    }

    public void setTerminalBrand(String terminalBrand) {
        this.terminalBrand = terminalBrand;
    }

    public String getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public String getTerminalSerialNumber() {
        return terminalSerialNumber;
    }

    public void setTerminalSerialNumber(String terminalSerialNumber) {
        this.terminalSerialNumber = terminalSerialNumber;
    }

    public String getTerminalApiVersion() {
        return terminalApiVersion;
    }

    public void setTerminalApiVersion(String applicationVersion) {
        this.terminalApiVersion = applicationVersion;
    }

    public Map<String, String> getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(Map<String, String> additionalData) {
        this.additionalData = additionalData;
    }

    public String debug() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nIdentifyPaymentDeviceResponse\n");
        sb.append("-----------------------------\n");
        sb.append("Status                         : ").append(status).append("\n");
        sb.append("IdentifyStatus                 : ").append(identifyStatus).append("\n");
        // Error in either status field prints only the error message and skips the terminal
        // details. Otherwise the error message is left out.
        if ((status != null && status.name().equals(Status.Error.name())) ||
                (identifyStatus != null && identifyStatus.name().equals(IdentifyStatus.Error.name())))
            sb.append("Error Message                  : " + errorMessage + "\n");
        else {
            sb.append("terminalConfiguredName         : ").append(
                    terminalConfiguredName).append("\n");
            sb.append("terminalMacAddress             : ").append(
                    terminalMacAddress).append("\n");
            sb.append("terminalId                     : ").append(terminalId)
                    .append("\n");
            sb.append("terminalBrand                  : ").append(terminalBrand)
                    .append("\n");
            sb.append("terminalType                   : ").append(terminalType)
                    .append("\n");
            sb.append("terminalSerialNumber           : ").append(
                    terminalSerialNumber).append("\n");
            sb.append("terminalApiVersion             : ").append(
                    terminalApiVersion).append("\n");
            sb.append("terminalOsVersion              : ").append(
                    terminalOsVersion).append("\n");
            sb.append("terminalHardwareVersion        : ").append(
                    terminalHardwareVersion).append("\n");
        }
        // Printed after either branch, so additional data shows for both errors and successful
        // identifications.
        if (additionalData != null) {
            for (Map.Entry<String, String> entry : additionalData.entrySet()) {
                sb.append("additional data                : ").append(
                        entry.getKey()).append("=").append(entry.getValue())
                        .append("\n");
            }
        }
        return sb.toString();
    }

    public IdentifyStatus getIdentifyStatus() {
        return identifyStatus;
    }

    public String getTerminalOsVersion() {
        return terminalOsVersion;
    }

    public void setTerminalOsVersion(String terminalOsVersion) {
        this.terminalOsVersion = terminalOsVersion;
    }

    public String getTerminalHardwareVersion() {
        return terminalHardwareVersion;
    }

    public void setTerminalHardwareVersion(String terminalHardwareVersion) {
        this.terminalHardwareVersion = terminalHardwareVersion;
    }

    public String getTerminalApiVersionUpgrade() {
        return terminalApiVersionUpgrade;
    }

    public void setTerminalApiVersionUpgrade(String terminalApiVersionUpgrade) {
        this.terminalApiVersionUpgrade = terminalApiVersionUpgrade;
    }

    /**
     * The install order identifier attached to the last upgrade package.
     */
    @SoapVersion(addedInVersion = 9)
    private int upgradeLastReceivedInstallOrder;

    /**
     * The number of bytes the terminal received from the backend
     */
    @SoapVersion(addedInVersion = 9)
    private int upgradeBytesReceived;

    /**
     * Marked as added in SOAP version 9. As an int field it reads 0 when never set, so 0 cannot be
     * told apart from a value that was not sent.
     */
    public int getUpgradeLastReceivedInstallOrder() {
        return upgradeLastReceivedInstallOrder;
    }

    public void setUpgradeLastReceivedInstallOrder(int upgradeLastReceivedInstallOrder) {
        this.upgradeLastReceivedInstallOrder = upgradeLastReceivedInstallOrder;
    }

    /**
     * A signed int holds at most 2,147,483,647, which is about 2 GiB of received bytes. It reads 0
     * when never set.
     */
    public int getUpgradeBytesReceived() {
        return upgradeBytesReceived;
    }

    public void setUpgradeBytesReceived(int upgradeBytesReceived) {
        this.upgradeBytesReceived = upgradeBytesReceived;
    }

}
