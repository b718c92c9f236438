/*
 * Builds the SOAP synchronise request that sends terminal sync data and an optional configuration
 * update, as an XML string. The element order is fixed by the sequence of serializer calls.
 * Optional elements are left out when null, when empty for the version, or when zero for the
 * numeric fields. Serializer failures are logged, and an empty string is returned. debug lists the
 * same fields, with array lengths and condensed contents, for logging.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregister.SynchroniseRequest;
import com.adyen.util.Text;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class SyncDeviceRequest extends SynchroniseRequest {

    final private static String tag = "adyen-lib-"+SyncDeviceRequest.class.getSimpleName();

    public String getXmlMessage() {
        String xmlMessage = "";

        String nsSoap = "http://schemas.xmlsoap.org/soap/envelope/";
        String nsPosRegister = "http://posregister.services.adyen.com";

        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(nsSoap, "Envelope");
            xmlSerializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            xmlSerializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            xmlSerializer.startTag(nsSoap, "Body");
            xmlSerializer.startTag(nsPosRegister, "synchronise");
            xmlSerializer.startTag(nsPosRegister, "request");

            xmlSerializer.startTag(nsPosRegister, "merchantAccount");
            xmlSerializer.text(getMerchantAccount());
            xmlSerializer.endTag(nsPosRegister, "merchantAccount");
            xmlSerializer.startTag(nsPosRegister, "terminalId");
            xmlSerializer.text(getTerminalId());
            xmlSerializer.endTag(nsPosRegister, "terminalId");
            // syncToTerminal is an array; it is converted to text with new String and written only
            // when non-null.
            if(getSyncToTerminal() != null) {
                xmlSerializer.startTag(nsPosRegister, "syncToTerminal");
                xmlSerializer.text(new String(getSyncToTerminal()));
                xmlSerializer.endTag(nsPosRegister, "syncToTerminal");
            }
            // The version is left out when null or empty.
            if(!Text.isEmptyOrNull(getTerminalConfigUpdateVersion())) {
                xmlSerializer.startTag(nsPosRegister, "terminalConfigUpdateVersion");
                xmlSerializer.text(getTerminalConfigUpdateVersion());
                xmlSerializer.endTag(nsPosRegister, "terminalConfigUpdateVersion");
            }
            // Zero counts as absent, so an install order of 0 is never written; the total length
            // below works the same way.
            if(getTerminalConfigUpdateInstallOrder() != 0) {
                xmlSerializer.startTag(nsPosRegister, "terminalConfigUpdateInstallOrder");
                xmlSerializer.text(Integer.toString(getTerminalConfigUpdateInstallOrder()));
                xmlSerializer.endTag(nsPosRegister, "terminalConfigUpdateInstallOrder");
            }
            if(getTerminalConfigUpdateTotalLength() != 0) {
                xmlSerializer.startTag(nsPosRegister, "terminalConfigUpdateTotalLength");
                xmlSerializer.text(Integer.toString(getTerminalConfigUpdateTotalLength()));
                xmlSerializer.endTag(nsPosRegister, "terminalConfigUpdateTotalLength");
            }
            // The configuration update array is written as text after the version, order and
            // length elements.
            if(getTerminalConfigUpdate() != null) {
                xmlSerializer.startTag(nsPosRegister, "terminalConfigUpdate");
                xmlSerializer.text(new String(getTerminalConfigUpdate()));
                xmlSerializer.endTag(nsPosRegister, "terminalConfigUpdate");
            }
            xmlSerializer.endTag(nsPosRegister, "request");
            xmlSerializer.endTag(nsPosRegister, "synchronise");
            xmlSerializer.endTag(nsSoap, "Body");
            xmlSerializer.endTag(nsSoap, "Envelope");
            xmlSerializer.endDocument();

            // Reached only if all serializer calls succeed; otherwise the "" default is returned.
            xmlMessage = writer.toString();

        } catch (Exception ex){
            LogDiagnose.e(tag,"",ex,true);
        }
        XmlUtil.logPrettyXml(xmlMessage);
        // The debug text is built but discarded.
        debug();

        return xmlMessage;
    }

    /**
     * Array fields show their length and condensed contents, or blanks when null; the scalar
     * fields are always printed.
     */
    public String debug() {
        return "\n\nSyncDeviceRequest\n" +
                "---------------------\n" +
                "merchantAccount     : "+getMerchantAccount()+"\n" +
                "terminalId          : "+getTerminalId()+"\n" +
                "syncToTerminal lenght      : "+(getSyncToTerminal() != null ? getSyncToTerminal().length : "")+"\n" +
                "syncToTerminal      : "+(getSyncToTerminal() != null ? Util.getCondensedString(new String(getSyncToTerminal())) : "")+"\n" +
                "terminalConfigUpdate lenght      : "+(getTerminalConfigUpdate() != null ? getTerminalConfigUpdate().length : "")+"\n" +
                "terminalConfigUpdate: "+(getTerminalConfigUpdate() != null ? Util.getCondensedString(new String(getTerminalConfigUpdate())) : "")+"\n" +
                "terminalConfigUpdateVersion          : "+getTerminalConfigUpdateVersion()+"\n" +
                "terminalConfigUpdateInstallOrder          : "+getTerminalConfigUpdateInstallOrder()+"\n" +
                "terminalConfigUpdateTotalLength          : "+getTerminalConfigUpdateTotalLength()+"\n";
    }
}
