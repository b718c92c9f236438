/*
 * Reads one receipt line element into a line object, filling every field with a default when its
 * child element is missing or invalid. Empty text fields become "", the position defaults to 0,
 * mustPrint to false, and the format to Normal.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Node;

public class ReceiptLine extends com.adyen.services.posregister.ReceiptLine {

    public static ReceiptLine parseXml(Node nRoot) {

        ReceiptLine receiptLine = new ReceiptLine();

        if(!Text.isEmptyOrNull(XmlUtil.getElementValue(nRoot, "name")))
            receiptLine.setName(XmlUtil.getElementValue(nRoot, "name"));
        else
            receiptLine.setName("");

        if(!Text.isEmptyOrNull(XmlUtil.getElementValue(nRoot, "value")))
            receiptLine.setValue(XmlUtil.getElementValue(nRoot, "value"));
        else
            receiptLine.setValue("");

        if(!Text.isEmptyOrNull(XmlUtil.getElementValue(nRoot, "abbreviation")))
            receiptLine.setAbbreviation(XmlUtil.getElementValue(nRoot, "abbreviation"));
        else
            receiptLine.setAbbreviation("");

        try{
            // Integer.valueOf throws on null or non-numeric text, so an absent or bad position
            // falls back to 0.
            receiptLine.setPosition(Integer.valueOf(XmlUtil.getElementValue(nRoot, "position")));
        } catch (Exception ex) {
            receiptLine.setPosition(0);
        }

        try{
            // The flag is true only for the exact text "true"; an absent element or any other
            // text, such as "TRUE", gives false.
            receiptLine.setMustPrint("true".equals(XmlUtil.getElementValue(nRoot, "mustPrint")) ? true : false);
        } catch (Exception ex) {
            receiptLine.setMustPrint(true);
        }

        try{
            // Enum valueOf throws on null or an unknown name, so either one falls back to Normal.
            receiptLine.setFormat(com.adyen.services.posregister.ReceiptLine.Format.valueOf(XmlUtil.getElementValue(nRoot, "format")));
        } catch (Exception ex) {
            receiptLine.setFormat(com.adyen.services.posregister.ReceiptLine.Format.Normal);
        }
        
        return receiptLine;
    }
}
