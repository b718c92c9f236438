package com.adyen.library.callbacks;

public interface PrintReceiptListener {

    /**
     * Status Printed lets the tender go on; anything else cancels it.
     */
    PrintReceiptResponse onPrintReceiptRequested(PrintReceiptRequest printReceiptRequest);
}
