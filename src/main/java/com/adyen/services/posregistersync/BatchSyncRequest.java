/*
 * Bean for a batch upload, where posRegisterId is the one field JAXB marks required.
 */
package com.adyen.services.posregistersync;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Device batches, uploaded to the PSP.
 */
public class BatchSyncRequest {

    @XmlElement(required = true)
    private String posRegisterId;

    /**
     * Holds the posregistersync BatchSync, which adds a terminal id to each device batch. The
     * setter keeps the caller's list; null until set.
     */
    private List<BatchSync> batchSyncList;

    public String getPosRegisterId() {
        return posRegisterId;
    }

    public void setPosRegisterId(String posRegisterId) {
        this.posRegisterId = posRegisterId;
    }

    public List<BatchSync> getBatchSyncList() {
        return batchSyncList;
    }

    public void setBatchSyncList(List<BatchSync> batchSyncList) {
        this.batchSyncList = batchSyncList;
    }
}
