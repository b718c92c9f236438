/*
 * Holds the inputs and results of one terminal transaction in mutable fields that callers read and
 * write through getters and setters. The static createTransactionData builds a new instance from a
 * TransactionRequest: it fixes the tender options, adds request metadata to the additional data
 * map, and copies the references, amounts and any recurring contract. Fields the factory does not
 * touch keep their Java defaults (null, false or 0) until a setter assigns them. debug, which
 * toString also uses, renders the current state as a multi-line text block and leaves out most
 * unset fields.
 */
package com.adyen.adyenpos.transactionapi;

import android.location.Location;

import com.adyen.library.ProcessingState;
import com.adyen.library.TransactionRequest;
import com.adyen.library.util.Util;
import com.adyen.services.common.Amount;
import com.adyen.services.payment.Recurring;
import com.adyen.services.posregister.AttendantActionResultCodes;
import com.adyen.services.posregister.CreateTenderRequest;
import com.adyen.services.posregister.ModifyStates;
import com.adyen.services.posregister.PosResultCode;
import com.adyen.services.posregister.TenderOptions;
import com.adyen.services.posregister.TenderStates;
import com.adyen.util.Text;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class hosts the parameters sent to or being received from the serviceAPI for the
 * purpose of carrying out a single transaction (payment authorisation, refund, cancel etc)
 *
 */
public class TransactionData {

	/**
	 * Set by the factory from the request's value and currency code, even when that value is zero.
	 */
	private Amount amount;					//requested amount
	private CreateTenderRequest.TransactionTypes transactionType;
	private String merchantReference;
	private String requestReference;
	private String tenderReference;
	private String shopperReference;	// customer account ID
	private String shopperEmail;

	//extra data from terminal
	private byte[] swipeKSN;
	private byte[] swipeTrack1;
	private byte[] swipeTrack2;
	/**
	 * debug prints only the length of this array, never its contents.
	 */
	private byte[] signatureData;		// signature
	private String AID;						// card identifier
	private String applicationPreferredName;
	private String cardSummary;
	private String expiryMonth;
	private String expiryYear;
	private String cardHolderName;			// name on card
	private String cardAlias;	//Card Alias if any
	private String cardIssuerCountryId;
	private String cardBin;  //Card's BIN
	private String cardType; //Card Type

	/**
	 * Neither date is set by the factory, so both stay null until their setters are called.
	 */
	private Date dateStarted;
	private Date dateSubmitted;

	private String authCode;				// authorisation code
	private String refusalReason;
	private String errorCode;
	private String errorMessage;
	private String tid;  // terminal ID

    /**
     * Exposed through getFinalState and setFinalState, not through accessors named after the
     * field.
     */
    private TenderStates finalTenderState;
    private ProcessingState processingState;
    /**
     * Exposed through getResultCode and setResultCode.
     */
    private PosResultCode posResultCode;

	/**
	 * Defaults to false, and debug always prints it as the text true or false.
	 */
	private boolean process;

	/**
	 * The factory fills this only when the request's gratuity value is non-zero and its gratuity
	 * currency is non-empty; otherwise it stays null.
	 */
	private Amount gratuityAmount;
	private Amount authorisedAmount;	//the amount on the authorisation
    private Amount adjustedAmount;

	/**
	 * debug prints this under the label pspReference on every call, and prints it a second time
	 * under its own name when it is non-empty.
	 */
	private String transactionReferenceNumber; // PSP Reference
	/**
	 * For factory-built instances, the list always begins with ResetCurrentTender and
	 * AttendantActionHandler.
	 */
	private List<TenderOptions> tenderOptions;
	/**
	 * Never set by the factory; debug skips it while it is null.
	 */
	private Map<String, String> additionalDataFromTerminal;

	/**
	 * Request-side metadata that the factory builds; it is separate from the terminal map above.
	 */
	private Map<String, String> additionalData;
	private Recurring recurring;
	private ModifyStates modifyState;
	private AttendantActionResultCodes attendantActionResult;

	/**
	 * These fields are not filled by the factory, which writes the request's coordinates as
	 * strings into additionalData instead.
	 */
	private Long longitude;
	private Long latitude;

	/**
	 * Defaults to 0 and is changed only through setTaxPercentage.
	 */
	private int taxPercentage;

