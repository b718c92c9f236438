/*
 * Holds the answer to a receipt print request: a print outcome, an error code and message, and the
 * request reference. The outcome is kept in two enums with the same constants, status and
 * printStatus. setStatus fills both through fillStatus, while setPrintStatus changes only
 * printStatus and leaves status as it was. debug reads both fields to decide whether the error
 * details are shown.
 */
package com.adyen.services.posregister;

import org.adyen.mvesoap.annotations.SoapVersion;

public class PrintReceiptResponse {

	public enum Status {
		Printed,
		Error
	}
	
	public enum PrintStatus {
		Printed,
		Error
	}
	
	// the values are set in the fillStatus method
	@SoapVersion(removedInVersion = 6)
	private Status status;
	
	@SoapVersion(addedInVersion = 6)	
	private PrintStatus printStatus;
	
	private String errorCode;
	private String errorMessage;	
	private String requestReference;
	
	// keeps printStatus in step with the older status field
	private void fillStatus(Status theStatus) {
		// The argument must not be null. status is assigned first, then the switch on a null enum
		// throws NullPointerException, which leaves printStatus unchanged.
		this.status = theStatus;
		switch(theStatus)	
		{
		case Printed:
			this.printStatus = PrintStatus.Printed;
			break;
		case Error:
			this.printStatus = PrintStatus.Error;				
			break;
		default:
			break;
		}
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(final Status status) {
		fillStatus(status);
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(final String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(final String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getRequestReference() {
		return requestReference;
	}

	public void setRequestReference(final String requestReference) {
		this.requestReference = requestReference;
	}

	public String debug() {
		final StringBuilder sb = new StringBuilder();
		sb.append("\n\nPrintReceiptResponse\n");
		sb.append("--------------------\n");
		sb.append("Status                         : " + this.status + "\n");
		sb.append("PrintStatus                    : " + this.printStatus + "\n");

		// Error details appear when either field is Error. For example, status Printed with
		// printStatus Error still prints the code and message, and two null fields print neither.
		if ((this.status != null && this.status.name().equals(Status.Error.name()))
		    || (this.printStatus != null && this.printStatus.name().equals(PrintStatus.Error.name()))) {
			sb.append("Error Code                     : " + this.errorCode + "\n");
			sb.append("Error Message                  : " + this.errorMessage + "\n");
		}

		return sb.toString();
	}

	/**
	 * @return the printStatus
	 */
	public PrintStatus getPrintStatus() {
		return printStatus;
	}

	/**
	 * @param printStatus
	 *            the printStatus to set
	 */
	public void setPrintStatus(final PrintStatus printStatus) {
		this.printStatus = printStatus;
	}
}
