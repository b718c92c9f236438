/*
 * Builds the SOAP envelope for the logSync operation. The optional uniqueTerminalId, pspReference
 * and tenderReference are written only when non-empty, while timeStamp, paymentDevicePlatform (by
 * enum name) and logData are written unconditionally. The class also hosts writeOptional, which
 * DiagnoseSyncRequest shares, so changing its empty-value rule changes both messages.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Serializes a logSync SOAP request carrying the log of one payment.
 */
public class LogSyncRequest extends com.adyen.services.posregistersync.LogSyncRequest {

    private static final String tag = "adyen-lib-" + LogSyncRequest.class.getSimpleName();

    /**
     * Returns an empty string when any serializer call throws; the exception is only logged.
     */
    public String getXmlMessage() {
        XmlSerializer xmlSerializer;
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
            xmlSerializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            xmlSerializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            // START BODY
            xmlSerializer.startTag(soapEnvelope, "Body");

            // The operation element wraps request. The nesting Envelope, Body, logSync, request is
            // closed in reverse order at the end, and a mismatched endTag throws.
            xmlSerializer.startTag(namespace, "logSync");
            // START REQUEST
            xmlSerializer.startTag(namespace, "request");

            // OPTIONAL
            writeOptional(xmlSerializer, namespace, "uniqueTerminalId", getUniqueTerminalId());

            // MANDATORY
            xmlSerializer.startTag(namespace, "timeStamp");
            xmlSerializer.text(getTimeStamp());
            xmlSerializer.endTag(namespace, "timeStamp");

            // OPTIONAL
            writeOptional(xmlSerializer, namespace, "pspReference", getPspReference());
            writeOptional(xmlSerializer, namespace, "tenderReference", getTenderReference());

            // MANDATORY, sent by name
            xmlSerializer.startTag(namespace, "paymentDevicePlatform");
            // A null platform throws NullPointerException at name(), which the catch turns into an
            // empty result.
            xmlSerializer.text(getPaymentDevicePlatform().name());
            xmlSerializer.endTag(namespace, "paymentDevicePlatform");

            // MANDATORY
            xmlSerializer.startTag(namespace, "logData");
            xmlSerializer.text(getLogData());
            xmlSerializer.endTag(namespace, "logData");

            // END REQUEST
            xmlSerializer.endTag(namespace, "request");
            xmlSerializer.endTag(namespace, "logSync");
            // END BODY
            xmlSerializer.endTag(soapEnvelope, "Body");
            // END ENVELOPE
            xmlSerializer.endTag(soapEnvelope, "Envelope");
            xmlSerializer.endDocument();
            // This runs only after endDocument succeeds, so any failure returns the initial "".
            xmlBuffer = writer.toString();
        } catch (Exception e) {
            LogDiagnose.e(tag, "", e, false);
        }

        XmlUtil.logPrettyXml(xmlBuffer);
        debug();

        return xmlBuffer;
    }

    /**
     * Writes the element only when the value is non-empty.
     */
    static void writeOptional(XmlSerializer xmlSerializer, String namespace, String name, String value) throws IOException {
        // Both null and "" write nothing. An IOException from the serializer is not caught here
        // and propagates to the caller's catch block.
        if (!Text.isEmptyOrNull(value)) {
            xmlSerializer.startTag(namespace, name);
            xmlSerializer.text(value);
            xmlSerializer.endTag(namespace, name);
        }
    }

    public String debug() {
        // The field dump relies on toString of the service base class.
        return "\n\nLogSyncRequest\n--------------\n" + toString() + "\n";
    }
}
