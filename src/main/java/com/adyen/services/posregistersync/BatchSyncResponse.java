/*
 * Reports the result of a batch sync request as a status, either a rejection or an error code with
 * a message, and the PSP reference. fillRejection and fillError each set the status together with
 * the matching code and message, storing the enum name as a string. mostImportant lets a caller
 * reduce several rejection codes to the one with the lowest ordinal.
 */
package com.adyen.services.posregistersync;

import javax.xml.bind.annotation.XmlElement;

public class BatchSyncResponse {
	
	public enum BatchSyncStatus {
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

	public enum RejectionCodes  {
		Internal,
		TerminalConfigurationProblem,
		ParsingFailed;
		
		/**
		 * A lower ordinal ranks higher: ParsingFailed.mostImportant(Internal) returns Internal
		 * because 0 < 2, while a null or equal argument returns this unchanged.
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
	private BatchSyncStatus status;
	
	private String rejectionCode;
	private String rejectionMessage;
	private String errorCode;
	private String errorMessage;
	
	@XmlElement(required = true)
	private String pspReference;		// The PSP Reference linked to the sync request
	
	
	/**
	 * Sets FULLY_REJECTED when fully is true and PARTIAL_REJECTED otherwise. Error fields set
	 * earlier by fillError are left as they are, and a null rejectionCode throws
	 * NullPointerException at name().
	 */
	public void fillRejection(boolean fully, RejectionCodes rejectionCode, String rejectionMessage){
		if (fully){
			this.status = BatchSyncStatus.FULLY_REJECTED; 
		} else {
			this.status = BatchSyncStatus.PARTIAL_REJECTED;
		}
		
		this.rejectionCode = rejectionCode.name();
		this.rejectionMessage = rejectionMessage;
	}
	
	public void fillError(ErrorCodes errorCode, String errorMessage){
		this.status = BatchSyncStatus.ERROR;

		this.errorCode = errorCode.name();
		this.errorMessage = errorMessage;
	}

	public BatchSyncStatus getStatus() {
		return status;
	}

	public void setStatus(BatchSyncStatus status) {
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

	public String getPspReference() {
		return pspReference;
	}

	public void setPspReference(String pspReference) {
		this.pspReference = pspReference;
	}
}
