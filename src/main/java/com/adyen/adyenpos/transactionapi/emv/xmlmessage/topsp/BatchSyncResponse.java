/*
 * Reads a batchSync reply: the message is parsed once into a DOM Document, each field is looked up
 * by element name and copied onto a new response, and the result is logged through debug before it
 * is returned.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Document;

/**
 * Parses the batchSync reply. Missing string fields become an empty string, but a missing status
 * stays null.
 */
public class BatchSyncResponse extends com.adyen.services.posregistersync.BatchSyncResponse {

    private static final String tag = "adyen-lib-" + BatchSyncResponse.class.getSimpleName();

    public static BatchSyncResponse parseXml(String xml) {
        BatchSyncResponse batchSyncResponse = new BatchSyncResponse();

        Document doc = (Document) XmlUtil.parseXml(xml);

        // Each field is looked up twice, once for the emptiness check and once for the value. An
        // empty element is treated the same as a missing one, so both give "".
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "pspReference"))) {
            batchSyncResponse.setPspReference(XmlUtil.getElementValue(doc, "pspReference"));
        } else {
            batchSyncResponse.setPspReference("");
        }
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "rejectionCode"))) {
            batchSyncResponse.setRejectionCode(XmlUtil.getElementValue(doc, "rejectionCode"));
        } else {
            batchSyncResponse.setRejectionCode("");
        }
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "rejectionMessage"))) {
            batchSyncResponse.setRejectionMessage(XmlUtil.getElementValue(doc, "rejectionMessage"));
        } else {
            batchSyncResponse.setRejectionMessage("");
        }
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "errorCode"))) {
            batchSyncResponse.setErrorCode(XmlUtil.getElementValue(doc, "errorCode"));
        } else {
            batchSyncResponse.setErrorCode("");
        }
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "errorMessage"))) {
            batchSyncResponse.setErrorMessage(XmlUtil.getElementValue(doc, "errorMessage"));
        } else {
            batchSyncResponse.setErrorMessage("");
        }
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "status"))) {
            // valueOf needs an exact BatchSyncStatus constant name; any other text throws
            // IllegalArgumentException out of parseXml.
            batchSyncResponse.setStatus(BatchSyncStatus.valueOf(XmlUtil.getElementValue(doc, "status")));
        } else {
            // status is set to an explicit null rather than an empty value, so debug and callers
            // can tell that no status was sent.
            batchSyncResponse.setStatus(null);
        }

        batchSyncResponse.debug();
        return batchSyncResponse;
    }

    public String debug() {
        StringBuilder sb = new StringBuilder();

        sb.append("\n\n-----------------\n");
        sb.append("BatchSyncResponse\n");
        sb.append("-----------------\n");
        sb.append("pspReference     : " + getPspReference() + "\n");
        // After parseXml, errorCode and rejectionCode are never null, so only the emptiness check
        // hides absent pairs. Each message is printed only together with its code.
        if (!Text.isEmptyOrNull(getErrorCode())) {
            sb.append("errorCode        : " + getErrorCode() + "\n");
            sb.append("errorMessage     : " + getErrorMessage() + "\n");
        }
        if (!Text.isEmptyOrNull(getRejectionCode())) {
            sb.append("rejectionCode    : " + getRejectionCode() + "\n");
            sb.append("rejectionMessage : " + getRejectionMessage() + "\n");
        }
        // status needs a null check because parseXml leaves it null when the reply has none.
        if (getStatus() != null) {
            sb.append("status           : " + getStatus().name() + "\n");
        }
        sb.append("-----------------\n");

        return sb.toString();
    }
}
