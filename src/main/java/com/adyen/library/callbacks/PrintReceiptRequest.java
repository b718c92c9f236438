/*
 * Carries what a host needs to print a transaction receipt: the cardholder and merchant Receipt
 * objects, two merchant name lines and a StatusTenderResponse stored through setOtherFields. Most
 * getters read one key from that response's additional-data map. concatFields strings those values
 * into an &-separated key=value text in which only the free-text fields are URL-encoded.
 * setOtherFields must be called before the field getters, concatFields, debug or toString, since
 * all of them dereference the stored response.
 */
package com.adyen.library.callbacks;

import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.StatusTenderResponse;
import com.adyen.services.posregister.Receipt;
import com.adyen.util.Text;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * This class represents the receipt that needs to be printed. It contains
 * two different Receipt objects, one for the cardholder and one for the
 * merchant. Either Receipt object might be null.
 * 
 */
public class PrintReceiptRequest extends GenericCallbackRequest {

    private static final String tag = "adyen-lib-" + PrintReceiptRequest.class.getSimpleName();

	/**
	 * Card BIN that is reported under its own card scheme
	 */
	private static final String CARDBIN_BIJENKORF = "510008";

	/**
	 * Scheme name that getCardScheme reports in place of the card type when the card BIN matches
	 * the constant above.
	 */
	private static final String CARDSCHEME_BIJENKORF = "Bijenkorf";
	/**
	 * Charset name passed to URLEncoder for the four free-text fields in concatFields.
	 */
	private static final String UTF_8 = "UTF-8";

	/**
	 * Either receipt may be null; debug simply leaves a null one out.
	 */
	private Receipt cardholderReceipt;
	private Receipt merchantReceipt;

	/**
	 * Merchant name lines, URL-encoded by concatFields; a null or empty line is sent as an empty
	 * value.
	 */
	private String merchantname1;
	private String merchantname2;

	/**
	 * Only stored and returned by the deprecated accessors; no shown code reads them otherwise.
	 */
	private List<String> formattedCardholderReceipt;
	private List<String> formattedMerchantReceipt;

	/**
	 * Exposed only through its own accessors; the field getters and concatFields read the map of
	 * statusTenderResponse, not this one.
	 */
	private Map<String, String> additionalData;

	/**
	 * Source of nearly every printed field; null until setOtherFields is called.
	 */
	private StatusTenderResponse statusTenderResponse;

    public Map<String, String> getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(Map<String, String> additionalData) {
		this.additionalData = additionalData;
	}
	
	public Receipt getCardholderReceipt() {
		return cardholderReceipt;
	}

	public void setCardholderReceipt(Receipt cardholderReceipt) {
		this.cardholderReceipt = cardholderReceipt;
	}

	public Receipt getMerchantReceipt() {
		return merchantReceipt;
	}

	public void setMerchantReceipt(Receipt merchantReceipt) {
		this.merchantReceipt = merchantReceipt;
	}

	public String getMerchantname1() {
		return merchantname1;
	}

	public void setMerchantname1(String merchantname1) {
		this.merchantname1 = merchantname1;
	}

	public String getMerchantname2() {
		return merchantname2;
	}

	public void setMerchantname2(String merchantname2) {
		this.merchantname2 = merchantname2;
	}
	
	@Deprecated
	public List<String> getFormattedCardholderReceipt() {
		return formattedCardholderReceipt;
	}

	@Deprecated
	public void setFormattedCardholderReceipt(List<String> formattedCardholderReceipt) {
		this.formattedCardholderReceipt = formattedCardholderReceipt;
	}

	@Deprecated
	public List<String> getFormattedMerchantReceipt() {
		return formattedMerchantReceipt;
	}

	@Deprecated
	public void setFormattedMerchantReceipt(List<String> formattedMerchantReceipt) {
		this.formattedMerchantReceipt = formattedMerchantReceipt;
	}


	/**
	 * When the map or its txdate entry is missing, falls back to the current epoch time in
	 * milliseconds as a decimal string, so the result is never null but is then a millisecond
	 * count rather than the terminal's date text.
	 */
	public String getTxDate() {
		return statusTenderResponse.getAdditionalData() == null || 
				statusTenderResponse.getAdditionalData().get("txdate") == null ? 
						Long.toString(System.currentTimeMillis()): statusTenderResponse.getAdditionalData().get("txdate");
	}

