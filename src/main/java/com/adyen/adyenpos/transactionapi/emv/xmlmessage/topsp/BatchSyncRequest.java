/*
 * Builds a SOAP 1.1 envelope for the batchSync operation from the inherited posRegisterId and
 * batch list, and writes it with Android's XmlPullParser serializer into an in-memory string. Each
 * BatchSync in the list becomes one element holding terminalId, batchId and the stored batch data
 * as text. The finished XML is pretty-logged and debug is called before the string is returned.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregistersync.BatchSync;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Serializes a batchSync SOAP request carrying stored device batches for one POS register.
 */
public class BatchSyncRequest extends com.adyen.services.posregistersync.BatchSyncRequest {

    private static final String tag = "adyen-lib-" + BatchSyncRequest.class.getSimpleName();

    /**
     * Returns an empty string when any serializer call throws; the exception is only logged.
     */
    public String getXmlMessage() {
        XmlSerializer xmlSerializer;
        // Service elements go in this namespace and Envelope and Body go in the SOAP one. Every
        // endTag below must close the most recently opened tag with the same namespace and name,
        // or the serializer throws and the method returns "".
        String namespace = "http://posregistersync.services.adyen.com";
        String namespaceSoap = "http://schemas.xmlsoap.org/soap/envelope/";
        String soapEnvelope = namespaceSoap;
        xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String xmlBuffer = "";

        try {
            xmlSerializer.setOutput(writer);
            // Passing true writes standalone="yes" into the XML declaration.
            xmlSerializer.startDocument("UTF-8", true);

            // START ENVELOPE
            xmlSerializer.startTag(soapEnvelope, "Envelope");
            // These are written as plain attributes with an empty namespace, so the xsd and xsi
            // prefix declarations appear literally on Envelope.
            xmlSerializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            xmlSerializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            // START BODY
            xmlSerializer.startTag(soapEnvelope, "Body");

            xmlSerializer.startTag(namespace, "batchSync");
            // START REQUEST
            xmlSerializer.startTag(namespace, "request");

            // MANDATORY
            // pos register id
            xmlSerializer.startTag(namespace, "posRegisterId");
            xmlSerializer.text(getPosRegisterId());
            xmlSerializer.endTag(namespace, "posRegisterId");

            // batches to sync
            if (getBatchSyncList() != null) {
                // This runs only for a non-null list. An empty list still writes an empty
                // batchSyncList element, while a null list writes none.
                xmlSerializer.startTag(namespace, "batchSyncList");

                for (BatchSync batchSync : getBatchSyncList()) {
                    xmlSerializer.startTag(namespace, "BatchSync");

                    // terminalId
                    xmlSerializer.startTag(namespace, "terminalId");
                    xmlSerializer.text(batchSync.getTerminalId());
                    xmlSerializer.endTag(namespace, "terminalId");

                    // batchId
                    xmlSerializer.startTag(namespace, "batchId");
                    xmlSerializer.text(batchSync.getBatchId());
                    xmlSerializer.endTag(namespace, "batchId");

                    // syncToProcessorData, the stored text the device produced
                    xmlSerializer.startTag(namespace, "syncToProcessorData");
                    // new String(byte[]) decodes the stored bytes with the platform default
                    // charset, and the serializer escapes markup characters in the text. A null
                    // data array throws here, and the catch turns that into an empty result.
                    xmlSerializer.text(new String(batchSync.getSyncToProcessorData()));
                    xmlSerializer.endTag(namespace, "syncToProcessorData");

                    xmlSerializer.endTag(namespace, "BatchSync");
                }

                xmlSerializer.endTag(namespace, "batchSyncList");
            }

            // END REQUEST
            xmlSerializer.endTag(namespace, "request");
            xmlSerializer.endTag(namespace, "batchSync");
            // END BODY
            xmlSerializer.endTag(soapEnvelope, "Body");
            // END ENVELOPE
            xmlSerializer.endTag(soapEnvelope, "Envelope");
            xmlSerializer.endDocument();
            // This runs only after endDocument succeeds, so a partly written document is never
            // returned; on failure xmlBuffer keeps its initial "".
            xmlBuffer = writer.toString();
        } catch (Exception e) {
            LogDiagnose.e(tag, "", e, false);
        }

        // Logging still runs after a failure and then receives the empty string.
        XmlUtil.logPrettyXml(xmlBuffer);
        debug();

        return xmlBuffer;
    }

    /**
     * Dump for logging; batch data is shortened through Util.getCondensedString.
     */
    public String debug() {
        StringBuilder sb = new StringBuilder();

        sb.append("\n\nBatchSyncRequest\n");
        sb.append("----------------\n");
        sb.append("posRegisterId       : " + getPosRegisterId() + "\n");
        if (getBatchSyncList() != null) {
            for (BatchSync batchSync : getBatchSyncList()) {
                sb.append("BatchSync\n");
                sb.append("terminalId     : " + batchSync.getTerminalId() + "\n");
                sb.append("batchId        : " + batchSync.getBatchId() + "\n");
                // Unlike getXmlMessage, this prints a null batch data array as an empty value
                // instead of throwing.
                sb.append("BatchData      : " + (batchSync.getSyncToProcessorData() != null ? Util.getCondensedString(new String(batchSync.getSyncToProcessorData())) : "") + "\n");
            }
        }

        return sb.toString();
    }
}
