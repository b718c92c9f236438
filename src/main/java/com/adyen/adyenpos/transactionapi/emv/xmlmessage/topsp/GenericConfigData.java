package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import com.adyen.library.util.XmlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Adds a local creation time to the service config segment, and parses the genericConfigList of
 * a syncAction reply.
 */
public class GenericConfigData extends com.adyen.services.posregistersync.GenericConfigData {

    private Date created;

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * Every child element of the genericConfigList node is one segment. The syncToTerminal text is
     * kept as its bytes, undecoded; a missing one gives an empty array. Missing or non-numeric
     * numbers give 0.
     */
    public static List<com.adyen.services.posregistersync.GenericConfigData> parseXml(Node listNode) {
        List<com.adyen.services.posregistersync.GenericConfigData> result = new ArrayList<com.adyen.services.posregistersync.GenericConfigData>();
        for (Node itemNode : XmlUtil.getChildElements(listNode)) {
            GenericConfigData item = new GenericConfigData();
            item.setBrandModel(XmlUtil.getElementValue(itemNode, "brandModel"));
            item.setVersion(XmlUtil.getElementValue(itemNode, "version"));
            item.setSyncToTerminal(XmlUtil.getElementValue(itemNode, "syncToTerminal").getBytes());
            item.setInstallOrder(parseInt(itemNode, "installOrder"));
            item.setLength(parseInt(itemNode, "length"));
            item.setTotalupdateSegments(parseInt(itemNode, "totalupdateSegments"));
            item.setUpdateSegment(parseInt(itemNode, "updateSegment"));
            item.setUpdateTotalLength(parseInt(itemNode, "updateTotalLength"));
            result.add(item);
        }
        return result;
    }

    private static int parseInt(Node node, String name) {
        try {
            return Integer.parseInt(XmlUtil.getElementValue(node, name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
