package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import com.adyen.library.util.XmlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Adds the local row id and creation time to the service update item, and parses the updateList
 * of a syncAction reply.
 */
public class TerminalUpdateItem extends com.adyen.services.posregistersync.TerminalUpdateItem {

    private String id;

    private Date created;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * Every child element of the updateList node is one item holding terminalId and
     * syncToTerminalData. The data text is kept as its bytes, undecoded; a missing one gives an
     * empty array.
     */
    public static List<com.adyen.services.posregistersync.TerminalUpdateItem> parseXml(Node listNode) {
        List<com.adyen.services.posregistersync.TerminalUpdateItem> result = new ArrayList<com.adyen.services.posregistersync.TerminalUpdateItem>();
        for (Node itemNode : XmlUtil.getChildElements(listNode)) {
            TerminalUpdateItem item = new TerminalUpdateItem();
            item.setTerminalId(XmlUtil.getElementValue(itemNode, "terminalId"));
            item.setSyncToTerminalData(XmlUtil.getElementValue(itemNode, "syncToTerminalData").getBytes());
            result.add(item);
        }
        return result;
    }
}
