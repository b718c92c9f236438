package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import com.adyen.library.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The batches in a synchronise reply: one per element child of batchSyncList, with its batchId
 * and syncToProcessorData. A null node gives an empty list.
 */
public class BatchSync {

    public static List<com.adyen.services.posregister.BatchSync> parseXml(Node nRoot) {
        List<com.adyen.services.posregister.BatchSync> batches = new ArrayList<com.adyen.services.posregister.BatchSync>();
        for (Node nBatch : XmlUtil.getChildElements(nRoot)) {
            com.adyen.services.posregister.BatchSync batch = new com.adyen.services.posregister.BatchSync();
            batch.setBatchId(XmlUtil.getElementValue(nBatch, "batchId"));
            batch.setSyncToProcessorData(XmlUtil.getElementValue(nBatch, "syncToProcessorData").getBytes());
            batches.add(batch);
        }
        return batches;
    }
}
