/*
 * Builds the SOAP request that asks for the status of a tender, as an XML string. The serializer
 * writes the envelope, body, statusTender and request elements, then the fields. The closing tags
 * are written in exact reverse order, because the serializer requires properly nested start and
 * end calls. Any serializer failure is logged, and an empty string is returned.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class StatusTenderRequest extends com.adyen.services.posregister.StatusTenderRequest {

    /**
     * Log tag prefixed so this library's entries can be filtered.
     */
    final private static String tag = "adyen-lib-"+StatusTenderRequest.class.getSimpleName();



    public String getXmlMessage() {
        // Stays "" unless serialization completes, so callers get an empty string on failure.
        String xmlMessage = "";
        String nsSoap = "http://schemas.xmlsoap.org/soap/envelope/";
        String nsPosRegister = "http://posregister.services.adyen.com";

        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            xmlSerializer.setOutput(writer);
            // Declares UTF-8 and standalone="yes" in the XML prolog.
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(nsSoap, "Envelope");
            // The xsd and xsi namespace declarations are written as literal attributes rather than
            // bound prefixes.
            xmlSerializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            xmlSerializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            xmlSerializer.startTag(nsSoap, "Body");
            xmlSerializer.startTag(nsPosRegister, "statusTender");
            xmlSerializer.startTag(nsPosRegister, "request");

            xmlSerializer.startTag(nsPosRegister, "merchantAccount");
            xmlSerializer.text(getMerchantAccount());
            xmlSerializer.endTag(nsPosRegister, "merchantAccount");
            xmlSerializer.startTag(nsPosRegister, "terminalId");
            xmlSerializer.text(getTerminalId());
            xmlSerializer.endTag(nsPosRegister, "terminalId");
            // merchantAccount and terminalId are always written; tenderReference is left out
            // entirely when null.
            if(getTenderReference() != null) {
                xmlSerializer.startTag(nsPosRegister, "tenderReference");
                xmlSerializer.text(getTenderReference());
                xmlSerializer.endTag(nsPosRegister, "tenderReference");
            }

            xmlSerializer.endTag(nsPosRegister, "request");
            xmlSerializer.endTag(nsPosRegister, "statusTender");
            xmlSerializer.endTag(nsSoap, "Body");
            xmlSerializer.endTag(nsSoap, "Envelope");
            xmlSerializer.endDocument();

            xmlMessage = writer.toString();
        } catch (Exception ex) {
            LogDiagnose.e(tag,"",ex,true);
        }

        // Logs the message even when it is empty after a failure.
        XmlUtil.logPrettyXml(xmlMessage);
        // The debug text is built but not used here.
        debug();
        return xmlMessage;
    }

    @Override
    public String debug() {
        return super.debug();
    }
}
