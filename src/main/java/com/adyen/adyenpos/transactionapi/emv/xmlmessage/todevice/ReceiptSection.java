package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import com.adyen.library.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A receipt's header, content or footer: one ReceiptLine per element child, in document order.
 */
public class ReceiptSection {

    public static List<com.adyen.services.posregister.ReceiptLine> parseXml(Node nRoot) {
        List<com.adyen.services.posregister.ReceiptLine> lines = new ArrayList<com.adyen.services.posregister.ReceiptLine>();
        for (Node nLine : XmlUtil.getChildElements(nRoot)) {
            lines.add(ReceiptLine.parseXml(nLine));
        }
        return lines;
    }
}
