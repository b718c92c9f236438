/*
 * Carries a tender update request, identified by merchant account, terminal id and tender
 * reference. It holds a target modify state and a process flag, plus optional adjusted amount,
 * attendant action result, card, authorisation code and additional data. The merchant account and
 * terminal id getters implement MerchantTerminalInfo. debug renders the fields as text and needs
 * modifyState to be set before it is called.
 */
package com.adyen.services.posregister;

import com.adyen.services.common.Amount;
import com.adyen.services.payment.Card;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

import org.adyen.mvesoap.annotations.SoapVersion;

public class UpdateTenderRequest implements MerchantTerminalInfo {

	public UpdateTenderRequest() {
		super();
	}

	@XmlElement(required = true)
	private String merchantAccount;

	@XmlElement(required = true)
	private String terminalId;

	@XmlElement(required = true)
	private String tenderReference;

	/**
	 * Optional: debug prints it only when non-null, as its currency, a space, then its value.
	 */
	private Amount adjustAmount;

	@XmlElement(required = true)
	private ModifyStates modifyState;

	/**
	 * A primitive boolean, so it is false when never set even though it is marked required.
	 * isProcess and getProcess both read this same field.
	 */
	@XmlElement(required = true)
	private boolean process;

	private AttendantActionResultCodes attendantActionResultCode;

	private Card card;
	private String authCode;

	@SoapVersion(addedInVersion = 6)
	private Map<String, String> additionalData;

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
	 * @param terminalId
	 *            the terminalId to set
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
	 * @return the adjustAmount
	 */
	public Amount getAdjustAmount() {
		return adjustAmount;
	}

	/**
	 * @param adjustAmount
	 *            the adjustAmount to set
	 */
	public void setAdjustAmount(final Amount adjustAmount) {
		this.adjustAmount = adjustAmount;
	}

	/**
	 * @return the modifyState
	 */
	public ModifyStates getModifyState() {
		return modifyState;
	}

	/**
	 * @param modifyState
	 *            the modifyState to set
	 */
	public void setModifyState(final ModifyStates modifyState) {
		this.modifyState = modifyState;
	}

	/**
	 * @return the process
	 */
	public boolean isProcess() {
		return process;
	}

	/**
	 * @param process
	 *            the process to set
	 */
	public void setProcess(final boolean process) {
		this.process = process;
	}

	/**
	 * Returns the same field as isProcess. Both getters exist side by side, so any change to how
	 * process is read must touch both.
	 */
	public boolean getProcess() {
		return process;
	}

	/**
	 * @return the attendantActionResultCode
	 */
	public AttendantActionResultCodes getAttendantActionResultCode() {
		return attendantActionResultCode;
	}

	/**
	 * @param attendantActionResultCode
	 *            the attendantActionResultCode to set
	 */
	public void setAttendantActionResultCode(final AttendantActionResultCodes attendantActionResultCode) {
		this.attendantActionResultCode = attendantActionResultCode;
	}

	/**
	 * @return the card
	 */
	public Card getCard() {
		return card;
	}

	/**
	 * @param card
	 *            the card to set
	 */
	public void setCard(final Card card) {
		this.card = card;
	}

	/**
	 * @return the authCode
	 */
	public String getAuthCode() {
		return authCode;
	}

	/**
	 * @param authCode
	 *            the authCode to set
	 */
	public void setAuthCode(final String authCode) {
		this.authCode = authCode;
	}

	public Map<String, String> getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(final Map<String, String> additionalData) {
		this.additionalData = additionalData;
	}

	/**
	 * The identifiers and attendantActionResultCode are printed even when null, as "null".
	 * adjustAmount and additionalData appear only when set, and card and authCode are never
	 * printed.
	 */
	public String debug() {
		final StringBuilder sb = new StringBuilder();
		sb.append("\n\nUpdateTenderRequest\n");
		sb.append("-------------------\n");
		sb.append("Merchant Account          : " + this.merchantAccount + "\n");
		sb.append("TerminalId                : " + this.terminalId + "\n");
		sb.append("Tender Reference          : " + this.tenderReference + "\n");
		if (this.adjustAmount != null) {
			sb.append("Amount                    : "
			    + this.adjustAmount.getCurrency() + " "
			    + this.adjustAmount.getValue()
			    + "\n");
		}

		if (this.additionalData != null) {
			for (final Map.Entry<String, String> entry : this.additionalData
			    .entrySet()) {
				// Each entry prints as key=K,V, one line per entry in the map's iteration order.
				sb.append("Additional Data           : key="
				    + entry.getKey() + "," + entry.getValue()
				    + "\n");
			}
		}

		sb.append("AttendantActionResultCode : "
		    + this.attendantActionResultCode + "\n");
		// modifyState must be set before debug is called, because name() on a null value throws
		// NullPointerException after the earlier lines are built.
		sb.append("Modify State              : " + this.modifyState.name()
		    + "\n");
		sb.append("Process                   : " + this.process + "\n");

		return sb.toString();
	}
}
