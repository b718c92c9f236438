/*
 * Builds the SOAP envelope for the diagnoseSync operation from the inherited event fields and
 * returns it as a string. The optional fields go through LogSyncRequest.writeOptional, which drops
 * empty values. timeStamp, eventType, paymentDevicePlatform and data are written unconditionally,
 * with the enums written by constant name. Elements appear in the order of the calls, the finished
 * XML is pretty-logged, and debug is called before returning.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Serializes a diagnoseSync SOAP request carrying one diagnostic event.
 */
public class DiagnoseSyncRequest extends com.adyen.services.posregistersync.DiagnoseSyncRequest {

    private static final String tag = "adyen-lib-" + DiagnoseSyncRequest.class.getSimpleName();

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
            // These are plain attributes with an empty namespace, so the xsd and xsi prefixes are
            // declared literally on Envelope.
            xmlSerializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            xmlSerializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            // START BODY
            xmlSerializer.startTag(soapEnvelope, "Body");

            // The operation element wraps request. The nesting Envelope, Body, diagnoseSync,
            // request must be closed in exactly the reverse order at the end.
            xmlSerializer.startTag(namespace, "diagnoseSync");
            // START REQUEST
            xmlSerializer.startTag(namespace, "request");

            // OPTIONAL
            LogSyncRequest.writeOptional(xmlSerializer, namespace, "appId", getAppId());
            // A null or empty value leaves the element out entirely instead of sending an empty
            // tag.
            LogSyncRequest.writeOptional(xmlSerializer, namespace, "posRegisterConfiguredName", getPosRegisterConfiguredName());
            LogSyncRequest.writeOptional(xmlSerializer, namespace, "uniqueTerminalId", getUniqueTerminalId());

            // MANDATORY
            xmlSerializer.startTag(namespace, "timeStamp");
            xmlSerializer.text(getTimeStamp());
            xmlSerializer.endTag(namespace, "timeStamp");

            // MANDATORY, enums are sent by name
            xmlSerializer.startTag(namespace, "eventType");
            // A null eventType or paymentDevicePlatform throws NullPointerException at name(), and
            // the catch below turns that into an empty result.
            xmlSerializer.text(getEventType().name());
            xmlSerializer.endTag(namespace, "eventType");

            xmlSerializer.startTag(namespace, "paymentDevicePlatform");
            xmlSerializer.text(getPaymentDevicePlatform().name());
            xmlSerializer.endTag(namespace, "paymentDevicePlatform");

            // OPTIONAL
            LogSyncRequest.writeOptional(xmlSerializer, namespace, "component", getComponent());
            LogSyncRequest.writeOptional(xmlSerializer, namespace, "componentDetail", getComponentDetail());
            LogSyncRequest.writeOptional(xmlSerializer, namespace, "key1", getKey1());
            LogSyncRequest.writeOptional(xmlSerializer, namespace, "key2", getKey2());
            LogSyncRequest.writeOptional(xmlSerializer, namespace, "key3", getKey3());

            // MANDATORY
            xmlSerializer.startTag(namespace, "data");
            xmlSerializer.text(getData());
            xmlSerializer.endTag(namespace, "data");

            // END REQUEST
            xmlSerializer.endTag(namespace, "request");
            xmlSerializer.endTag(namespace, "diagnoseSync");
            // END BODY
            xmlSerializer.endTag(soapEnvelope, "Body");
            // END ENVELOPE
            xmlSerializer.endTag(soapEnvelope, "Envelope");
            xmlSerializer.endDocument();
            // This runs only after endDocument succeeds; on any failure xmlBuffer stays "".
            xmlBuffer = writer.toString();
        } catch (Exception e) {
            LogDiagnose.e(tag, "", e, false);
        }

        XmlUtil.logPrettyXml(xmlBuffer);
        debug();

        return xmlBuffer;
    }

    public String debug() {
        // The field dump relies on toString of the service base class.
        return "\n\nDiagnoseSyncRequest\n-------------------\n" + toString() + "\n";
    }
}
