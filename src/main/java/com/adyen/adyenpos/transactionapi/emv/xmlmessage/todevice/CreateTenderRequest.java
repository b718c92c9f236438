/*
 * Serialises a createTender request into a SOAP envelope for the payment device, taking every
 * value from the inherited posregister request's getters. The envelope nests Body, createTender
 * and request. Inside request it first writes the merchant account and terminal id, then writes
 * each optional field only when it is set: reference, shopper reference and email, transaction
 * type, amount and gratuity, tender options, recurring data and additional data. Both amounts go
 * through one helper that writes a currency and value pair in the common namespace. Before
 * returning, the XML is passed to the pretty-print logger and the inherited debug is called.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.common.Amount;
import com.adyen.services.posregister.TenderOptions;
import com.adyen.util.Text;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class CreateTenderRequest extends com.adyen.services.posregister.CreateTenderRequest {

    final private static String tag = "adyen-lib-"+CreateTenderRequest.class.getSimpleName();

    /**
     * Builds the SOAP createTender envelope. If the serializer throws, the error is logged and ""
     * is returned. The reference is cut to 50 characters.
     */
    public String getXmlMessage() {
        // Stays "" unless every serializer call succeeds, because the writer's content is copied
        // only at the end of the try block; a failure midway never returns a half-written
        // envelope.
        String xmlMessage = "";
        String nsSoap = "http://schemas.xmlsoap.org/soap/envelope/";
        String nsPosRegister = "http://posregister.services.adyen.com";
        String nsCommon = "http://common.services.adyen.com";

        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            xmlSerializer.setOutput(writer);
            // Declares UTF-8 and standalone in the XML prolog.
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(nsSoap, "Envelope");
            xmlSerializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            xmlSerializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            xmlSerializer.startTag(nsSoap, "Body");
            xmlSerializer.startTag(nsPosRegister, "createTender");
            xmlSerializer.startTag(nsPosRegister, "request");

            // Merchant account and terminal id are written unconditionally, unlike the fields
            // below, which are skipped when null or empty.
            xmlSerializer.startTag(nsPosRegister, "merchantAccount");
            xmlSerializer.text(getMerchantAccount());
            xmlSerializer.endTag(nsPosRegister, "merchantAccount");
            xmlSerializer.startTag(nsPosRegister, "terminalId");
            xmlSerializer.text(getTerminalId());
            xmlSerializer.endTag(nsPosRegister, "terminalId");
            // Only null is checked here, so an empty reference still produces an empty reference
            // element; shopper reference and email are also skipped when empty.
            if (getReference() != null) {
                xmlSerializer.startTag(nsPosRegister, "reference");
                // For example, a 60-character reference is sent as its first 50 characters,
                // counted as String.length counts them.
                xmlSerializer.text(getReference().length() > 50 ? getReference().substring(0, 50) : getReference());
                xmlSerializer.endTag(nsPosRegister, "reference");
            }
            if (!Text.isEmptyOrNull(getShopperReference())) {
                xmlSerializer.startTag(nsPosRegister, "shopperReference");
                xmlSerializer.text(getShopperReference());
                xmlSerializer.endTag(nsPosRegister, "shopperReference");
            }
            if (!Text.isEmptyOrNull(getShopperEmail())) {
                xmlSerializer.startTag(nsPosRegister, "shopperEmail");
                xmlSerializer.text(getShopperEmail());
                xmlSerializer.endTag(nsPosRegister, "shopperEmail");
            }
            if (getTransactionType() != null) {
                xmlSerializer.startTag(nsPosRegister, "transactionType");
                // The enum constant's name is sent as the text.
                xmlSerializer.text(getTransactionType().name());
                xmlSerializer.endTag(nsPosRegister, "transactionType");
            }
            // writeAmount leaves out the whole element when the amount is null, so a tender with
            // no gratuity carries no gratuityAmount element.
            writeAmount(xmlSerializer, nsPosRegister, nsCommon, "amount", getAmount());
            writeAmount(xmlSerializer, nsPosRegister, nsCommon, "gratuityAmount", getGratuityAmount());

            // A non-null but empty options list still yields an empty options element.
            if (getOptions() != null) {
                xmlSerializer.startTag(nsPosRegister, "options");
                for (TenderOptions option : getOptions()) {
                    xmlSerializer.startTag(nsPosRegister, "TenderOption");
                    xmlSerializer.text(option.name());
                    xmlSerializer.endTag(nsPosRegister, "TenderOption");
                }
                xmlSerializer.endTag(nsPosRegister, "options");
            }

            if (getRecurring() != null) {
                xmlSerializer.startTag(nsPosRegister, "recurring");
                // Contract and detail name are each optional, so a Recurring with both null gives
                // an empty recurring element.
                if (getRecurring().getContract() != null) {
                    xmlSerializer.startTag(nsPosRegister, "contract");
                    xmlSerializer.text(getRecurring().getContract());
                    xmlSerializer.endTag(nsPosRegister, "contract");
                }
                if (getRecurring().getRecurringDetailName() != null) {
                    xmlSerializer.startTag(nsPosRegister, "recurringDetailName");
                    xmlSerializer.text(getRecurring().getRecurringDetailName());
                    xmlSerializer.endTag(nsPosRegister, "recurringDetailName");
                }
                xmlSerializer.endTag(nsPosRegister, "recurring");
            }

            if (getAdditionalData() != null) {
                xmlSerializer.startTag(nsPosRegister, "additionalData");
                for (Map.Entry<String,String> entry : getAdditionalData().entrySet()) {
                    // The entry, key and value tags use the empty namespace, not the posregister
                    // one.
                    xmlSerializer.startTag("","entry");
                    xmlSerializer.startTag("","key");
                    xmlSerializer.text(entry.getKey());
                    xmlSerializer.endTag("","key");
                    xmlSerializer.startTag("","value");
                    // A null map value is written as empty text, so every entry keeps both a key
                    // and a value element.
                    xmlSerializer.text(entry.getValue() != null ? entry.getValue() : "");
                    xmlSerializer.endTag("","value");
                    xmlSerializer.endTag("","entry");
                }
                xmlSerializer.endTag(nsPosRegister, "additionalData");
            }

            xmlSerializer.endTag(nsPosRegister, "request");
            xmlSerializer.endTag(nsPosRegister, "createTender");
            xmlSerializer.endTag(nsSoap, "Body");
            xmlSerializer.endTag(nsSoap, "Envelope");
            xmlSerializer.endDocument();

            xmlMessage = writer.toString();
        } catch (Exception ex) {
            LogDiagnose.e(tag,"",ex,true);
        }

        // Also runs after a failure, with the empty string.
        XmlUtil.logPrettyXml(xmlMessage);
        debug();
        return xmlMessage;
    }

    /**
     * Writes name as a posregister element wrapping currency and value in the common namespace.
     * The value becomes text by string concatenation; for example, currency EUR and value 1250
     * give a currency element holding EUR and a value element holding 1250. An IOException
     * propagates to the catch in getXmlMessage.
     */
    private static void writeAmount(XmlSerializer xmlSerializer, String nsPosRegister, String nsCommon, String name, Amount amount) throws IOException {
        if (amount == null)
            return;
        xmlSerializer.startTag(nsPosRegister, name);
        xmlSerializer.startTag(nsCommon, "currency");
        xmlSerializer.text(amount.getCurrency());
        xmlSerializer.endTag(nsCommon, "currency");
        xmlSerializer.startTag(nsCommon, "value");
        xmlSerializer.text(""+amount.getValue());
        xmlSerializer.endTag(nsCommon, "value");
        xmlSerializer.endTag(nsPosRegister, name);
    }
}
