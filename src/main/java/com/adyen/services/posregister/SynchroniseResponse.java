/*
 * Holds the answer to a synchronise request: the request reference, a Successful or Error status,
 * an error message and a list of BatchSync items, with debug rendering them as text.
 */
package com.adyen.services.posregister;

import java.util.List;

public class SynchroniseResponse {

	private String requestReference;
	private SynchroniseStatus status;
	private String errorMessage;
	/**
	 * The setter and getter pass the list reference through unchanged.
	 */
	private List<BatchSync> batchSyncList;

	public enum SynchroniseStatus {
		Successful, Error
	}

	public SynchroniseResponse() {
		super();
	}

	/**
	 * @return the requestReference
	 */
	public String getRequestReference() {
		return this.requestReference;
	}

	/**
	 * @param requestReference
	 *            the requestReference to set
	 */
	public void setRequestReference(final String requestReference) {
		this.requestReference = requestReference;
	}

	/**
	 * @return the status
	 */
	public SynchroniseStatus getStatus() {
		return this.status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(final SynchroniseStatus status) {
		this.status = status;
	}

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * @param errorMessage
	 *            the errorMessage to set
	 */
	public void setErrorMessage(final String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String debug() {
		final StringBuilder sb = new StringBuilder();
		sb.append("\n\nSynchroniseResponse\n");
		sb.append("-------------------\n");
		sb.append("Request Reference              : " + this.requestReference
		    + "\n");
		sb.append("Synchronise Status             : " + this.status + "\n");

		// The length check drops an empty message as well as a missing one, so an Error status may
		// print with no message line.
		if (this.errorMessage != null && this.errorMessage.length() != 0) {
			sb.append("Error Message                  : " + this.errorMessage
			    + "\n");
		}

		// Each batch prints its id and the length of getSyncToProcessorData(). That array must be
		// non-null or debug throws NullPointerException, and a null list prints no batch lines.
		if (this.batchSyncList != null) {
			for (final BatchSync message : this.batchSyncList) {
				sb.append("  batchSync          : " + message.getBatchId()
				    + ", size"
				    + message.getSyncToProcessorData().length
				    + "\n");
			}
		}

		return sb.toString();
	}

	/**
	 * @return the batchSyncList
	 */
	public List<BatchSync> getBatchSyncList() {
		return batchSyncList;
	}

	/**
	 * @param batchSyncList
	 *            the batchSyncList to set
	 */
	public void setBatchSyncList(final List<BatchSync> batchSyncList) {
		this.batchSyncList = batchSyncList;
	}
}
