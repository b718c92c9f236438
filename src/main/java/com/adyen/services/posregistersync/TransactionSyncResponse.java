/*
 * Reports the result of syncing transactions as a status, either a rejection or an error code with
 * a message stored as enum names, and the PSP reference. Its rejection codes add
 * TerminalNotInPartialMode, which moves ParsingFailed to ordinal 3.
 */
package com.adyen.services.posregistersync;

import javax.xml.bind.annotation.XmlElement;

public class TransactionSyncResponse {

	public enum TransactionSyncStatus {
		ACCEPTED,
		PARTIAL_REJECTED,
		FULLY_REJECTED,
		ERROR
	}
	
	public enum ErrorCodes {
		Internal,
		NotAllowed,
		EmptySyncList
	}
	
	public enum RejectionCodes {
		Internal,
		TerminalConfigurationProblem,
		TerminalNotInPartialMode,
		ParsingFailed;
		
		/**
		 * Keeps the lower-ordinal code:
		 * TerminalNotInPartialMode.mostImportant(TerminalConfigurationProblem) returns
		 * TerminalConfigurationProblem since 1 < 2, and a null or equal argument returns this.
		 */
		public final RejectionCodes mostImportant(RejectionCodes otherRejectionCode) {
			if (otherRejectionCode != null && 
					otherRejectionCode.ordinal() < this.ordinal()){
				return otherRejectionCode;
			} else {
				return this;
			}
		}
	}
	
	@XmlElement(required = true)
	private TransactionSyncStatus status;
	
	private String rejectionCode;
	private String rejectionMessage;
	private String errorCode;
	private String errorMessage;
	
	@XmlElement(required = true)
	private String pspReference;		// The PSP Reference linked to the sync request

	/**
	 * Chooses FULLY_REJECTED or PARTIAL_REJECTED from fully and stores the code's name. A null
	 * code throws NullPointerException, and error fields set earlier stay as they were.
	 */
	public void fillRejection(boolean fully, RejectionCodes rejectionCode, String rejectionMessage){
		if (fully){
			this.status = TransactionSyncStatus.FULLY_REJECTED; 
		} else {
			this.status = TransactionSyncStatus.PARTIAL_REJECTED;
		}
		
		this.rejectionCode = rejectionCode.name();
		this.rejectionMessage = rejectionMessage;
	}
	
	/**
	 * Overwrites the status with ERROR but leaves any rejection code and message that are already
	 * set.
	 */
	public void fillError(ErrorCodes errorCode, String errorMessage){
		this.status = TransactionSyncStatus.ERROR;

		this.errorCode = errorCode.name();
		this.errorMessage = errorMessage;
	}
	
	public String getPspReference() {
		return pspReference;
	}

	public void setPspReference(String pspReference) {
		this.pspReference = pspReference;
	}

	public TransactionSyncStatus getStatus() {
		return status;
	}

	public void setStatus(TransactionSyncStatus status) {
		this.status = status;
	}

	public String getRejectionCode() {
		return rejectionCode;
	}

	public void setRejectionCode(String rejectionCode) {
		this.rejectionCode = rejectionCode;
	}

	public String getRejectionMessage() {
		return rejectionMessage;
	}

	public void setRejectionMessage(String rejectionMessage) {
		this.rejectionMessage = rejectionMessage;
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
}
