package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Parser for the batch actions of a syncAction reply.
 */
public class SyncActionItem extends com.adyen.services.posregistersync.SyncActionItem {

    /**
     * Every child element of the batchActionList node is one item holding terminalId, batchId and
     * action. The action must be an exact Action constant name, or valueOf throws out of
     * parseXml; a missing action stays null.
     */
    public static List<com.adyen.services.posregistersync.SyncActionItem> parseXml(Node listNode) {
        List<com.adyen.services.posregistersync.SyncActionItem> result = new ArrayList<com.adyen.services.posregistersync.SyncActionItem>();
        for (Node itemNode : XmlUtil.getChildElements(listNode)) {
            SyncActionItem item = new SyncActionItem();
            item.setTerminalId(XmlUtil.getElementValue(itemNode, "terminalId"));
            item.setBatchId(XmlUtil.getElementValue(itemNode, "batchId"));
            String action = XmlUtil.getElementValue(itemNode, "action");
            if (!Text.isEmptyOrNull(action)) {
                item.setAction(Action.valueOf(action));
            }
            result.add(item);
        }
        return result;
    }
}
