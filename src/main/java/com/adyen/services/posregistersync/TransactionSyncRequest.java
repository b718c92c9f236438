/*
 * Argument of PosRegisterSyncService.transactionSync: one register id plus the transactions to
 * upload. The list can mix batches, because each TransactionItem carries its own batchId.
 */
package com.adyen.services.posregistersync;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Transactions of device batches, uploaded to the PSP.
 */
public class TransactionSyncRequest {

    /**
     * Only this field is marked required for the XML binding.
     */
    @XmlElement(required = true)
    private String posRegisterId;

    private List<TransactionItem> transactionList;

    public String getPosRegisterId() {
        return posRegisterId;
    }

    public void setPosRegisterId(String posRegisterId) {
        this.posRegisterId = posRegisterId;
    }

    public List<TransactionItem> getTransactionList() {
        return transactionList;
    }

    public void setTransactionList(List<TransactionItem> transactionList) {
        this.transactionList = transactionList;
    }
}
