package com.adyen.services.posregister;

/**
 * Defines batch data and contains processor data upload or download
 */
public class BatchSync {

    /**
     * Identifies the batch.
     */
    private String batchId;
    
    /**
     * Data that is used to upload a batch to, or download a batch from, the payment system 
     * for processing purposes.
     */
    private byte[] syncToProcessorData = null;

    /**
     * The identifier is stored and returned unchanged, with no check for null or empty.
     */
    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public byte[] getSyncToProcessorData() {
        return syncToProcessorData;
    }

    /**
     * Stores the caller's array itself, not a copy, so later changes to that array change this
     * batch. Null is allowed and is the default.
     */
    public void setSyncToProcessorData(byte[] syncToProcessorData) {
        this.syncToProcessorData = syncToProcessorData;
    }
}
