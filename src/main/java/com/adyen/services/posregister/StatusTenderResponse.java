/*
 * Carries the result of a tender status query: the tender state, merchant and cardholder receipts,
 * authorisation code, refusal reason, result code, two additional data maps and the number of
 * seconds before the next status poll. All fields are plain values set through setters. debug
 * turns them into multi-line text, printing the optional ones only when they are non-null.
 */
package com.adyen.services.posregister;

import java.util.Map;

import org.adyen.mvesoap.annotations.SoapVersion;

public class StatusTenderResponse {

	public StatusTenderResponse() {
		super();
	}

	private TenderStates state;
	private Receipt merchantReceipt;
	private Receipt cardHolderReceipt;
	/**
	 * Its accessors are marked deprecated, and debug never prints this map, only additionalData.
	 */
	private Map<String, String> additionalDataFromTerminal;

	@SoapVersion(addedInVersion = 3)
	private Map<String, String> additionalData;

	/**
	 * A primitive long, so it reads 0 until set and can't be null; debug prints it on every call.
	 */
	private long nextTenderStatusPollSeconds;
	private String tenderReference;
	private String requestReference;
	private String authCode;
	@SoapVersion(addedInVersion = 2)
	private String refusalReason;
	@SoapVersion(addedInVersion = 3)
	private PosResultCode resultCode;

	/**
	 * @return the state
	 */
	public TenderStates getState() {
		return state;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public void setState(final TenderStates state) {
		this.state = state;
	}

	/**
	 * @return the merchantReceipt
	 */
	public Receipt getMerchantReceipt() {
		return merchantReceipt;
	}

	/**
	 * @param mechantReceipt
	 *            the merchantReceipt to set
	 */
	public void setMerchantReceipt(final Receipt mechantReceipt) {
		this.merchantReceipt = mechantReceipt;
	}

	/**
	 * @return the cardHolderReceipt
	 */
	public Receipt getCardHolderReceipt() {
		return cardHolderReceipt;
	}

	/**
	 * @param cardHolderReceipt
	 *            the cardHolderReceipt to set
	 */
	public void setCardHolderReceipt(final Receipt cardHolderReceipt) {
		this.cardHolderReceipt = cardHolderReceipt;
	}

	/**
	 * @return the nextTenderStatusPollSeconds
	 */
	public long getNextTenderStatusPollSeconds() {
		return nextTenderStatusPollSeconds;
	}

	/**
	 * @param nextTenderStatusPollSeconds
	 *            the nextTenderStatusPollSeconds to set
	 */
	public void setNextTenderStatusPollSeconds(final long nextTenderStatusPollSeconds) {
		this.nextTenderStatusPollSeconds = nextTenderStatusPollSeconds;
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

	public String getTenderReference() {
		return tenderReference;
	}

	public void setTenderReference(final String tenderReference) {
		this.tenderReference = tenderReference;
	}

	/**
	 * @return the requestReference
	 */
	public String getRequestReference() {
		return requestReference;
	}

	/**
	 * @param requestReference the requestReference to set
     */
    public void setRequestReference(final String requestReference) {
        this.requestReference = requestReference;
    }

    /**
     * Deprecated together with its setter. Data placed only in this map never shows in debug
     * output.
     */
    @Deprecated
    public Map<String, String> getAdditionalDataFromTerminal() {
        return additionalDataFromTerminal;
    }

    @Deprecated
    public void setAdditionalDataFromTerminal(
            final Map<String, String> additionalDataFromTerminal) {
        this.additionalDataFromTerminal = additionalDataFromTerminal;
    }

	public Map<String, String> getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(final Map<String, String> additionalData) {
		this.additionalData = additionalData;
	}

	/**
	 * @return the resultCode
	 */
	public PosResultCode getResultCode() {
		return resultCode;
	}

	/**
	 * @param resultCode
	 *            the resultCode to set
	 */
	public void setResultCode(final PosResultCode resultCode) {
		this.resultCode = resultCode;
	}

	/**
	 * Tender reference, request reference and state are always written, as "null" when unset.
	 * authCode, each receipt, additionalData, refusalReason and resultCode appear only when
	 * non-null, and the poll interval closes the text.
	 */
	public String debug() {
		final StringBuilder sb = new StringBuilder();
		sb.append("\n\nStatusTenderResponse\n");
		sb.append("--------------------\n");

		sb.append("Tender Reference               : " + this.tenderReference
		    + "\n");
		sb.append("Request Reference              : " + this.requestReference
		    + "\n");
		sb.append("State                          : " + this.state + "\n");
		if (this.authCode != null) {
			sb.append("Authorisation Code             : " + this.authCode
			    + "\n");
		}
		// Each receipt renders through Receipt.debug; only the merchant receipt is preceded by a
		// blank line.
		if (this.merchantReceipt != null) {
			sb.append("\nMerchant Receipt: " + this.merchantReceipt.debug()
			    + "\n");
		}
		if (this.cardHolderReceipt != null) {
			sb.append("Cardholder Receipt: " + this.cardHolderReceipt.debug()
			    + "\n");
		}

		// Each map entry becomes one indented key=value line in the map's own iteration order. An
		// empty map prints just the heading.
		if (this.additionalData != null) {
			sb.append("Additional data                :\n");
			for (final Map.Entry<String, String> me : this.additionalData
			    .entrySet()) {
				sb.append("                                 " + me.getKey() + "="
				    + me.getValue() + "\n");
			}
		}

		if (this.refusalReason != null) {
			sb.append("Refusal reason                 : " + this.refusalReason
			    + "\n");
		}
		// name() is used so the printed text is the declared constant name even if PosResultCode
		// overrides toString.
		if (this.resultCode != null) {
			sb.append("Result code                    : " + this.resultCode.name()
			    + "\n");
		}
		sb.append("Next Tender Status Poll Seconds: "
		    + this.nextTenderStatusPollSeconds + "\n");

		return sb.toString();
	}

	public String getRefusalReason() {
		return refusalReason;
	}

	public void setRefusalReason(final String refusalReason) {
		this.refusalReason = refusalReason;
	}
}
