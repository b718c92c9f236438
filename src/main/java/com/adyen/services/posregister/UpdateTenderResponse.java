/*
 * Holds the outcome of a tender update request: the tender and request references, a result code,
 * and how many seconds to wait before polling the tender status again. A debug method renders
 * these values as labelled text.
 */
package com.adyen.services.posregister;

public class UpdateTenderResponse {
	
	/*
	 * The number of seconds you should wait before polling again to get the new status of the tender. 
	 */
	private long nextTenderStatusPollSeconds;
	
	private String tenderReference;
	
	private String requestReference;
	
	private UpdateResultCodes resultCode;

	public long getNextTenderStatusPollSeconds() {
		return nextTenderStatusPollSeconds;
	}

	public void setNextTenderStatusPollSeconds(long nextTenderStatusPollSeconds) {
		this.nextTenderStatusPollSeconds = nextTenderStatusPollSeconds;
	}

	public String getTenderReference() {
		return tenderReference;
	}

	public void setTenderReference(String tenderReference) {
		this.tenderReference = tenderReference;
	}

	public String getRequestReference() {
		return requestReference;
	}

	public void setRequestReference(String requestReference) {
		this.requestReference = requestReference;
	}

	public UpdateResultCodes getResultCode() {
		return resultCode;
	}

	public void setResultCode(UpdateResultCodes resultCode) {
		this.resultCode = resultCode;
	}
	
	/**
	 * Builds a heading plus one labelled line per field, each ending in a newline. The locals
	 * shadow the fields, so fields are read through this, and a null reference or result code
	 * prints as null.
	 */
	public String debug(){
		String tenderReference = "Tender Reference               : " + this.tenderReference + "\n";
		String requestReference = "Request Reference              : " + this.requestReference + "\n";
		String resultCode = "Result Code                    : " + this.resultCode + "\n";
		String nextTenderStatusPollSeconds = "Next Tender Status Poll Seconds: " + this.nextTenderStatusPollSeconds + "\n";
		
		return "\n\nUpdateTenderResponse\n--------------------\n" + tenderReference + requestReference + resultCode + nextTenderStatusPollSeconds;
	}
}
