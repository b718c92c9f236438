/*
 * Parses a SOAP reply to a synchronise request into a response object. Empty text fields become
 * "", and an absent status becomes null. The batch sync list node is handed to BatchSync.parseXml
 * as found.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregister.SynchroniseResponse;
import com.adyen.util.Text;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SyncDeviceResponse extends SynchroniseResponse {

    final private static String tag = "adyen-lib-"+SyncDeviceResponse.class.getSimpleName();


    public static SyncDeviceResponse parseXml(String message) {
        SyncDeviceResponse syncDeviceResponse = new SyncDeviceResponse();
        Document document = (Document) XmlUtil.parseXml(message);

        if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "requestReference")))
            syncDeviceResponse.setRequestReference(XmlUtil.getElementValue(document, "requestReference"));
        else
            syncDeviceResponse.setRequestReference("");

        if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "errorMessage")))
            syncDeviceResponse.setErrorMessage(XmlUtil.getElementValue(document, "errorMessage"));
        else
            syncDeviceResponse.setErrorMessage("");

        // An unrecognised status name is not caught here, so valueOf's exception propagates out of
        // parseXml.
        if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "status")))
            syncDeviceResponse.setStatus(SynchroniseStatus.valueOf(XmlUtil.getElementValue(document, "status")));
        else
            syncDeviceResponse.setStatus(null);

        // getNode may return null when the element is missing; that null is passed on unchanged.
        Node nBatchSyncList = XmlUtil.getNode(document, "batchSyncList");

        syncDeviceResponse.setBatchSyncList(BatchSync.parseXml(nBatchSyncList));

        // The debug text is built but discarded.
        syncDeviceResponse.debug();
        return syncDeviceResponse;

    }

    public String debug() {
        return super.debug();
    }
}
