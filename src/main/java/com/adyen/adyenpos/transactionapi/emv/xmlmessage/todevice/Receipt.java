/*
 * Turns receipt XML into receipt objects and turns receipt objects into printable text lines.
 * parseXml reads the optional header, content and footer sections. formatReceipt then formats
 * every line of those sections, in that order, through formatReceiptLine. It rewraps the result to
 * the fixed width of 28 characters. The width constant is shared by both formatting methods, so
 * changing it moves both the padding and the wrap.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class Receipt extends com.adyen.services.posregister.Receipt {

    /**
     * There is space for 28 characters per line.
     */
    public static final int CharactersPerReceiptLine = 28;

    /**
     * A section is set only when its node exists; a missing section stays null, which
     * formatReceipt then skips. The result is a plain base-class receipt, not this subclass.
     */
    public static com.adyen.services.posregister.Receipt parseXml(Node nRoot) {


        com.adyen.services.posregister.Receipt receipt = new com.adyen.services.posregister.Receipt();

        if (XmlUtil.getNode(nRoot, "header") != null)
            receipt.setHeader(ReceiptSection.parseXml(XmlUtil.getNode(nRoot, "header")));

        if (XmlUtil.getNode(nRoot, "content") != null)
            receipt.setContent(ReceiptSection.parseXml(XmlUtil.getNode(nRoot, "content")));

        if (XmlUtil.getNode(nRoot, "footer") != null)
            receipt.setFooter(ReceiptSection.parseXml(XmlUtil.getNode(nRoot, "footer")));

        return receipt;
    }


    /**
     * Format the receipt from the interface (posregister.services.adyen.com) to a list of strings that can be printed.
     */
    public static List<String> formatReceipt(com.adyen.services.posregister.Receipt rec) {
        // A null receipt yields an empty list rather than null.
        List<String> receiptStrings = new ArrayList<String>();

        if (rec != null) {
            // Print header
            if (rec.getHeader() != null) {
                for (com.adyen.services.posregister.ReceiptLine receiptLine : rec.getHeader()) {
                    receiptStrings.add(formatReceiptLine(receiptLine));
                }
            }

            // Print content
            if (rec.getContent() != null) {
                for (com.adyen.services.posregister.ReceiptLine receiptLine : rec.getContent()) {
                    receiptStrings.add(formatReceiptLine(receiptLine));
                }
            }

            // Print footer
            if (rec.getFooter() != null) {
                for (com.adyen.services.posregister.ReceiptLine receiptLine : rec.getFooter()) {
                    receiptStrings.add(formatReceiptLine(receiptLine));
                }
            }

            receiptStrings = Text.rewrapLines(receiptStrings, CharactersPerReceiptLine);
        }

        return receiptStrings;
    }

    /**
     * Formats a receipt line as its name and its value separated by spaces,
     * or cut off at the line width when both do not fit.
     */
    public static String formatReceiptLine(com.adyen.services.posregister.ReceiptLine receiptLine){
        if(receiptLine != null) {

            int nameLength = 0;
            // A missing or empty name stays an empty string with length 0, so it adds nothing to
            // the width sum; the value is handled the same way.
            String name = new String();
            if (!Text.isEmptyOrNull((receiptLine.getName()))) {
                nameLength = receiptLine.getName().length();
                name = receiptLine.getName();
            }

            int valueLength = 0;
            String value = new String();
            if (!Text.isEmptyOrNull((receiptLine.getValue()))) {
                valueLength = receiptLine.getValue().length();
                value = receiptLine.getValue();
            }

            // The +1 reserves at least one separating space. For example, with name 20 and value
            // 8, the sum is 29 > 28, so the joined text is cut to 28 characters, losing the
            // value's last character. With name 20 and value 7, the sum is 28, giving one space.
            if (nameLength+valueLength+1 > CharactersPerReceiptLine) {
                return (name+' '+value).substring(0,CharactersPerReceiptLine)+'\n';
            }
            else {
                // The spaces between name and value:
                // [total characters of receipt line - nameLength - valueLength]
                int numberOfWhiteSpaces = CharactersPerReceiptLine - nameLength - valueLength;
                String spaces = new String();
                for(int i = 0; i < numberOfWhiteSpaces; i++) {
                    spaces = spaces + " ";
                }
                return (name+spaces+value)+'\n';
            }
        }
        // A null line gives null instead of a formatted string.
        return null;
    }
}
