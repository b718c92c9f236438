package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SyncActionResponse extends com.adyen.services.posregistersync.SyncActionResponse {

    private static final String tag = "adyen-lib-" + SyncActionResponse.class.getSimpleName();

    public static SyncActionResponse parseXml(String xml) {
        SyncActionResponse syncActionResponse = new SyncActionResponse();

        Document doc = (Document) XmlUtil.parseXml(xml);

        // Each getElementValue lookup runs twice, once for the emptiness test and once for the
        // value.
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "pspReference"))) {
            syncActionResponse.setPspReference(XmlUtil.getElementValue(doc, "pspReference"));
        } else {
            syncActionResponse.setPspReference("");
        }
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "errorCode"))) {
            syncActionResponse.setErrorCode(XmlUtil.getElementValue(doc, "errorCode"));
        } else {
            syncActionResponse.setErrorCode("");
        }
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "errorMessage"))) {
            syncActionResponse.setErrorMessage(XmlUtil.getElementValue(doc, "errorMessage"));
        } else {
            syncActionResponse.setErrorMessage("");
        }
        // When a wrapper node is absent, the list stays unset, which is why debug null-checks each
        // list.
        if (XmlUtil.getNode(doc, "batchActionList") != null) {
            Node batchActionListNode = XmlUtil.getNode(doc, "batchActionList");
            // SyncActionItem.parseXml receives the whole wrapper node and returns the list of
            // entries.
            syncActionResponse.setBatchActionList(SyncActionItem.parseXml(batchActionListNode));
        }
        if (XmlUtil.getNode(doc, "updateList") != null) {
            Node updateListNode = XmlUtil.getNode(doc, "updateList");
            syncActionResponse.setUpdateList(TerminalUpdateItem.parseXml(updateListNode));
        }
        if (XmlUtil.getNode(doc, "genericConfigList") != null) {
            Node genericConfigNode = XmlUtil.getNode(doc, "genericConfigList");
            syncActionResponse.setGenericConfigList(GenericConfigData.parseXml(genericConfigNode));
        }

        // Runs last, so a fault's faultstring overrides any errorMessage set above; errorCode
        // keeps its earlier value.
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "soap:Fault"))) {
            syncActionResponse.setErrorMessage(XmlUtil.getElementValue(doc, "faultstring"));
        }

        syncActionResponse.debug();
        return syncActionResponse;
    }

    public String debug() {
        StringBuilder sb = new StringBuilder();

        sb.append("\n\n--------------------\n");
        sb.append("syncActionResponse\n");
        sb.append("--------------------\n");
        sb.append("pspReference : " + getPspReference() + "\n");
        // The error lines appear only when errorCode is non-empty, so a message set from a SOAP
        // fault alone is not printed.
        if (!Text.isEmptyOrNull(getErrorCode())) {
            sb.append("errorCode    : " + getErrorCode() + "\n");
            sb.append("errorMessage : " + getErrorMessage() + "\n");
        }
        if (getBatchActionList() != null) {
            for (com.adyen.services.posregistersync.SyncActionItem syncActionItem : getBatchActionList()) {
                // One line per action as terminalId/batchId/action; a null action leaves the last
                // part blank, e.g. "T1/B7/".
                sb.append("action       : " + syncActionItem.getTerminalId() + "/" + syncActionItem.getBatchId() + "/" + ((syncActionItem.getAction() != null) ? syncActionItem.getAction().name() : "") + "\n");
            }
        }
        if (getUpdateList() != null) {
            // Parses a sync-action reply into a response object. pspReference, errorCode and
            // errorMessage are set to "" when their element is missing or empty, so they are not
            // left null. The batch-action, update and generic-config lists are filled only when
            // their wrapper node exists. Each is built by the matching item class's parseXml from
            // that node. A SOAP fault with text replaces errorMessage afterwards. debug then
            // summarizes the result.
            for (com.adyen.services.posregistersync.TerminalUpdateItem terminalUpdateItem : getUpdateList()) {
                // Reports only the size of each update payload in bytes, not its contents.
                sb.append("update       : " + terminalUpdateItem.getTerminalId() + "/" + terminalUpdateItem.getSyncToTerminalData().length + " bytes\n");
            }
        }
        if (getGenericConfigList() != null) {
            for (com.adyen.services.posregistersync.GenericConfigData genericConfigData : getGenericConfigList()) {
                // Prints brandModel with the payload size, or brandModel alone when the payload is
                // null.
                sb.append("config       : " + genericConfigData.getBrandModel() + "/" + ((genericConfigData.getSyncToTerminal() != null) ? (genericConfigData.getSyncToTerminal().length + " bytes\n") : "\n"));
            }
        }
        sb.append("--------------------\n");

        return sb.toString();
    }
}
