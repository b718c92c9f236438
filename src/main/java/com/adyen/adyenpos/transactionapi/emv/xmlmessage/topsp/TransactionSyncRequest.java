/*
 * Serializes a transaction-sync request into a SOAP XML string. The request carries posRegisterId
 * and, when a list is set, one TransactionItem element per transaction with its ids and its data
 * converted from bytes to text. As in the other requests, an exception is logged and an empty
 * string is returned. The result is logged before it is handed back. debug lists the same items
 * with their data condensed.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregistersync.TransactionItem;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class TransactionSyncRequest extends com.adyen.services.posregistersync.TransactionSyncRequest {

    private static final String tag = "adyen-lib-" + TransactionSyncRequest.class.getSimpleName();

    public String getXmlMessage() {
        XmlSerializer xmlSerializer;
        // Same namespace as the sync-action request.
        String namespace = "http://posregistersync.services.adyen.com";
        String namespaceSoap = "http://schemas.xmlsoap.org/soap/envelope/";
        String soapEnvelope = namespaceSoap;
        xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        // Stays "" when serialization throws.
        String xmlBuffer = "";

        try {
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);

            // START ENVELOPE
            xmlSerializer.startTag(soapEnvelope, "Envelope");
			xmlSerializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
			xmlSerializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            // START BODY
            xmlSerializer.startTag(soapEnvelope, "Body");

            xmlSerializer.startTag(namespace, "transactionSync");
            // START REQUEST
            xmlSerializer.startTag(namespace, "request");

            // MANDATORY
            // pos register id
            xmlSerializer.startTag(namespace, "posRegisterId");
            // Mandatory and written without a null check.
            xmlSerializer.text(getPosRegisterId());
            xmlSerializer.endTag(namespace, "posRegisterId");

            // transactions to sync
            if (getTransactionList() != null) {
                xmlSerializer.startTag(namespace, "transactionList");

                for (TransactionItem transactionSyncItem : getTransactionList()) {
                    xmlSerializer.startTag(namespace, "TransactionItem");

                    // terminalId
                    xmlSerializer.startTag(namespace, "terminalId");
                    xmlSerializer.text(transactionSyncItem.getTerminalId());
                    xmlSerializer.endTag(namespace, "terminalId");

                    // batchId
                    xmlSerializer.startTag(namespace, "batchId");
                    xmlSerializer.text(transactionSyncItem.getBatchId());
                    xmlSerializer.endTag(namespace, "batchId");

                    // transactionId
                    xmlSerializer.startTag(namespace, "transactionId");
                    xmlSerializer.text(transactionSyncItem.getTransactionId());
                    xmlSerializer.endTag(namespace, "transactionId");

                    // transactionData
                    xmlSerializer.startTag(namespace, "transactionData");
                    // new String(byte[]) decodes with the platform default charset; text() then
                    // escapes XML special characters in the result.
                    xmlSerializer.text(new String(transactionSyncItem.getTransactionData()));
                    xmlSerializer.endTag(namespace, "transactionData");

                    xmlSerializer.endTag(namespace, "TransactionItem");
                }

                xmlSerializer.endTag(namespace, "transactionList");
            }

            // END REQUEST
            xmlSerializer.endTag(namespace, "request");
            xmlSerializer.endTag(namespace, "transactionSync");
            // END BODY
            xmlSerializer.endTag(soapEnvelope, "Body");
            // END ENVELOPE
            xmlSerializer.endTag(soapEnvelope, "Envelope");
            xmlSerializer.endDocument();
            // Read only after endDocument has closed every tag.
            xmlBuffer = writer.toString();
        } catch (Exception e) {
            LogDiagnose.e(tag, "", e, false);
        }

        // Logs the empty buffer too when serialization failed.
        XmlUtil.logPrettyXml(xmlBuffer);
        debug();

        return xmlBuffer;
    }

    /**
     * The transaction data is decoded as in the XML, then passed through Util.getCondensedString
     * instead of being printed raw.
     */
    public String debug() {
        StringBuilder sb = new StringBuilder();

        sb.append("\n\nTransactionSyncRequest\n");
        sb.append("----------------------\n");
        sb.append("posRegisterId       : " + getPosRegisterId() + "\n");
        if (getTransactionList() != null) {
            for (TransactionItem transactionSyncItem : getTransactionList()) {
                sb.append("TransactionItem\n");
                sb.append("terminalId     : " + transactionSyncItem.getTerminalId() + "\n");
                sb.append("batchId        : " + transactionSyncItem.getBatchId() + "\n");
                sb.append("transactionId  : " + transactionSyncItem.getTransactionId() + "\n");
                sb.append("TransactionData: " + Util.getCondensedString(new String(transactionSyncItem.getTransactionData())) + "\n");
            }
        }

        return sb.toString();
    }
}
