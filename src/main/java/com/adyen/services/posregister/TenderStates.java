/*
 * Lists the states of a tender, among them card reading, application selection, gratuity and DCC
 * prompts, PIN entry, receipt printing, referral and signature checks, and the APPROVED, DECLINED,
 * CANCELLED, ERROR and ACKNOWLEDGED outcomes. The class annotation marks 12 constants as added in
 * version 9 or 10, each naming TENDER_CREATED or PROCESSING_TENDER as its beforeAdded value.
 */
package com.adyen.services.posregister;

import org.adyen.mvesoap.annotations.SoapEnumVersion;
import org.adyen.mvesoap.annotations.SoapEnumVersions;

/**
 * List of states of a tender
 */
@SoapEnumVersions(values = {@SoapEnumVersion(
    addedInVersion = 9, beforeAdded = "TENDER_CREATED", in = "CARD_INSERTED"),
    @SoapEnumVersion(addedInVersion = 9, beforeAdded = "TENDER_CREATED", in = "CARD_SWIPED"),
    @SoapEnumVersion(addedInVersion = 9, beforeAdded = "TENDER_CREATED", in = "WAIT_FOR_APP_SELECTION"),
    @SoapEnumVersion(addedInVersion = 9, beforeAdded = "TENDER_CREATED", in = "APPLICATION_SELECTED"),
    @SoapEnumVersion(addedInVersion = 9, beforeAdded = "PROCESSING_TENDER", in = "WAIT_FOR_PIN"),
    @SoapEnumVersion(addedInVersion = 9, beforeAdded = "PROCESSING_TENDER", in = "PIN_DIGIT_ENTERED"),
    @SoapEnumVersion(addedInVersion = 9, beforeAdded = "PROCESSING_TENDER", in = "ASK_GRATUITY"),
    @SoapEnumVersion(addedInVersion = 9, beforeAdded = "TENDER_CREATED", in = "GRATUITY_ENTERED"),
    @SoapEnumVersion(addedInVersion = 9, beforeAdded = "TENDER_CREATED", in = "PIN_ENTERED"),
    @SoapEnumVersion(addedInVersion = 10, beforeAdded = "TENDER_CREATED", in = "ASK_DCC"),
    @SoapEnumVersion(addedInVersion = 10, beforeAdded = "TENDER_CREATED", in = "DCC_ACCEPTED"),
    @SoapEnumVersion(addedInVersion = 10, beforeAdded = "TENDER_CREATED", in = "DCC_REJECTED")})
public enum TenderStates {
	// Constants compare and get ordinal() by declaration order, so inserting or moving one shifts
	// every later ordinal. For example, WAIT_FOR_PIN is annotated as added in 9 with
	// PROCESSING_TENDER as beforeAdded, while ASK_DCC is added in 10 with TENDER_CREATED.
	INITIAL,
	TENDER_CREATED,
	CARD_INSERTED, 
	CARD_SWIPED, 
	WAIT_FOR_APP_SELECTION, 
	APPLICATION_SELECTED, 
	
	WAIT_FOR_AMOUNT_ADJUSTMENT, 
	ASK_GRATUITY, 
	GRATUITY_ENTERED, 
	
	ASK_DCC, 
	DCC_ACCEPTED, 
	DCC_REJECTED,
	
	PROCESSING_TENDER, 
	WAIT_FOR_PIN, 
	PIN_DIGIT_ENTERED, 

	PIN_ENTERED,
	PROVIDE_CARD_DETAILS, 
	CARD_DETAILS_PROVIDED, 
	PRINT_RECEIPT, 
	RECEIPT_PRINTED, 
	REFERRAL, 
	REFERRAL_CHECKED, 
	CHECK_SIGNATURE, 
	SIGNATURE_CHECKED, 
	ADDITIONAL_DATA_AVAILABLE, 
	ERROR, 
	APPROVED, 
	DECLINED, 
	CANCELLED,
	/**
	 * Used to acknowledge that the process is completed.
	 */
	ACKNOWLEDGED;
}