	/**
	 * Same fallback as getTxDate; each call reads the clock on its own, so the two fallback values
	 * can differ by a few milliseconds.
	 */
	public String getTxTime() {
		return statusTenderResponse.getAdditionalData() == null || 
				statusTenderResponse.getAdditionalData().get("txtime") == null ? 
						Long.toString(System.currentTimeMillis()): statusTenderResponse.getAdditionalData().get("txtime");
	}

	/**
	 * Unlike the date and time getters, this one and the plain map getters below expect the
	 * additional-data map to be present, and return null when their key is absent.
	 */
	public String getPreferredName() {
		return statusTenderResponse.getAdditionalData().get("applicationPreferredName");
	}

	public String getAID() {
		return statusTenderResponse.getAdditionalData().get("AID");
	}

	public String getMID() {
		return statusTenderResponse.getAdditionalData().get("mid");
	}

	public String getTID() {
		return statusTenderResponse.getAdditionalData().get( "tid");
	}

	public String getPosEntryMode() {
		return statusTenderResponse.getAdditionalData().get("posEntryMode");
	}

	public String getCardType() {
		return statusTenderResponse.getAdditionalData().get("cardType");
	}

	/**
	 * The card type is replaced only when getCardBin equals the BIN constant exactly. For example,
	 * cardBin "510008" yields the special scheme name, while any other BIN, or a null one, returns
	 * cardType unchanged.
	 */
	public String getCardScheme() {
		String cardtype = getCardType();
		if (CARDBIN_BIJENKORF.equals(getCardBin())) {
			cardtype = CARDSCHEME_BIJENKORF;
		}
		return cardtype;
	}

	/**
	 * Read from the response object itself, not from its additional-data map.
	 */
	public String getAuthCode() {
		return statusTenderResponse.getAuthCode();
	}

	/**
	 * Returns the cardSummary entry, which concatFields sends under that same key.
	 */
	public String getPAN() {
		return statusTenderResponse.getAdditionalData().get("cardSummary");
	}

	public String getPANSeq() {
		return statusTenderResponse.getAdditionalData().get("cardIssueNumber");
	}

	public String getEffectiveMonth() {
		return statusTenderResponse.getAdditionalData().get("startMonth");  
	}

	public String getEffectiveYear() {
		return statusTenderResponse.getAdditionalData().get("startYear");  
	}

	public String getExpiryMonth() {
		return statusTenderResponse.getAdditionalData().get("expiryMonth");  
	}

	public String getExpiryYear() {
		return statusTenderResponse.getAdditionalData().get("expiryYear");  
	}

	/**
	 * Like getAuthCode, taken from the response object directly rather than from the map.
	 */
	public String getTxRef() {
		return statusTenderResponse.getRequestReference();
	}

	public String getTxType() {
		return statusTenderResponse.getAdditionalData().get("transactionType");
	}

	public String getReference() {
		return statusTenderResponse.getAdditionalData().get("merchantReference");
	}

	public String getPosAuthAmountCurrency() {
		return statusTenderResponse.getAdditionalData().get("posAuthAmountCurrency"); 
	}

	public String getPosAuthAmountValue() {
		return statusTenderResponse.getAdditionalData().get("posAuthAmountValue"); 
	}

	/**
	 * The transactionReferenceNumber entry; concatFields sends it under the key pspReference.
	 */
	public String getPSPReference() {
		return statusTenderResponse.getAdditionalData().get("transactionReferenceNumber");
	}

	public String getOriginalAmount() {
		return statusTenderResponse.getAdditionalData().get("posOriginalAmountValue");
	}

	public String getAdditionalAmount() {
		return statusTenderResponse.getAdditionalData().get("posAdditionalAmountValue");
	}

	public String getIssuerCountry() {
		return statusTenderResponse.getAdditionalData().get("cardIssuerCountryId");
	}

	public String getCardBin() {
		return statusTenderResponse.getAdditionalData().get("cardBin");
	}

	public String getApplicationLabel() {
		return statusTenderResponse.getAdditionalData().get("applicationLabel");
	}

	public String getCardHolderName() {
		return statusTenderResponse.getAdditionalData().get("cardHolderName");
	}
	
