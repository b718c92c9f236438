/*
 * Reports a refund result as one of four statuses with a message.
 */
package com.adyen.library;

/**
 * Result of scheduleRefund.
 */
public interface RefundCompleteListener {

    enum CompletedStatus {
        OK, QUEUED, ERROR, ERROR_BADCREDENTIALS
    }

    void onRefundComplete(CompletedStatus status, String message);
}
