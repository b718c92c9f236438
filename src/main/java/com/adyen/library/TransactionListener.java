/*
 * onProgress reports connection and processing steps, onStateChanged reports tender states with
 * terminal data, and onTransactionComplete reports the final result with a boxed Integer code that
 * may be null.
 */
package com.adyen.library;

import com.adyen.services.posregister.TenderStates;

import java.util.Map;

/**
 * Progress, tender states and result of a transaction.
 */
public interface TransactionListener {

    enum ProcessStatus {
        CONNECTING, NONETWORK, NOROUTE, IDENTIFYING, PROCESSING, CANCELLING
    }

    enum CompletedStatus {
        APPROVED, DECLINED, CANCELLED, ERROR
    }

    void onProgress(ProcessStatus status, String message);

    void onStateChanged(TenderStates state, String message, Map<String, String> additionalData);

    void onTransactionComplete(CompletedStatus status, String message, Integer code, Map<String, String> additionalData);
}