	public String getCardHolderVerificationMethodResults() {
		return statusTenderResponse.getAdditionalData().get("cardHolderVerificationMethodResults");
	}

	/**
	 * Required before the field getters are used; it keeps the reference to the response passed
	 * in.
	 */
	public void setOtherFields(StatusTenderResponse statusTenderResponse) {
		this.statusTenderResponse = statusTenderResponse;
	}

	/**
	 * concatenates the other fields used for actually printing the receipt
	 * into a string of &-separated key=value pairs
	 */
	public String concatFields() {
        // Every pair, including the first, starts with '&', so the result begins with '&'. Values
        // from the plain getters are appended raw, so a missing entry becomes the text "null".
        StringBuffer buffer = new StringBuffer();
		buffer.append("&txdate=").append(getTxDate());
		buffer.append("&txtime=").append(getTxTime());
		buffer.append("&applicationPreferredName=").append(getPreferredName());

		buffer.append("&aidCode=").append(getAID());
		buffer.append("&mid=").append(getMID());
		buffer.append("&tid=").append( getTID());
		buffer.append("&posEntryMode=").append(getPosEntryMode());
		buffer.append("&cardType=").append(getCardType());
		// cardType and cardScheme differ only when the BIN matches the special constant.
		buffer.append("&cardScheme=").append(getCardScheme());

		buffer.append("&pspAuthCode=").append(getAuthCode());

		buffer.append("&cardSummary=").append(getPAN());
		buffer.append("&panseq=").append(getPANSeq());
		buffer.append("&startMonth=").append(getEffectiveMonth());
		buffer.append("&startYear=").append(getEffectiveYear());
		buffer.append("&expiryMonth=").append(getExpiryMonth());
		buffer.append("&expiryYear=").append(getExpiryYear());

		buffer.append("&tenderReference=").append(getTxRef());
		buffer.append("&transactionType=").append(getTxType());
		buffer.append("&amountCurrency=").append(getPosAuthAmountCurrency());
		buffer.append("&amountValue=").append(getPosAuthAmountValue());
		buffer.append("&pspReference=").append(getPSPReference());
		buffer.append("&originalAmount=").append(getOriginalAmount());
		buffer.append("&additionalAmount=").append(getAdditionalAmount());
		buffer.append("&issuerCountry=").append(getIssuerCountry());
		buffer.append("&cardBin=").append(getCardBin());
		buffer.append("&applicationLabel=").append(getApplicationLabel());

		try {
			// These four free-text values are URL-encoded, because raw '&', '=' or spaces in them
			// would split or merge pairs. A null or empty value becomes an empty string, not
			// "null".
			buffer.append("&merchantReference=").append(Text.isEmptyOrNull(getReference())? "" : URLEncoder.encode(getReference(), UTF_8));
			buffer.append("&cardHolderName=").append(Text.isEmptyOrNull(getCardHolderName())? "" : URLEncoder.encode(getCardHolderName(), UTF_8));
			buffer.append("&merchantname1=").append(Text.isEmptyOrNull(getMerchantname1())? "" : URLEncoder.encode(getMerchantname1(), UTF_8));
			buffer.append("&merchantname2=").append(Text.isEmptyOrNull(getMerchantname2())? "" : URLEncoder.encode(getMerchantname2(), UTF_8));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}

		// Sent raw, like the fields before the encoded block.
		buffer.append("&cardHolderVerficiationMethodResults=").append(getCardHolderVerificationMethodResults());

		return buffer.toString();
	}

	@Override
	public String toString() {
		return debug();
	}

	/**
	 * Builds its text from concatFields, so it needs setOtherFields to have been called first.
	 * Null receipts are skipped, while null merchant names print as "null".
	 */
	public String debug() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n\nPrintReceiptRequest\n");
		if (cardholderReceipt!= null) {
			sb.append("cardholderReceipt        : ").append(cardholderReceipt.debug()).append("\n");
		}
		if (merchantReceipt!= null) {
			sb.append("merchantReceipt        : ").append(merchantReceipt.debug()).append("\n");
		}
		sb.append("merchantname1        : ").append(merchantname1).append("\n");
		sb.append("merchantname2        : ").append(merchantname2).append("\n");
		sb.append("additionalData       : ").append(concatFields()).append("]");
		sb.append("-----------------------------\n");
		return sb.toString();
	}
}
