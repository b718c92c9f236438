/*
 * Mutable holder for what a terminal reports about itself. This covers its identity, brand and
 * model, serial number, and API, OS and hardware versions. It also covers the merchant accounts
 * and currencies it supports and counters for unconfirmed batches and upgrade progress. There is
 * only the implicit no-argument constructor, so every field starts null or zero until its setter
 * runs. toString turns the scalar fields into one line for logging.
 */
package com.adyen.library;

import java.util.List;

public class DeviceData {
    /**
     * A plain string kept apart from terminalId; toString prints it first.
     */
    private String device;

    private String terminalId;
    private String terminalMacAddress;
    private String terminalConfiguredName;
    private String terminalBrand;
    private String terminalBrandModel;
    private String terminalSerialNumber;
    private String terminalApiVersion;
    private String terminalApiVersionUpgrade;
    private String terminalOsVersion;
    private String terminalHardwareVersion;
    /**
     * These are primitive ints, so an unset count reads as 0 and cannot be told apart from a real
     * zero.
     */
    private int unconfirmedBatches;
    private int terminalUpgradeLastReceivedInstallOrder;
    private int terminalUpgradeBytesReceived;
    /**
     * The list setters store the caller's list reference and the getters return that same
     * reference, so a change made through either side shows in this object. An unset list is null,
     * not empty.
     */
    private List<String> terminalMerchantAccounts;
    private List<String> supportedCurrencies;

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}
    
    public String getTerminalMacAddress() {
		return terminalMacAddress;
	}

	public void setTerminalMacAddress(String terminalMacAddress) {
		this.terminalMacAddress = terminalMacAddress;
	}

    public String getTerminalConfiguredName() {
		return terminalConfiguredName;
	}
    
    public void setTerminalConfiguredName(String terminalConfiguredName) {
		this.terminalConfiguredName = terminalConfiguredName;
	}
    
    public String getTerminalBrand() {
		return terminalBrand;
	}
    
    public void setTerminalBrand(String terminalBrand) {
		this.terminalBrand = terminalBrand;
	}
    
    public String getTerminalBrandModel() {
		return terminalBrandModel;
	}
    
    public void setTerminalBrandModel(String terminalBrandModel) {
		this.terminalBrandModel = terminalBrandModel;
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

	public void setTerminalApiVersion(String terminalApiVersion) {
		this.terminalApiVersion = terminalApiVersion;
	}
    
    public String getTerminalApiVersionUpgrade() {
		return terminalApiVersionUpgrade;
	}

	public void setTerminalApiVersionUpgrade(String terminalApiVersionUpgrade) {
		this.terminalApiVersionUpgrade = terminalApiVersionUpgrade;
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
    
    /**
     * Returns null if setSupportedCurrencies was never called, so code that iterates the result
     * needs a null check.
     */
    public List<String> getSupportedCurrencies() {
		return supportedCurrencies;
	}

	public void setSupportedCurrencies(List<String> supportedCurrencies) {
		this.supportedCurrencies = supportedCurrencies;
	}
    
    public int getUnconfirmedBatches() {
		return unconfirmedBatches;
	}

	public void setUnconfirmedBatches(int unconfirmedBatches) {
		this.unconfirmedBatches = unconfirmedBatches;
	}

	/**
	 * The upgrade counters are only stored here; this class does no arithmetic on them.
	 */
	public int getTerminalUpgradeLastReceivedInstallOrder() {
		return terminalUpgradeLastReceivedInstallOrder;
	}

	public void setTerminalUpgradeLastReceivedInstallOrder(
			int terminalUpgradeLastReceivedInstallOrder) {
		this.terminalUpgradeLastReceivedInstallOrder = terminalUpgradeLastReceivedInstallOrder;
	}

	public int getTerminalUpgradeBytesReceived() {
		return terminalUpgradeBytesReceived;
	}

	public void setTerminalUpgradeBytesReceived(int terminalUpgradeBytesReceived) {
		this.terminalUpgradeBytesReceived = terminalUpgradeBytesReceived;
	}
	
    public List<String> getTerminalMerchantAccounts() {
		return terminalMerchantAccounts;
	}

	public void setTerminalMerchantAccounts(List<String> terminalMerchantAccounts) {
		this.terminalMerchantAccounts = terminalMerchantAccounts;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	/**
	 * Prints every scalar field in declaration order, with unset strings shown as null.
	 * terminalMerchantAccounts and supportedCurrencies are left out of the text.
	 */
	@Override
	public String toString() {
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("DeviceData [device=").append(device)
		 .append(", terminalId=").append(terminalId)
		 .append(", terminalMacAddress=").append(terminalMacAddress)
		 .append(", terminalConfiguredName=").append(terminalConfiguredName)
		 .append(", terminalBrand=").append(terminalBrand)
		 .append(", terminalBrandModel=").append(terminalBrandModel)
		 .append(", terminalSerialNumber=").append(terminalSerialNumber)
		 .append(", terminalApiVersion=").append(terminalApiVersion)
		 .append(", terminalApiVersionUpgrade=").append(terminalApiVersionUpgrade)
		 .append(", terminalOsVersion=").append(terminalOsVersion)
		 .append(", terminalHardwareVersion=").append(terminalHardwareVersion)
		 .append(", unconfirmedBatches=").append(unconfirmedBatches)
		 .append(", terminalUpgradeLastReceivedInstallOrder=").append(terminalUpgradeLastReceivedInstallOrder)
		 .append(", terminalUpgradeBytesReceived=").append(terminalUpgradeBytesReceived)
		 .append("]");
		return strBuff.toString();
	}
}
