/*
 * Parses a transaction-sync reply into a response object. pspReference, rejectionCode,
 * rejectionMessage, errorCode and errorMessage each become "" when their element is missing or
 * empty. status is mapped to the TransactionSyncStatus enum, or set to null when absent. debug
 * prints the reference plus the error, rejection and status sections only where they have content.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Document;

public class TransactionSyncResponse extends com.adyen.services.posregistersync.TransactionSyncResponse {

    private static final String tag = "adyen-lib-" + TransactionSyncResponse.class.getSimpleName();

    public static TransactionSyncResponse parseXml(String xml) {
        TransactionSyncResponse transactionSyncResponse = new TransactionSyncResponse();

        Document doc = (Document) XmlUtil.parseXml(xml);

        // Each lookup runs twice, once to test for emptiness and once to take the value.
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "pspReference"))) {
            transactionSyncResponse.setPspReference(XmlUtil.getElementValue(doc, "pspReference"));
        } else {
            transactionSyncResponse.setPspReference("");
        }
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "rejectionCode"))) {
            transactionSyncResponse.setRejectionCode(XmlUtil.getElementValue(doc, "rejectionCode"));
        } else {
            transactionSyncResponse.setRejectionCode("");
        }
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "rejectionMessage"))) {
            transactionSyncResponse.setRejectionMessage(XmlUtil.getElementValue(doc, "rejectionMessage"));
        } else {
            transactionSyncResponse.setRejectionMessage("");
        }
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "errorCode"))) {
            transactionSyncResponse.setErrorCode(XmlUtil.getElementValue(doc, "errorCode"));
        } else {
            transactionSyncResponse.setErrorCode("");
        }
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "errorMessage"))) {
            transactionSyncResponse.setErrorMessage(XmlUtil.getElementValue(doc, "errorMessage"));
        } else {
            transactionSyncResponse.setErrorMessage("");
        }
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "status"))) {
            // valueOf requires an exact constant name; unknown text throws
            // IllegalArgumentException out of parseXml.
            transactionSyncResponse.setStatus(TransactionSyncStatus.valueOf(XmlUtil.getElementValue(doc, "status")));
        } else {
            // Null marks a missing status, so callers and debug must handle it.
            transactionSyncResponse.setStatus(null);
        }

        transactionSyncResponse.debug();
        return transactionSyncResponse;
    }

    public String debug() {
        StringBuilder sb = new StringBuilder();

        sb.append("\n\n-----------------------\n");
        sb.append("TransactionSyncResponse\n");
        sb.append("-----------------------\n");
        sb.append("pspReference     : " + getPspReference() + "\n");
        // Messages are printed only alongside a non-empty code. For example, rejectionCode "" with
        // rejectionMessage "x" prints neither.
        if (!Text.isEmptyOrNull(getErrorCode())) {
            sb.append("errorCode        : " + getErrorCode() + "\n");
            sb.append("errorMessage     : " + getErrorMessage() + "\n");
        }
        if (!Text.isEmptyOrNull(getRejectionCode())) {
            sb.append("rejectionCode    : " + getRejectionCode() + "\n");
            sb.append("rejectionMessage : " + getRejectionMessage() + "\n");
        }
        // A null status from parseXml leaves this line out.
        if (getStatus() != null) {
            sb.append("status           : " + getStatus().name() + "\n");
        }
        sb.append("-----------------\n");

        return sb.toString();
    }
}
