/*
 * Each ProcessStatus step has a matching ERROR_ value, completion reports one of four outcomes,
 * and cancellation has its own callback.
 */
package com.adyen.library;

/**
 * Progress and result of initiatePspSync.
 */
public interface PspSyncListener {

    enum ProcessStatus {
        SYNCACTION, ERROR_SYNCACTION, IDENTIFY, ERROR_IDENTIFY, SYNCDEVICE, ERROR_SYNCDEVICE
    }

    enum CompletedStatus {
        COMPLETED, COMPLETED_ERROR, COMPLETED_TIMEOUT, COMPLETED_TIMEOUT_ERROR
    }

    void onProgress(ProcessStatus status, String message);

    void onPspSyncComplete(CompletedStatus status, String message);

    void onCancelled();
}
