package com.adyen.services.posregister;

import javax.xml.bind.annotation.XmlElement;

/**
 * Get status of the tender request.
 * <p>
 * merchantAccount, terminalId and tenderReference must be filled in.
 */
public class StatusTenderRequest implements MerchantTerminalInfo {

	/**
	 * In JAXB, required only marks the element as mandatory in schema output. The setters still
	 * accept null, and nothing in this class checks it.
	 */
	@XmlElement(required = true)
	private String merchantAccount;

	@XmlElement(required = true)
	private String terminalId;

	@XmlElement(required = true)
	private String tenderReference;


	public StatusTenderRequest() {
		super();
	}

	/**
	 * @return the merchantAccount
	 */
	@Override
	public String getMerchantAccount() {
		return merchantAccount;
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
		return terminalId;
	}

	/**
	 * @param terminalId the terminalId to set
	 */
	public void setTerminalId(final String terminalId) {
		this.terminalId = terminalId;
	}


	/**
	 * @return the tenderReference
	 */
	public String getTenderReference() {
		return tenderReference;
	}

	/**
	 * @param tenderReference
	 *            the tenderReference to set
	 */
	public void setTenderReference(final String tenderReference) {
		this.tenderReference = tenderReference;
	}

	/**
	 * Fields that were never set print as the text null. The order matches the class javadoc's
	 * list of mandatory fields.
	 */
	public String debug() {
		final String s =  ("Merchant Account : " + this.merchantAccount + "\n");
		final String s1 = ("TerminalId       : " + this.terminalId + "\n");
		final String s2 = ("Tender Reference : " + this.tenderReference + "\n");

		return "\n\nStatusTenderRequest\n" + "-------------------\n" + s + s1 + s2;
	}
}
