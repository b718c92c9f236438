/*
 * Carries a terminal synchronisation request. It holds the required merchant account and terminal
 * id, whose getters implement MerchantTerminalInfo, plus binary payloads for syncing to the
 * terminal and for a terminal configuration update. The update also carries a version, an install
 * order and a total length. The class only stores values, and no method checks how the fields
 * relate.
 */
package com.adyen.services.posregister;

import javax.xml.bind.annotation.XmlElement;

import org.adyen.mvesoap.annotations.SoapVersion;

public class SynchroniseRequest implements MerchantTerminalInfo {

	@XmlElement(required = true)
	private String merchantAccount;

	@XmlElement(required = true)
	private String terminalId;

	/**
	 * The byte array setters and getters pass the same array reference through, so a caller
	 * changing its array after setting it changes this request too.
	 */
	private byte[] syncToTerminal;
	/**
	 * Annotated as added in version 4, while the three update metadata fields below are added in
	 * version 9.
	 */
	@SoapVersion(addedInVersion = 4)
	private byte[] terminalConfigUpdate;
	
	@SoapVersion(addedInVersion = 9)
	private String terminalConfigUpdateVersion;
	/**
	 * Both ints default to 0 when never set, which can't be told apart from an explicit 0.
	 * terminalConfigUpdateTotalLength is held separately, and nothing here compares it with
	 * terminalConfigUpdate.length.
	 */
	@SoapVersion(addedInVersion = 9)
	private int terminalConfigUpdateInstallOrder;
	@SoapVersion(addedInVersion = 9)
	private int terminalConfigUpdateTotalLength;


	/**
	 * @return the merchantAccount
	 */
	@Override
	public String getMerchantAccount() {
		return this.merchantAccount;
	}

	/**
	 * @param merchantAccount
	 *            the merchantAccount to set
	 */
	public void setMerchantAccount(final String merchantAccount) {
		this.merchantAccount = merchantAccount;
	}

	/**
	 * @return the terminalId
	 */
	@Override
	public String getTerminalId() {
		return this.terminalId;
	}

	/**
	 * @param terminalId
	 *            the terminalId to set
	 */
	public void setTerminalId(final String terminalId) {
		this.terminalId = terminalId;
	}

	/**
	 * @return the syncToTerminal
	 */
	public byte[] getSyncToTerminal() {
		return this.syncToTerminal;
	}

	/**
	 * @param syncToTerminal
	 *            the byte array to set
	 */
	public void setSyncToTerminal(final byte[] syncToTerminal) {
		this.syncToTerminal = syncToTerminal;
	}

	/**
	 * @return the terminalConfigUpdate
	 */
	public byte[] getTerminalConfigUpdate() {
		return this.terminalConfigUpdate;
	}

	/**
	 * @param terminalConfigUpdate
	 *            the byte array to set
	 */
	public void setTerminalConfigUpdate(final byte[] terminalConfigUpdate) {
		this.terminalConfigUpdate = terminalConfigUpdate;
	}

	public String getTerminalConfigUpdateVersion() {
		return terminalConfigUpdateVersion;
	}

	public void setTerminalConfigUpdateVersion(String terminalConfigUpdateVersion) {
		this.terminalConfigUpdateVersion = terminalConfigUpdateVersion;
	}

	public int getTerminalConfigUpdateInstallOrder() {
		return terminalConfigUpdateInstallOrder;
	}

	public void setTerminalConfigUpdateInstallOrder(int terminalConfigUpdateInstallOrder) {
		this.terminalConfigUpdateInstallOrder = terminalConfigUpdateInstallOrder;
	}

	public int getTerminalConfigUpdateTotalLength() {
		return terminalConfigUpdateTotalLength;
	}

	public void setTerminalConfigUpdateTotalLength(int terminalConfigUpdateTotalLength) {
		this.terminalConfigUpdateTotalLength = terminalConfigUpdateTotalLength;
	}
}