	/**
	 * Keys under which the factory stores values in additionalData.
	 */
	private static final String ADDITIONAL_DATA_SHOPPER_LOCALE = "shopper.locale";
	private static final String ADDITIONAL_DATA_LATITUDE = "location.latitude";
	private static final String ADDITIONAL_DATA_LONGITUDE = "location.longitude";
	private static final String ADDITIONAL_DATA_TIMESTAMP = "timestamp";
	/**
	 * Additional data key asking for payment verification data to be populated.
	 */
	private static final String ADDITIONAL_DATA_PAYMENTVERIFICATIONDATA = "paymentverificationdata";

    /**
     * With a null request, returns an instance whose fields all keep their defaults, so callers
     * get null for the amount, options and additional data rather than an exception.
     */
    public static TransactionData createTransactionData(TransactionRequest tr) {
        TransactionData data = new TransactionData();
        if (tr != null) {

            // The two fixed options come first, followed by the request's options in their
            // original order. Only KeyedEntry, AskGratuity, BypassPin, GetAdditionalData and
            // ReceiptHandler are copied; the default branch drops every other value. Each
            // occurrence is appended, so duplicates in the request stay duplicated. For example, a
            // request with [BypassPin, AskGratuity] yields [ResetCurrentTender,
            // AttendantActionHandler, BypassPin, AskGratuity].
            List<TenderOptions> tenderOptions = new ArrayList<TenderOptions>();
            tenderOptions.add(TenderOptions.ResetCurrentTender);
            tenderOptions.add(TenderOptions.AttendantActionHandler);
            if (tr.getTenderOptions() != null) {
                for (TenderOptions option : tr.getTenderOptions()) {
                    switch (option) {
                        case KeyedEntry:
                            tenderOptions.add(TenderOptions.KeyedEntry);
                            break;

                        case AskGratuity:
                            tenderOptions.add(TenderOptions.AskGratuity);
                            break;

                        case BypassPin:
                            tenderOptions.add(TenderOptions.BypassPin);
                            break;

                        case GetAdditionalData:
                            tenderOptions.add(TenderOptions.GetAdditionalData);
                            break;

                        case ReceiptHandler:
                            tenderOptions.add(TenderOptions.ReceiptHandler);
                            break;

                        default:
                            break;
                    }
                }
            }

            // Every factory-built map holds the UTC timestamp and the payment verification key set
            // to "populate". The locale and coordinate keys are added only when they have
            // non-empty values.
            Map<String, String> additionalData = new HashMap<String, String>();
            additionalData.put(TransactionData.ADDITIONAL_DATA_TIMESTAMP, TransactionData.getUTCFormatDateString());
            additionalData.put(TransactionData.ADDITIONAL_DATA_PAYMENTVERIFICATIONDATA,"populate");
            if(!Text.isEmptyOrNull(tr.getShopperLocale())){
                additionalData.put(TransactionData.ADDITIONAL_DATA_SHOPPER_LOCALE, tr.getShopperLocale());
            }
            // An outputType of 0 is Location.FORMAT_DEGREES, which gives decimal degrees as a
            // string. Location.convert throws IllegalArgumentException for a NaN coordinate or one
            // outside -180 to 180, and that exception propagates out of the factory. Because the
            // string is formatted with the default locale, a latitude of 52.37 can come back as
            // "52,37"; the replace below turns it into "52.37".
            String latitude = Location.convert(tr.getLatitude(), 0);
            String longitude = Location.convert(tr.getLongitude(), 0);
            if(!Text.isEmptyOrNull(latitude)){
                // normalise the decimal separator to '.'
                additionalData.put(TransactionData.ADDITIONAL_DATA_LATITUDE, latitude.replace(',', '.'));
            }
            if(!Text.isEmptyOrNull(longitude)){
                // normalise the decimal separator to '.'
                additionalData.put(TransactionData.ADDITIONAL_DATA_LONGITUDE, longitude.replace(',', '.'));
            }
            // When the vendor description is null or empty, the merchant reference falls back to a
            // fresh UTC timestamp. That timestamp comes from a separate call, so near a second
            // boundary it can differ from the one stored under the timestamp key.
            data.merchantReference =
                    (Text.isEmptyOrNull(tr.getVendorDescription()))?getUTCFormatDateString():tr.getVendorDescription();
            data.amount = new Amount(tr.getValue(), tr.getCurrencyCode());
            // Both conditions must hold: a non-zero gratuity without a currency, or a currency
            // with a zero gratuity, leaves gratuityAmount null.
            if (tr.getGratuityValue() != 0 && !Text.isEmptyOrNull(tr.getGratuityCurrencyCode())) {
                data.gratuityAmount = new Amount(tr.getGratuityValue(), tr.getGratuityCurrencyCode());

            }
            // The setters below store the local list and map by reference, so the instance owns
            // these collections from this point on.
            data.setTransactionType(tr.getTransactionType());
            data.setTenderOptions(tenderOptions);
            data.setAdditionalData(additionalData);
            data.setShopperEmail(tr.getShopperEmail());
            data.setShopperReference(tr.getShopperReference());
            // A Recurring object is attached only when a contract name is given, and its detail
            // name is always set to the empty string.
            if (!Text.isEmptyOrNull(tr.getRecurringContract())) {
                Recurring recurring = new Recurring();
                recurring.setContract(tr.getRecurringContract());
                recurring.setRecurringDetailName("");
                data.setRecurring(recurring);
            }

        }

        return data;
    }

