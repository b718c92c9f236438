package com.adyen.library.util;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a map written as {@code <entry><key>k</key><value>v</value></entry>} children, the
 * layout the request builders use for additionalData.
 */
public class XmlMap {

    /**
     * Every direct child named entry (2-3 character prefixes ignored) gives one pair. An entry
     * without key text is skipped; a missing value gives "". A null node gives an empty map.
     */
    public static Map<String, String> parseXml(Node node) {
        Map<String, String> map = new HashMap<String, String>();
        if (node != null) {
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node entry = children.item(i);
                if ("entry".equals(XmlUtil.removePrefix(entry.getNodeName()))) {
                    String key = XmlUtil.getElementValue(entry, "key");
                    if (key.length() > 0) {
                        map.put(key, XmlUtil.getElementValue(entry, "value"));
                    }
                }
            }
        }
        return map;
    }
}
