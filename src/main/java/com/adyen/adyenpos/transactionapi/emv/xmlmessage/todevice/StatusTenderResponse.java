/*
 * Parses a SOAP reply to a tender status poll into a response object. Whether the body holds
 * tender data or a fault is decided by a single check: a non-empty tenderReference. When that test
 * passes, every scalar field gets a value or a default, enums fall back to ERROR, and nested
 * additional data and receipts are parsed by their own helpers. Otherwise, only a fault's
 * faultstring is copied. debug renders the parsed fields for logging, skipping lines whose values
 * are null.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import com.adyen.library.util.Util;
import com.adyen.library.util.XmlMap;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregister.PosResultCode;
import com.adyen.services.posregister.TenderStates;
import com.adyen.util.Text;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class StatusTenderResponse extends com.adyen.services.posregister.StatusTenderResponse {

    final private static String tag = "adyen-lib-"+StatusTenderResponse.class.getSimpleName();

    /**
     * Each getElementValue call reads the parsed document again by tag name; the first match of
     * each name is assumed to be the one wanted.
     */
    public static StatusTenderResponse parseXml(String message) {
        StatusTenderResponse statusTenderResponse = new StatusTenderResponse();
        Document document = (Document) XmlUtil.parseXml(message);

        // Example: a reply with no tenderReference but a soap:Fault sets only refusalReason.
        // State, resultCode and the receipts are left unset.
        if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "tenderReference"))) {

            // Already guaranteed non-empty by the outer test, so the empty-string branch is not
            // reached from here.
            if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "tenderReference")))
                statusTenderResponse.setTenderReference(XmlUtil.getElementValue(document, "tenderReference"));
            else
                statusTenderResponse.setTenderReference("");

            if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "requestReference")))
                statusTenderResponse.setRequestReference(XmlUtil.getElementValue(document, "requestReference"));
            else
                statusTenderResponse.setRequestReference("");

            if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "refusalReason")))
                statusTenderResponse.setRefusalReason(XmlUtil.getElementValue(document, "refusalReason"));
            else
                statusTenderResponse.setRefusalReason("");

            if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "authCode")))
                statusTenderResponse.setAuthCode(XmlUtil.getElementValue(document, "authCode"));
            else
                statusTenderResponse.setAuthCode("");

            try {
                // A missing or non-numeric poll interval falls back to 1 second.
                statusTenderResponse.setNextTenderStatusPollSeconds(Long.valueOf(XmlUtil.getElementValue(document, "nextTenderStatusPollSeconds")));
            } catch (Exception ex) {
                statusTenderResponse.setNextTenderStatusPollSeconds(1L);
            }

            try{
                // An empty resultCode leaves the field unset; only a name that is present but
                // unrecognised maps to ERROR.
                if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "resultCode")))
                    statusTenderResponse.setResultCode(PosResultCode.valueOf(XmlUtil.getElementValue(document, "resultCode")));
            }catch (Exception ex){
                statusTenderResponse.setResultCode(PosResultCode.ERROR);
            }

            try{
                // Unlike resultCode, an absent state also becomes ERROR, because valueOf(null)
                // throws.
                statusTenderResponse.setState(TenderStates.valueOf(XmlUtil.getElementValue(document, "state")));
            } catch (Exception ex) {
                statusTenderResponse.setState(TenderStates.ERROR);
            }

            // Additional data is a key/value map that is set only when the element exists.
            Node nAdditionalData = XmlUtil.getNode(document, "additionalData");
            if(nAdditionalData != null)
                statusTenderResponse.setAdditionalData(XmlMap.parseXml(nAdditionalData));


            // Both receipts go through Receipt.parseXml, so a missing header, content or footer
            // inside them stays null.
            if(XmlUtil.getNode(document,"merchantReceipt")!=null)
                statusTenderResponse.setMerchantReceipt(Receipt.parseXml(XmlUtil.getNode(document,"merchantReceipt")));

            if(XmlUtil.getNode(document,"cardHolderReceipt")!=null)
                statusTenderResponse.setCardHolderReceipt(Receipt.parseXml(XmlUtil.getNode(document,"cardHolderReceipt")));

        } else if (!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "soap:Fault"))){
            // Only the fault text is kept; every other field keeps its constructor default.
            statusTenderResponse.setRefusalReason(XmlUtil.getElementValue(document,"faultstring"));
        }
        statusTenderResponse.debug();
        return statusTenderResponse;
    }

    @Override
    public String debug() {
        StringBuilder buf = new StringBuilder();
        buf.append("\n\nStatusTenderResponse\n")
                .append("--------------------\n")
                .append("Tender Reference               : ").append(getTenderReference()).append("\n")
                .append("Request Reference              : ").append(getRequestReference()).append("\n")
                .append("State                          : ").append(getState()).append("\n");
        // Optional fields are printed only when non-null; tender reference, request reference and
        // state are always printed, even as "null".
        if (getAuthCode() != null) {
            buf.append("Authorisation Code             : ").append(getAuthCode()).append("\n");
        }
        if(getMerchantReceipt()!=null) {
            buf.append("\nMerchant Receipt: ").append(getMerchantReceipt().debug()).append("\n");
        }
        if(getCardHolderReceipt()!=null) {
            buf.append("Cardholder Receipt: ").append(getCardHolderReceipt().debug()).append("\n");
        }

        if (getAdditionalData() != null) {
            buf.append("Additional data                :\n");
            for(Map.Entry<String ,String> me : getAdditionalData().entrySet()) {
                // Values are shortened with getCondensedString for the log, while keys are printed
                // in full.
                buf.append("                                 ").append(me.getKey()).append("=").append(Util.getCondensedString(me.getValue())).append("\n");
            }
        }

        if (getRefusalReason() != null) {
            buf.append("Refusal reason                 : ").append(getRefusalReason()).append("\n");
        }

        if(getResultCode()!=null){
            buf.append("Result code                    : ").append(getResultCode().name()).append("\n");
        }

        buf.append("Next Tender Status Poll Seconds: ").append(getNextTenderStatusPollSeconds()).append("\n");
        return buf.toString();
    }
}
