/*
 * Plain bean carried in TransactionSyncRequest.transactionList. terminalId and batchId identify
 * the batch the same way SyncItem and SyncActionItem do, and transactionId tells transactions
 * within that batch apart.
 */
package com.adyen.services.posregistersync;

/**
 * One transaction of a device batch.
 */
public class TransactionItem {

    private String terminalId;

    private String batchId;

    private String transactionId;

    /**
     * The setter stores the caller's array itself, so later writes to that array change this item.
     */
    private byte[] transactionData;

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public byte[] getTransactionData() {
        return transactionData;
    }

    public void setTransactionData(byte[] transactionData) {
        this.transactionData = transactionData;
    }
}
