/*
 * Carries the data for registering a terminal: app id, merchant account, and the terminal's serial
 * number, type, id, brand and three version strings. Fields are filled through setters and read
 * through getters. isValid reports whether six of the fields are non-null and non-empty; the three
 * version strings take no part in that check.
 */
package com.adyen.services.posregistration;

import com.adyen.services.interfaces.MerchantAccountRequestInterface;

public class RegisterDeviceRequest implements MerchantAccountRequestInterface, RegisterRequest {

    private String appId;

    private String merchantAccount;

    private String terminalSerialNumber;

    private String terminalType;

    private String terminalId;

    /**
     * These three version strings are not checked by isValid, so a request can be valid while any
     * of them is null.
     */
    private String terminalApiVersion;
    private String terminalOsVersion;
    private String terminalHardwareVersion;
    private String terminalBrand;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMerchantAccount() {
        return merchantAccount;
    }

    public void setMerchantAccount(String merchantAccount) {
        this.merchantAccount = merchantAccount;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getTerminalSerialNumber() {
        return terminalSerialNumber;
    }

    public void setTerminalSerialNumber(String terminalSerialNumber) {
        this.terminalSerialNumber = terminalSerialNumber;
    }

    public String getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public String getTerminalApiVersion() {
        return terminalApiVersion;
    }

    public void setTerminalApiVersion(String terminalApiVersion) {
        this.terminalApiVersion = terminalApiVersion;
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

    public String getTerminalBrand() {
        return terminalBrand;
    }

    public void setTerminalBrand(String terminalBrand) {
        this.terminalBrand = terminalBrand;
    }

    public String toString() {
        // Lists every field except terminalId.
        return "RegisterDeviceRequest [appId=" + appId + ", merchantAccount=" + merchantAccount
            + ", terminalSerialNumber=" + terminalSerialNumber + ", terminalType=" + terminalType
            + ", terminalBrand=" + terminalBrand
            + ", terminalApiVersion=" + terminalApiVersion
            + ", terminalOsVersion=" + terminalOsVersion
            + ", terminalHardwareVersion="
            + terminalHardwareVersion + "]";
    }

    public boolean isValid() {
        // Stops at the first missing field, checking in this order: appId, terminalId,
        // merchantAccount, terminalSerialNumber, terminalBrand, terminalType. For example, if only
        // terminalId is missing, the result is false after two checks.
        return  checkValue(this.appId)
                && checkValue(this.terminalId)
                && checkValue(this.merchantAccount)
                && checkValue(this.terminalSerialNumber)
                && checkValue(this.terminalBrand)
                && checkValue(this.terminalType);
    }

    private boolean checkValue(String value) {
        // Calling equals on the constant keeps this null-safe; a whitespace-only value such as " "
        // still counts as present.
        if (value == null || "".equals(value)) {
            return false;
        }
        return true;
    }
}
