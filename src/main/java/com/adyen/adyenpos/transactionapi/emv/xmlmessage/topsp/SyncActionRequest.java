/*
 * Serializes a sync-action request into a SOAP XML string. posRegisterId is always written. The
 * optional string fields are dropped when null or empty, and two repeated lists, sync items and
 * existing config items, are nested under wrapper elements. A list's wrapper is written only when
 * the list has at least one entry. Exceptions during serialization are logged and an empty string
 * is returned. debug renders the same fields, item by item, as plain text.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregistersync.ExistingGenericConfigItem;
import com.adyen.util.Text;

import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class SyncActionRequest extends com.adyen.services.posregistersync.SyncActionRequest {

    private static final String tag = "adyen-lib-" + SyncActionRequest.class.getSimpleName();

    public String getXmlMessage() {

        XmlSerializer xmlSerializer;
        // Shared with TransactionSyncRequest and different from the registration namespace.
        String namespace = "http://posregistersync.services.adyen.com";
        String namespaceSoap = "http://schemas.xmlsoap.org/soap/envelope/";
        String soapEnvelope = namespaceSoap;
        xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        // Remains "" if any serializer call throws.
        String xmlBuffer = "";

        try {
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);

            // START ENVELOPE
            xmlSerializer.startTag(soapEnvelope, "Envelope");
			xmlSerializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
			xmlSerializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            // START BODY
            xmlSerializer.startTag(soapEnvelope, "Body");

            // Operation wrapper; its request child holds all fields.
            xmlSerializer.startTag(namespace, "syncAction");
            // START REQUEST
            xmlSerializer.startTag(namespace, "request");

            // MANDATORY
            // posRegisterId
            xmlSerializer.startTag(namespace, "posRegisterId");
            // Mandatory and written without a null check.
            xmlSerializer.text(getPosRegisterId());
            xmlSerializer.endTag(namespace, "posRegisterId");

            // OPTIONAL
            // terminalId
            if (!Text.isEmptyOrNull(getTerminalId())) {
                xmlSerializer.startTag(namespace, "terminalId");
                xmlSerializer.text(getTerminalId());
                xmlSerializer.endTag(namespace, "terminalId");
            }

            // OPTIONAL
            // merchantAccount
            if (!Text.isEmptyOrNull(getMerchantAccount())) {
                xmlSerializer.startTag(namespace, "merchantAccount");
                xmlSerializer.text(getMerchantAccount());
                xmlSerializer.endTag(namespace, "merchantAccount");
            }

            // OPTIONAL
            if (getIncludeGenericConfig() != null) {
                xmlSerializer.startTag(namespace, "includeGenericConfig");
                xmlSerializer.text(getIncludeGenericConfig());
                xmlSerializer.endTag(namespace, "includeGenericConfig");
            }

            // content
            List<com.adyen.services.posregistersync.SyncItem> content = getContent();

            // Null and empty lists are treated alike: no content element at all, rather than an
            // empty wrapper.
            if (content != null && content.size() > 0) {
                xmlSerializer.startTag(namespace, "content");
                for (com.adyen.services.posregistersync.SyncItem syncItem : content) {
                    xmlSerializer.startTag(namespace, "SyncItem");

                    // terminalId
                    xmlSerializer.startTag(namespace, "terminalId");
                    // terminalId and batchId of each item are written unchecked, so every SyncItem
                    // carries all three child elements.
                    xmlSerializer.text(syncItem.getTerminalId());
                    xmlSerializer.endTag(namespace, "terminalId");

                    // batchId
                    xmlSerializer.startTag(namespace, "batchId");
                    xmlSerializer.text(syncItem.getBatchId());
                    xmlSerializer.endTag(namespace, "batchId");

                    // partial
                    xmlSerializer.startTag(namespace, "partial");
                    // The flag is written as the literal "true" or "false".
                    xmlSerializer.text(syncItem.getPartial() ? "true" : "false");
                    xmlSerializer.endTag(namespace, "partial");

                    xmlSerializer.endTag(namespace, "SyncItem");
                }

                xmlSerializer.endTag(namespace, "content");
            }

            // existing configs
            List<ExistingGenericConfigItem> existingConfigItems = getExistingConfigItems();

            // Same rule as content: the wrapper appears only when there is at least one config
            // item.
            if (existingConfigItems != null && existingConfigItems.size() > 0) {
                xmlSerializer.startTag(namespace, "existingConfigItems");
                for (ExistingGenericConfigItem existingConfigItem : existingConfigItems) {
                    xmlSerializer.startTag(namespace, "ExistingGenericConfigItem");

                    // brandModel
                    String brandModel = existingConfigItem.getBrandModel();
                    xmlSerializer.startTag(namespace, "brandModel");
                    // A null brandModel becomes an empty element, so every
                    // ExistingGenericConfigItem keeps a brandModel child.
                    xmlSerializer.text(brandModel == null ? "" : brandModel);
                    xmlSerializer.endTag(namespace, "brandModel");

                    // version
                    if (!Text.isEmptyOrNull(existingConfigItem.getVersion())) {
                        xmlSerializer.startTag(namespace, "version");
                        xmlSerializer.text(existingConfigItem.getVersion());
                        xmlSerializer.endTag(namespace, "version");
                    }

                    xmlSerializer.endTag(namespace, "ExistingGenericConfigItem");
                }

                xmlSerializer.endTag(namespace, "existingConfigItems");
            }

            // END REQUEST
            xmlSerializer.endTag(namespace, "request");
            xmlSerializer.endTag(namespace, "syncAction");
            // END BODY
            xmlSerializer.endTag(soapEnvelope, "Body");
            // END ENVELOPE
            xmlSerializer.endTag(soapEnvelope, "Envelope");
            xmlSerializer.endDocument();
            // Read only after endDocument has closed every open tag.
            xmlBuffer = writer.toString();
        } catch (Exception e) {
            LogDiagnose.e(tag, "", e, false);
        }

        // Also logs the empty buffer when serialization failed.
        XmlUtil.logPrettyXml(xmlBuffer);
        debug();

        return xmlBuffer;
    }

    /**
     * Top-level fields are printed even when null. The item blocks follow the same empty-list rule
     * as the XML, but print brandModel and version as they are, without the XML's substitutions.
     */
    public String debug() {
        StringBuffer sb = new StringBuffer();

        sb.append("\n\nSyncActionRequest").append("\n-----------------\n")
                .append("posRegisterId       : ").append(getPosRegisterId()).append("\n")
                .append("terminalId       : ").append(getTerminalId()).append("\n")
                .append("merchantAccount       : ").append(getMerchantAccount()).append("\n")
                .append("includeGenericConfig: ").append(getIncludeGenericConfig()).append("\n");

        if (getContent() != null && getContent().size() > 0) {
            for (com.adyen.services.posregistersync.SyncItem syncItem : getContent()) {
                sb.append("syncItem\n")
                        .append("terminalId        : ").append(syncItem.getTerminalId()).append("\n")
                        .append("batchId           : ").append(syncItem.getBatchId()).append("\n")
                        .append("partial           : ").append(syncItem.getPartial() ? "true" : "false").append("\n");
            }
        }

        if (getExistingConfigItems() != null && getExistingConfigItems().size() > 0) {
            for (ExistingGenericConfigItem existingGenericConfigItem : getExistingConfigItems()) {
                sb.append("existingGenericConfigItem\n")
                        .append("brandModel        : ").append(existingGenericConfigItem.getBrandModel()).append("\n")
                        .append("version           : ").append(existingGenericConfigItem.getVersion()).append("\n");
            }
        }

        sb.append("-----------------\n");

        return sb.toString();
    }
}