    /**
     * Returns the current time with second precision in the pattern yyyy-MM-dd'T'HH:mm:ss'Z', with
     * the zone forced to UTC. Each call creates its own SimpleDateFormat, so no formatter is
     * shared between threads. Locale.US keeps the digits ASCII whatever the device locale is.
     */
    public static String getUTCFormatDateString() {
        SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date now = new Date();

        // format dates
        return dateFormatUTC.format(now);
    }

	public String getTenderReference() {
		return tenderReference;
	}
	public void setTenderReference(String tenderReference) {
		this.tenderReference = tenderReference;
	}
	public String getMerchantReference() {
		return merchantReference;
	}
	public String getRequestReference() {
		return requestReference;
	}
	public void setRequestReference(String requestReference) {
		this.requestReference = requestReference;
	}
	public void setMerchantReference(String merchantReference) {
		this.merchantReference = merchantReference;
	}

	public String getShopperReference() {
		return shopperReference;
	}
	public void setShopperReference(String shopperReference) {
		this.shopperReference = shopperReference;
	}

	public Date getDateStarted() {
		return dateStarted;
	}
	public void setDateStarted(Date dateStarted) {
		this.dateStarted = dateStarted;
	}
	public Date getDateSubmitted() {
		return dateSubmitted;
	}
	public void setDateSubmitted(Date dateSubmitted) {
		this.dateSubmitted = dateSubmitted;
	}
	public String getShopperEmail() {
		return shopperEmail;
	}
	public void setShopperEmail(String shopperEmail) {
		this.shopperEmail = shopperEmail;
	}
	public CreateTenderRequest.TransactionTypes getTransactionType() {
		return transactionType;
	}
	public void setTransactionType(CreateTenderRequest.TransactionTypes transactionType) {
		this.transactionType = transactionType;
	}
	public Amount getAdjustedAmount() {
		return adjustedAmount;
	}
	public void setAdjustedAmount(Amount adjustedAmount) {
		this.adjustedAmount = adjustedAmount;
	}

	public Amount getGratuityAmount() {
		return gratuityAmount;
	}

	public void setGratuityAmount(Amount gratuityAmount) {
		this.gratuityAmount = gratuityAmount;
	}

	public Amount getAuthorisedAmount() {
		return authorisedAmount;
	}
	public void setAuthorisedAmount(Amount authorisedAmount) {
		this.authorisedAmount = authorisedAmount;
	}
	public ModifyStates getModifyState() {
		return modifyState;
	}
	public void setModifyState(ModifyStates modifyState) {
		this.modifyState = modifyState;
	}
	public boolean getProcess() {
		return process;
	}
	public void setProcess(boolean process) {
		this.process = process;
	}
	public String getAuthCode() {
		return authCode;
	}
	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
	public String getRefusalReason() {
		return refusalReason;
	}
	public void setRefusalReason(String refusalReason) {
		this.refusalReason = refusalReason;
	}
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public byte[] getSwipeKSN() {
		return swipeKSN;
	}
	public void setSwipeKSN(byte[] swipeKSN) {
		this.swipeKSN = swipeKSN;
	}
	public byte[] getSwipeTrack1() {
		return swipeTrack1;
	}
	public void setSwipeTrack1(byte[] swipeTrack1) {
		this.swipeTrack1 = swipeTrack1;
	}
	public byte[] getSwipeTrack2() {
		return swipeTrack2;
	}
	public void setSwipeTrack2(byte[] swipeTrack2) {
		this.swipeTrack2 = swipeTrack2;
	}
	public Amount getAmount() {
		return amount;
	}
	public void setAmount(Amount amount) {
		this.amount = amount;
	}
	public Recurring getRecurring() {
		return recurring;
	}

