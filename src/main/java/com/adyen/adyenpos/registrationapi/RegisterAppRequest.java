/*
 * Builds the SOAP request for the registerApp call as text: getXmlMessage writes Envelope, Body,
 * registerApp and request elements holding the inherited appId and merchantAccount, then returns
 * the serialized document. A failure while serializing is logged and the method returns an empty
 * string instead of throwing.
 */
package com.adyen.adyenpos.registrationapi;

import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Builds the SOAP request for app registration from the fields of the inherited posregistration
 * request.
 */
public class RegisterAppRequest extends com.adyen.services.posregistration.RegisterAppRequest {

    private static final String tag = "adyen-lib-" + RegisterAppRequest.class.getSimpleName();

    public String getXmlMessage() {

        XmlSerializer xmlSerializer;
        // registerApp and its children use this namespace, while Envelope and Body use the SOAP
        // envelope namespace.
        String namespace = "http://posregistration.services.adyen.com";
        String namespaceSoap = "http://schemas.xmlsoap.org/soap/envelope/";
        String soapEnvelope = namespaceSoap;
        xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        // Starts empty so that a failure before the writer is read returns "" rather than a
        // half-written document.
        String xmlBuffer = "";

        try {
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);

            // START ENVELOPE
            xmlSerializer.startTag(soapEnvelope, "Envelope");
            // Written as plain attributes, so the xsd and xsi prefix declarations appear on the
            // Envelope element.
            xmlSerializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            xmlSerializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            // START BODY
            xmlSerializer.startTag(soapEnvelope, "Body");
            xmlSerializer.startTag(namespace, "registerApp");
            // START REQUEST
            xmlSerializer.startTag(namespace, "request");

            // MANDATORY
            // app id
            xmlSerializer.startTag(namespace, "appId");
            xmlSerializer.text(getAppId());
            xmlSerializer.endTag(namespace, "appId");

            // MANDATORY
            // merchant account
            xmlSerializer.startTag(namespace, "merchantAccount");
            xmlSerializer.text(getMerchantAccount());
            xmlSerializer.endTag(namespace, "merchantAccount");

            // END REQUEST
            xmlSerializer.endTag(namespace, "request");
            // Closing tags run in reverse of the opening order, innermost first.
            xmlSerializer.endTag(namespace, "registerApp");
            // END BODY
            xmlSerializer.endTag(soapEnvelope, "Body");
            // END ENVELOPE
            xmlSerializer.endTag(soapEnvelope, "Envelope");
            xmlSerializer.endDocument();
            // Read only after endDocument, so the writer holds the whole document.
            xmlBuffer = writer.toString();
        } catch (Exception e) {
            LogDiagnose.e(tag, "", e, false);
        }

        // Runs on the failure path too, logging the empty string.
        XmlUtil.logPrettyXml(xmlBuffer);

        return xmlBuffer;
    }
}
