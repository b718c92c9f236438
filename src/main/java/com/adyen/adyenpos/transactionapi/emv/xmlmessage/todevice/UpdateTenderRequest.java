/*
 * Builds the SOAP updateTender request that changes a running tender, as an XML string. After the
 * mandatory merchant and terminal fields, it may write a state change, an attendant result, card
 * details, an adjusted amount, an auth code and additional data. Each of these is written only
 * when set. The process flag is always written. The amount's children use a second, common
 * namespace. Serializer failures are logged, and an empty string is returned.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.io.StringWriter;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class UpdateTenderRequest extends com.adyen.services.posregister.UpdateTenderRequest {

    final private static String tag = "adyen-lib-"+UpdateTenderRequest.class.getSimpleName();



    public String getXmlMessage() {
        String xmlMessage = "";
        String nsSoap = "http://schemas.xmlsoap.org/soap/envelope/";
        String nsPosRegister = "http://posregister.services.adyen.com";
        // Namespace used only for the currency and value children of adjustAmount.
        String nsCommon = "http://common.services.adyen.com";

        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(nsSoap, "Envelope");
            xmlSerializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            xmlSerializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            xmlSerializer.startTag(nsSoap, "Body");
            xmlSerializer.startTag(nsPosRegister, "updateTender");
            xmlSerializer.startTag(nsPosRegister, "request");

            xmlSerializer.startTag(nsPosRegister, "merchantAccount");
            xmlSerializer.text(getMerchantAccount());
            xmlSerializer.endTag(nsPosRegister, "merchantAccount");
            xmlSerializer.startTag(nsPosRegister, "terminalId");
            xmlSerializer.text(getTerminalId());
            xmlSerializer.endTag(nsPosRegister, "terminalId");
            if(getTenderReference() != null) {
                xmlSerializer.startTag(nsPosRegister, "tenderReference");
                xmlSerializer.text(getTenderReference());
                xmlSerializer.endTag(nsPosRegister, "tenderReference");
            }

            // Enum fields are sent by their constant name via name().
            if(getModifyState() != null) {
                xmlSerializer.startTag(nsPosRegister, "modifyState");
                xmlSerializer.text(getModifyState().name());
                xmlSerializer.endTag(nsPosRegister, "modifyState");
            }

            if(getAttendantActionResultCode() != null){
                xmlSerializer.startTag(nsPosRegister,"attendantActionResultCode");
                xmlSerializer.text(getAttendantActionResultCode().name());
                xmlSerializer.endTag(nsPosRegister,"attendantActionResultCode");
            }

            // Number and the expiry month and year are always written inside card; holderName is
            // left out when null or empty.
            if(getCard() != null) {
                xmlSerializer.startTag(nsPosRegister, "card");
                xmlSerializer.startTag(nsPosRegister, "number");
                xmlSerializer.text(getCard().getNumber());
                xmlSerializer.endTag(nsPosRegister, "number");
                xmlSerializer.startTag(nsPosRegister, "expiryMonth");
                xmlSerializer.text(getCard().getExpiryMonth());
                xmlSerializer.endTag(nsPosRegister, "expiryMonth");
                xmlSerializer.startTag(nsPosRegister, "expiryYear");
                xmlSerializer.text(getCard().getExpiryYear());
                xmlSerializer.endTag(nsPosRegister, "expiryYear");
                if(!Text.isEmptyOrNull(getCard().getHolderName())) {
                    xmlSerializer.startTag(nsPosRegister, "holderName");
                    xmlSerializer.text(getCard().getHolderName());
                    xmlSerializer.endTag(nsPosRegister, "holderName");
                }
                xmlSerializer.endTag(nsPosRegister, "card");
            }

            if (getAdjustAmount() != null) {
                xmlSerializer.startTag(nsPosRegister,"adjustAmount");
                // currency and value sit in the common namespace while their adjustAmount parent
                // stays in the posregister namespace.
                xmlSerializer.startTag(nsCommon, "currency");
                xmlSerializer.text(getAdjustAmount().getCurrency());
                xmlSerializer.endTag(nsCommon,"currency");
                xmlSerializer.startTag(nsCommon, "value");
                // The numeric amount becomes text through string concatenation, for example 1250
                // becomes "1250".
                xmlSerializer.text(""+getAdjustAmount().getValue());
                xmlSerializer.endTag(nsCommon,"value");
                xmlSerializer.endTag(nsPosRegister, "adjustAmount");
            }

            if(getAuthCode() != null) {
                xmlSerializer.startTag(nsPosRegister, "authCode");
                xmlSerializer.text(getAuthCode());
                xmlSerializer.endTag(nsPosRegister, "authCode");
            }

            // process is always sent, as "true" or "false", because it is a primitive flag with no
            // absent state.
            xmlSerializer.startTag(nsPosRegister,"process");
            xmlSerializer.text(isProcess() ? "true" : "false");
            xmlSerializer.endTag(nsPosRegister, "process");

            if(getAdditionalData() != null) {
                xmlSerializer.startTag(nsPosRegister, "additionalData");
                // Each map entry becomes an entry element with key and value children in the empty
                // namespace. The order follows the map's iteration order.
                for (Map.Entry<String,String> entry : getAdditionalData().entrySet())
                {
                    xmlSerializer.startTag("","entry");
                    xmlSerializer.startTag("","key");
                    xmlSerializer.text(entry.getKey());
                    xmlSerializer.endTag("","key");
                    xmlSerializer.startTag("","value");
                    xmlSerializer.text(entry.getValue());
                    xmlSerializer.endTag("","value");
                    xmlSerializer.endTag("","entry");
                }
                xmlSerializer.endTag(nsPosRegister,"additionalData");
            }

            xmlSerializer.endTag(nsPosRegister, "request");
            xmlSerializer.endTag(nsPosRegister, "updateTender");
            xmlSerializer.endTag(nsSoap, "Body");
            xmlSerializer.endTag(nsSoap, "Envelope");
            xmlSerializer.endDocument();

            // Only reached when every call succeeds; otherwise the method returns "".
            xmlMessage = writer.toString();
        } catch (Exception ex) {
            LogDiagnose.e(tag,"",ex,true);
        }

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
