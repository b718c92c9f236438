package com.adyen.library.util;

import com.adyen.services.posregister.Receipt;
import com.adyen.services.posregister.ReceiptLine;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for formatting {@link Receipt} objects as plain text.
 */
public class ReceiptFormatterPlain {
    /**
     * Approximate number of characters that will fit on one line of the
     * receipt.
     */
    public static final int DEFAULT_CHARS_PER_RECEIPT_LINE = 28;

    /**
     * Flattens receipt object and returns formatted receipt as the human readable strings.
     * Uses {@link #DEFAULT_CHARS_PER_RECEIPT_LINE} to decide how receipt should be fit.
     *
     * @param receipt The object to flatten
     * @return Human readable lines
     */
    public static List<String> formatReceipt(Receipt receipt) {
        // Width 28 is an approximation. Callers printing on wider paper should pass their own
        // width.
        return formatReceipt(receipt, DEFAULT_CHARS_PER_RECEIPT_LINE);
    }

    /**
     * Flattens receipt object and returns formatted receipt as the human readable strings.
     *
     * @param receipt      The object to flatten
     * @param receiptWidth Describe the size of receipt
     * @return Human readable lines
     */
    public static List<String> formatReceipt(Receipt receipt, int receiptWidth) {
        List<String> result = new ArrayList<String>();
        List<String> rawData = new ArrayList<String>();

        // A null receipt returns an empty list, never null.
        if (receipt != null) {

            List<String> receiptHeader = new ArrayList<String>();
            // parse and correctly position the header
            if (receipt.getHeader() != null) {
                for (ReceiptLine receiptLine : receipt.getHeader()) {
                    // Image lines become inline img markup built from the line's name. They skip
                    // the width padding applied to text lines.
                    if (receiptLine != null && receiptLine.getFormat() == ReceiptLine.Format.ImageBMP) {
                        // Add Image reference to HTML ENCODED STRING
                        receiptHeader.add(String.format("<img<space/>src=\"%s\"/>", receiptLine.getName()));
                    } else {
                        // formatReceiptLine returns null for a null entry, so a null header line
                        // adds a null string to the result.
                        receiptHeader.add(formatReceiptLine(receiptLine, receiptWidth));
                    }
                }
            }

            // parse and correctly position body of the receipt
            if (receipt.getContent() != null) {
                for (ReceiptLine receiptLine : receipt.getContent()) {
                    rawData.add(formatReceiptLine(receiptLine, receiptWidth));
                }
            }

            // parse and correctly position footer of the receipt
            if (receipt.getFooter() != null) {
                for (ReceiptLine receiptLine : receipt.getFooter()) {
                    rawData.add(formatReceiptLine(receiptLine, receiptWidth));
                }
            }

            // Header lines go in first and are not rewrapped, so image markup and header text are
            // never split. Only body and footer pass through Text.rewrapLines.
            result.addAll(receiptHeader);

            // Body and footer are wrapped to the same width they were padded to.
            List<String> wrappedData = Text.rewrapLines(rawData, receiptWidth);

            result.addAll(wrappedData);

            return result;
        } else {
            return rawData;
        }
    }

    /**
     * Pads name and value to the receipt width with the value right-aligned. Name and value must
     * be non-null, or length() throws NullPointerException. Example at width 28, name "Total",
     * value "12.50": 28 - (5 + 5) = 18, so one space plus 17 more gives a 28-character line.
     */
    private static String formatReceiptLine(ReceiptLine receiptLine, int receiptWidth) {
        if (receiptLine == null) {
            return null;
        } else {
            StringBuilder data = new StringBuilder();

            // The +1 counts the separating space. The abbreviation is used only when the full line
            // would overflow and an abbreviation exists. Otherwise the full name is kept even if
            // too long.
            if ((receiptLine.getName().length() + receiptLine.getValue().length() + 1 > receiptWidth)
                    && (!Text.isEmptyOrNull(receiptLine.getAbbreviation()))) {
                data.append(receiptLine.getAbbreviation());
            } else {
                data.append(receiptLine.getName());
            }

            // Computed before the mandatory space is appended, so the loop starts at 1 to make
            // maxfill spaces in total. When name and value already fill the width, maxfill is 1 or
            // less, the loop adds nothing, and the line can exceed the width.
            int maxfill = receiptWidth
                    - (data.length() + receiptLine.getValue().length());
            // Always insert at least one whitespace
            data.append(' ');
            // fill up with (possibly more) whitespace to right-align the value.
            for (int i = 1; i < maxfill; i++) {
                data.append(' ');
            }
            data.append(receiptLine.getValue());

            return data.toString();
        }
    }
}