	/**
	 * The parameter name says contract, but the whole Recurring object is stored, not only its
	 * contract string.
	 */
	public void setRecurring(Recurring recurringContract) {
		this.recurring = recurringContract;
	}
	public List<TenderOptions> getTenderOptions() {
		return tenderOptions;
	}

	public void setTenderOptions(List<TenderOptions> tenderOptions) {
		this.tenderOptions = tenderOptions;
	}

	public Map<String, String> getAdditionalDataFromTerminal() {
		return additionalDataFromTerminal;
	}

	public void setAdditionalDataFromTerminal(Map<String, String> additionalDataFromTerminal) {
		this.additionalDataFromTerminal = additionalDataFromTerminal;
	}

	public Map<String, String> getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(Map<String, String> additionalData) {
		this.additionalData = additionalData;
	}

	public Long getLongitude() {
		return longitude;
	}

	public void setLongitude(Long longitude) {
		this.longitude = longitude;
	}

	public Long getLatitude() {
		return latitude;
	}

	public void setLatitude(Long latitude) {
		this.latitude = latitude;
	}

	public int getTaxPercentage() {
		return taxPercentage;
	}

	public void setTaxPercentage(int taxPercentage) {
		this.taxPercentage = taxPercentage;
	}

	public byte[] getSignatureData() {
		return signatureData;
	}

	public void setSignatureData(byte[] signatureData) {
		this.signatureData = signatureData;
	}

	public String getTransactionReferenceNumber() {
		return transactionReferenceNumber;
	}

	public void setTransactionReferenceNumber(String transactionReferenceNumber) {
		this.transactionReferenceNumber = transactionReferenceNumber;
	}

	public String getAID() {
		return AID;
	}

	public void setAID(String AID) {
		this.AID = AID;
	}

	public String getApplicationPreferredName() {
		return applicationPreferredName;
	}

	public void setApplicationPreferredName(String applicationPreferredName) {
		this.applicationPreferredName = applicationPreferredName;
	}

	public String getCardSummary() {
		return cardSummary;
	}

	public void setCardSummary(String cardSummary) {
		this.cardSummary = cardSummary;
	}

	public String getExpiryMonth() {
		return expiryMonth;
	}

	public void setExpiryMonth(String expiryMonth) {
		this.expiryMonth = expiryMonth;
	}

	public String getExpiryYear() {
		return expiryYear;
	}

