/*
 * Subclass of the service-layer PrintReceiptResponse whose toString and debug print only its
 * status.
 */
package com.adyen.library.callbacks;

public class PrintReceiptResponse extends com.adyen.services.posregister.PrintReceiptResponse {

    @Override
	public String toString() {
		return debug();
	}

    @Override
	public String debug() {
		return "PrintReceiptResponse [status=" + getStatus() + "]";
	}
}
