/*
 * Builds the SOAP request that registers a device, as a UTF-8 XML string, and a text dump of the
 * same request fields. getXmlMessage reads every value through the inherited getters. It nests
 * Envelope, Body, registerDevice and request, then writes five elements unconditionally and one
 * optional element. It then logs the pretty-printed result and calls debug before returning. Any
 * exception during serialization is logged and swallowed, so the caller receives an empty string
 * instead of a partial document.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class RegisterDeviceRequest extends com.adyen.services.posregistration.RegisterDeviceRequest {

    private static final String tag = "adyen-lib-" + RegisterDeviceRequest.class.getSimpleName();

    public String getXmlMessage() {

        XmlSerializer xmlSerializer;
        // Namespace for the operation and its child elements; the SOAP envelope namespace below is
        // used only for Envelope and Body.
        String namespace = "http://posregistration.services.adyen.com";
        String namespaceSoap = "http://schemas.xmlsoap.org/soap/envelope/";
        String soapEnvelope = namespaceSoap;
        xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        // Stays empty unless the whole document is written without an exception, so a failure
        // yields "" rather than truncated XML.
        String xmlBuffer = "";

        try {
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);

            // START ENVELOPE
            xmlSerializer.startTag(soapEnvelope, "Envelope");
			// The schema prefixes are written as literal attributes with an empty namespace, so
			// the serializer emits them as given instead of generating its own prefix
			// declarations.
			xmlSerializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
			xmlSerializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            // START BODY
            xmlSerializer.startTag(soapEnvelope, "Body");
            xmlSerializer.startTag(namespace, "registerDevice");
            // START REQUEST
            xmlSerializer.startTag(namespace, "request");

            // MANDATORY
            // app id
            xmlSerializer.startTag(namespace, "appId");
            // The five mandatory values are passed to text() without any null check.
            xmlSerializer.text(getAppId());
            xmlSerializer.endTag(namespace, "appId");

			// MANDATORY
			// merchant account
			xmlSerializer.startTag(namespace, "merchantAccount");
			xmlSerializer.text(getMerchantAccount());
			xmlSerializer.endTag(namespace, "merchantAccount");

            // MANDATORY
            // terminal id
            xmlSerializer.startTag(namespace, "terminalId");
            xmlSerializer.text(getTerminalId());
            xmlSerializer.endTag(namespace, "terminalId");

            // MANDATORY
            // terminal serial number
            xmlSerializer.startTag(namespace, "terminalSerialNumber");
            xmlSerializer.text(getTerminalSerialNumber());
            xmlSerializer.endTag(namespace, "terminalSerialNumber");

            // MANDATORY
            // terminal type
            xmlSerializer.startTag(namespace, "terminalType");
            xmlSerializer.text(getTerminalType());
            xmlSerializer.endTag(namespace, "terminalType");

			// OPTIONAL
			if(getTerminalApiVersion() != null) {
				xmlSerializer.startTag(namespace, "terminalApiVersion");
				xmlSerializer.text(getTerminalApiVersion());
				xmlSerializer.endTag(namespace, "terminalApiVersion");
			}

            // END REQUEST
            xmlSerializer.endTag(namespace, "request");
            xmlSerializer.endTag(namespace, "registerDevice");
            // END BODY
            xmlSerializer.endTag(soapEnvelope, "Body");
            // END ENVELOPE
            xmlSerializer.endTag(soapEnvelope, "Envelope");
            xmlSerializer.endDocument();
            // The writer is read only after endDocument, which closes any open tags and flushes
            // the serializer.
            xmlBuffer = writer.toString();
        } catch (Exception e) {
            LogDiagnose.e(tag, "", e, false);
        }

        // Runs on the failure path too, in which case it receives the empty buffer.
        XmlUtil.logPrettyXml(xmlBuffer);
        debug();

        return xmlBuffer;
    }

    /**
     * Lists every request field, including hardware and OS version, which getXmlMessage never
     * serializes; null values print as "null".
     */
    public String debug() {
        String s = "";
        s += "\n\nRegisterDeviceRequest";
        s += "\n-----------------";
        s += "\nmerchantAccount       : " + getMerchantAccount()+ "";
        s += "\nappId      : " + getAppId() + "";
        s += "\nterminalId: " + getTerminalId() + "";
        s += "\nterminalType: " + getTerminalType() + "";
		s += "\nterminalApiVersion: " + getTerminalApiVersion() + "";
        s += "\nterminalSerialNumber: " + getTerminalSerialNumber() + "";
        s += "\nterminalHardwareVersion: " + getTerminalHardwareVersion() + "";
        s += "\nterminalOsVersion: " + getTerminalOsVersion() + "";
        s += "\n-----------------\n";
        return s;
    }
}