	public void setExpiryYear(String expiryYear) {
		this.expiryYear = expiryYear;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public String getCardIssuerCountryId() {
		return cardIssuerCountryId;
	}

	public void setCardIssuerCountryId(String cardIssuerCountryId) {
		this.cardIssuerCountryId = cardIssuerCountryId;
	}

	public String getCardBin() {
		return cardBin;
	}

	public void setCardBin(String cardBin) {
		this.cardBin = cardBin;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getCardAlias() {
		return cardAlias;
	}

	public void setCardAlias(String cardAlias) {
		this.cardAlias = cardAlias;

	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	/**
	 * Returns the value of finalTenderState.
	 */
	public TenderStates getFinalState() {
        return finalTenderState;
    }

    public void setFinalState(TenderStates finalState) {
        this.finalTenderState = finalState;
    }

    public ProcessingState getProcessingState() {
        return processingState;
    }

    public void setProcessingState(ProcessingState processingState) {
        this.processingState = processingState;
    }

    /**
     * Returns the value of posResultCode.
     */
    public PosResultCode getResultCode() {
        return posResultCode;
    }

    public void setResultCode(PosResultCode resultCode) {
        this.posResultCode = resultCode;
    }

    /**
     * Builds the summary in a fixed order. The references, email and transaction type are always
     * printed, even as "null". Amounts, recurring, collections and states are printed only when
     * non-null, and the string fields further down only when non-empty. The swipe data, card
     * alias, BIN, type, issuer country, tid, dates, coordinates and tax percentage are not
     * included.
     */
    public String debug() {
		StringBuilder sb = new StringBuilder();
		sb.append("Transaction Data\n");
		sb.append("----------------\n");

		sb.append("merchantReference            : " + merchantReference + "\n");
		sb.append("tenderReference              : " + tenderReference + "\n");
		sb.append("requestReference             : " + requestReference + "\n");
		sb.append("shopperReference             : " + shopperReference + "\n");
		sb.append("pspReference                 : " + transactionReferenceNumber + "\n");
		sb.append("shopperEmail                 : " + shopperEmail + "\n");
		sb.append("transactionType              : " + transactionType + "\n");
		if (amount != null)
			sb.append("amount                       : " + amount + "\n");
		if (authorisedAmount != null)
			sb.append("authorisedAmount           : " + authorisedAmount + "\n");
		if (adjustedAmount != null)
			sb.append("adjustedAmount               : " + adjustedAmount + "\n");
		if (gratuityAmount != null)
			sb.append("gratuityAmount               : " + gratuityAmount + "\n");
		if (recurring != null)
			sb.append("recurringContract            : " + recurring + "\n");

		// Each tender option gets its own line in list order. The two maps are HashMaps when the
		// factory builds them, so their lines come out in no fixed order. Each map value is passed
		// through Util.getCondensedString before it is printed.
		if (tenderOptions != null)
			for (TenderOptions item : tenderOptions)
				sb.append("tenderOption                 : " + item + "\n");
		if (additionalDataFromTerminal != null)
			for (Map.Entry<String, String> item : additionalDataFromTerminal.entrySet())
				sb.append("additional data from terminal: " + item.getKey() + "=" + Util.getCondensedString(item.getValue()) + "\n");
		if (additionalData != null)
			for (Map.Entry<String, String> item : additionalData.entrySet())
				sb.append("additional data              : " + item.getKey() + "=" + Util.getCondensedString(item.getValue()) + "\n");
		sb.append("\n");
		// name() prints the enum constant's declared name, whatever its toString returns.
		if (modifyState != null)
			sb.append("modifyState                  : " + modifyState.name() + "\n");
		if (attendantActionResult != null)
			sb.append("attendantActionResult        : " + getAttendantActionResult() + "\n");
		sb.append("process                      : " + (process?"true":"false") + "\n");
		sb.append("\n");
		if (finalTenderState != null)
			sb.append("finalTenderState             : " + finalTenderState + "\n");
		if (processingState != null)
			sb.append("processingState             : " + processingState + "\n");
        if(posResultCode != null)
		    sb.append("posResultCode                : " + posResultCode + "\n");

		if (!Text.isEmptyOrNull(authCode))
			sb.append("authCode                     : " + authCode + "\n");
		if (!Text.isEmptyOrNull(refusalReason))
			sb.append("refusalReason                : " + refusalReason + "\n");
		if (!Text.isEmptyOrNull(transactionReferenceNumber))
			sb.append("transactionReferenceNumber   : " + transactionReferenceNumber + "\n");

		if (!Text.isEmptyOrNull(AID))
			sb.append("AID                          : " + AID + "\n");
		if (!Text.isEmptyOrNull(applicationPreferredName))
			sb.append("applicationPreferredName     : " + applicationPreferredName + "\n");
		if (!Text.isEmptyOrNull(cardSummary))
			sb.append("cardSummary                  : " + cardSummary + "\n");
		if (!Text.isEmptyOrNull(expiryMonth))
			sb.append("expiryMonth                  : " + expiryMonth + "\n");
		if (!Text.isEmptyOrNull(expiryYear))
			sb.append("expiryYear                   : " + expiryYear + "\n");
		if (!Text.isEmptyOrNull(cardHolderName))
			sb.append("cardHolderName               : " + cardHolderName + "\n");

		if (signatureData != null)
			sb.append("signatureData                : " + signatureData.length + " bytes\n");
		// errorMessage is printed only alongside a non-empty errorCode, even when it is set on its
		// own.
		if (!Text.isEmptyOrNull(errorCode)) {
			sb.append("errorCode                    : " + errorCode + "\n");
			sb.append("errorMessage                 : " + errorMessage + "\n");
		}

		sb.append("----------------\n");

		return sb.toString();
	}

	/**
	 * Delegating to debug means string concatenation or logging of this object produces the full
	 * multi-line block.
	 */
	@Override
	public String toString() {
		return debug();
	}

	/**
	 * Not set by the factory; debug prints it only when it is non-null.
	 */
	public AttendantActionResultCodes getAttendantActionResult() {
		return attendantActionResult;
	}

	public void setAttendantActionResult(AttendantActionResultCodes attendantActionResult) {

		this.attendantActionResult = attendantActionResult;
	}
	}
