/*
 * Serialises an identifyPaymentDevice request into a SOAP envelope, taking the merchant account,
 * POS register MAC address, configured name and any device options from the inherited request. The
 * three identity elements are always present and are written empty when their value is null.
 * Options appear only when the list is set. The XML string is passed to the pretty-print logger
 * and the inherited debug is called before it is returned.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.content.Context;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregister.PaymentDeviceOption;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class IdentifyPaymentDeviceRequest extends com.adyen.services.posregister.IdentifyPaymentDeviceRequest {

    final private static String tag = "adyen-lib-"+IdentifyPaymentDeviceRequest.class.getSimpleName();

    /**
     * Builds the SOAP identifyPaymentDevice envelope. If the serializer throws, the error is
     * logged and "" is returned.
     */
    public String getXmlMessage(Context context) {
        // Stays "" unless the whole envelope is serialised, since the writer is read only after
        // endDocument.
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
            xmlSerializer.startTag(nsPosRegister, "identifyPaymentDevice");
            xmlSerializer.startTag(nsPosRegister, "request");

            // Null values become empty text, so the element is still written; CreateTenderRequest,
            // by contrast, passes its merchant account unchecked.
            xmlSerializer.startTag(nsPosRegister, "merchantAccount");
            xmlSerializer.text(getMerchantAccount() != null ? getMerchantAccount() : "");
            xmlSerializer.endTag(nsPosRegister, "merchantAccount");
            xmlSerializer.startTag(nsPosRegister, "posRegisterMacAddress");
            xmlSerializer.text(getPosRegisterMacAddress() != null ? getPosRegisterMacAddress() : "");
            xmlSerializer.endTag(nsPosRegister, "posRegisterMacAddress");
            xmlSerializer.startTag(nsPosRegister, "posRegisterConfiguredName");
            xmlSerializer.text(getPosRegisterConfiguredName() != null ? getPosRegisterConfiguredName() : "");
            xmlSerializer.endTag(nsPosRegister, "posRegisterConfiguredName");

            // Each option is sent as its enum constant name inside a PaymentDeviceOption element;
            // an empty list gives an empty options element.
            if (getOptions() != null) {
                xmlSerializer.startTag(nsPosRegister, "options");
                for (PaymentDeviceOption option : getOptions()) {
                    xmlSerializer.startTag(nsPosRegister, "PaymentDeviceOption");
                    xmlSerializer.text(option.name());
                    xmlSerializer.endTag(nsPosRegister, "PaymentDeviceOption");
                }
                xmlSerializer.endTag(nsPosRegister, "options");
            }

            xmlSerializer.endTag(nsPosRegister, "request");
            xmlSerializer.endTag(nsPosRegister, "identifyPaymentDevice");
            xmlSerializer.endTag(nsSoap, "Body");
            xmlSerializer.endTag(nsSoap, "Envelope");
            xmlSerializer.endDocument();

            xmlMessage = writer.toString();
        } catch (Exception ex) {
            LogDiagnose.e(tag,"",ex,true);
        }

        // Also runs after a serializer failure, then with the empty string.
        XmlUtil.logPrettyXml(xmlMessage);
        debug();
        return xmlMessage;
    }
}
