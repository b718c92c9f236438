/*
 * Carries a block of log text from a terminal to the sync service, together with the terminal id,
 * a timestamp, the platform, and optional PSP and tender references tying the log to a payment.
 * Terminal id, timestamp, platform and log data are marked required for XML binding. toString
 * summarises the request without printing the log text itself.
 */
package com.adyen.services.posregistersync;

import javax.xml.bind.annotation.XmlElement;

public class LogSyncRequest {
	
	@XmlElement(required = true)
	private String uniqueTerminalId;
	
	@XmlElement(required = true)
	private String timeStamp;
	
	private String pspReference;

	private String tenderReference;

	@XmlElement(required = true)
	private PaymentDevicePlatform paymentDevicePlatform;
	
	@XmlElement(required = true)
	private String logData;
	
	/**
	 * No-argument constructor that JAXB uses to create the object before setting its fields; every
	 * field starts null.
	 */
	public LogSyncRequest() {
	}

	public String getUniqueTerminalId() {
		return uniqueTerminalId;
	}

	public void setUniqueTerminalId(String uniqueTerminalId) {
		this.uniqueTerminalId = uniqueTerminalId;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getPspReference() {
		return pspReference;
	}

	public void setPspReference(String pspReference) {
		this.pspReference = pspReference;
	}

	public String getTenderReference() {
		return tenderReference;
	}

	public void setTenderReference(String tenderReference) {
		this.tenderReference = tenderReference;
	}

	public String getLogData() {
		return logData;
	}

	public void setLogData(String logData) {
		this.logData = logData;
	}

	public PaymentDevicePlatform getPaymentDevicePlatform() {
		return paymentDevicePlatform;
	}

	public void setPaymentDevicePlatform(
			PaymentDevicePlatform paymentDevicePlatform) {
		this.paymentDevicePlatform = paymentDevicePlatform;
	}

	/**
	 * Emits timeStamp, uniqueTerminalId, pspReference, tenderReference, logData and
	 * paymentDevicePlatform in that order. logData appears only as its length, so null gives
	 * logData:0 characters.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer()
		.append("timeStamp:").append(timeStamp).append(",")
		.append("uniqueTerminalId:" + uniqueTerminalId).append(",")
		.append("pspReference:").append(pspReference).append(",")
		.append("tenderReference:").append(tenderReference).append(",")
		.append("logData:").append(logData != null ? logData.length() : 0).append(" characters,")
		.append("paymentDevicePlatform:").append(paymentDevicePlatform);
		
		return sb.toString();
	}
}
