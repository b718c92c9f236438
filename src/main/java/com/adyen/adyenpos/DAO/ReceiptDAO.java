package com.adyen.adyenpos.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.adyen.library.ReceiptType;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregister.Receipt;
import com.adyen.services.posregister.ReceiptLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Database access layer for {@link Receipt}s
 */
public class ReceiptDAO {

    /** Log cat system tag */
    private static final String tag = "adyen-lib-" + ReceiptDAO.class.getSimpleName();

    // singleton
    private static ReceiptDAO instance;

    /**
     * Protected so callers go through getInstance; all state is static and every query goes
     * through DbAdapter.
     */
    protected ReceiptDAO() {
    }

    /**
     * Retrieve singleton instance
     *
     * @return this singleton
     */
    public static synchronized ReceiptDAO getInstance() {
        // The method is synchronized, so two threads calling at once cannot each create their own
        // instance.
        if (instance == null) {
            instance = new ReceiptDAO();
        }
        return instance;
    }

    /**
     * Creates a {@link android.content.ContentValues} object and stores them in the database
     *
     * @param tenderReference the tender reference
     * @param receiptNumber   the receipt number
     * @param receiptType     the receiptType
     * @param line            the ReceiptLine
     * @param group           the group (header, content or footer)
     * @return true - if successful. false - if unsuccessful
     */
    private boolean createAndStoreLine(
            String tenderReference,
            int receiptNumber,
            ReceiptType receiptType,
            ReceiptLine line,
            String group) {
        // Assigned only on the success path; a failed insert returns false directly from the
        // catch.
        final boolean returnVal;

        // create content values and return the result
        ContentValues contentValues = new ContentValues();
        contentValues.put("tenderreference", tenderReference);
        contentValues.put("receiptNumber", receiptNumber);
        // The enum is stored by name(), and retrieveReceipt and removeReceipt match on name(), so
        // renaming a ReceiptType constant leaves existing rows unreachable.
        contentValues.put("receipttype", receiptType.name());
        contentValues.put("linegroup", group);
        contentValues.put("linename", line.getName());
        contentValues.put("linevalue", line.getValue());
        // Read back as an integer where only 1 counts as true.
        contentValues.put("mustprint", line.getMustPrint());
        contentValues.put("abbreviation", line.getAbbreviation());
        // Stored by name and read back with valueOf; a name no longer in ReceiptLine.Format comes
        // back as Normal. A line whose format is null throws NullPointerException here.
        contentValues.put("format", line.getFormat().name());
        contentValues.put("position", line.getPosition());

        // store the line
        try {
            // insertOrThrow raises SQLException instead of returning -1, so every failed insert
            // ends in the catch and returns false.
            DbAdapter.database().insertOrThrow("receipt", null, contentValues);
            // Reached only after a successful insert; when the insert throws, this close does not
            // run.
            DbAdapter.database().close();
            returnVal = true;
        } catch (SQLException e) {
            LogDiagnose.e(tag, "store receipt line failed: ", e, false);
            return false;
        }

        return returnVal;
    }

    /**
     * Store the receipt in the database
     *
     * @param tenderReference the tender reference
     * @param receiptNumber   the receipt number
     * @param receiptType     the receipt type
     * @param receipt         the actual receipt
     */
    public void storeReceipt(
            String tenderReference, int receiptNumber, ReceiptType receiptType, Receipt receipt) {

        // A null receipt or a null group stores nothing for that part. A failed line does not stop
        // the loop: the remaining lines are still stored, and the caller is not told.
        if (receipt != null) {
            // header
            if (receipt.getHeader() != null) {
                // The group labels must match the strings retrieveReceipt compares against:
                // "header", "content" and "footer". Any other label is dropped when the receipt is
                // read.
                for (ReceiptLine line : receipt.getHeader()) {
                    if (!createAndStoreLine(tenderReference, receiptNumber, receiptType, line,
                            "header")) {
                        StringBuilder errorDescription = new StringBuilder();
                        errorDescription.append("Unable to store ");
                        errorDescription.append(line);
                    }
                }
            }
            // content
            if (receipt.getContent() != null) {
                for (ReceiptLine line : receipt.getContent()) {
                    if (!createAndStoreLine(tenderReference, receiptNumber, receiptType, line,
                            "content")) {
                        StringBuilder errorDescription = new StringBuilder();
                        errorDescription.append("Unable to store ");
                        errorDescription.append(line);
                    }
                }
            }
            // footer
            if (receipt.getFooter() != null) {
                for (ReceiptLine line : receipt.getFooter()) {
                    if (!createAndStoreLine(tenderReference, receiptNumber, receiptType, line,
                            "footer")) {
                        StringBuilder errorDescription = new StringBuilder();
                        errorDescription.append("Unable to store ");
                        errorDescription.append(line);
                    }
                }
            }
        }
    }

    /**
     * Removes the entire receipt from the database
     *
     * @param tenderReference the tender reference that should be removed
     * @param receiptType     the receipt type that should be removed
     */
    public void removeReceipt(String tenderReference, ReceiptType receiptType) {
        // Deletes every stored line of every receipt number for this tender reference and type, so
        // copy 1 and copy 2 go together.
        try {
            DbAdapter.database()
                    .delete("receipt", "tenderreference=? and receipttype=?",
                            new String[]{tenderReference, receiptType.name()});
            DbAdapter.database().close();
        } catch (SQLException e) {
            LogDiagnose.e(tag, "remove receipt failed: ", e, false);
        }
    }

    /**
     * Retrieves all receipts for a tender reference and receipt type
     *
     * @param tenderReference the tender reference
     * @param receiptType     the receipt type
     * @return the receipts including their {@link ReceiptLine}s
     */
    public List<Receipt> retrieveReceipts(String tenderReference, ReceiptType receiptType) {
        // Never null. It is empty when receipt 1 has no lines. Receipt numbers above 2 are never
        // read.
        final List<Receipt> returnVal = new ArrayList<Receipt>();

        // receipt number 1; the second is only looked up when the first exists
        Receipt firstReceipt = retrieveReceipt(tenderReference, 1, receiptType);
        if (firstReceipt != null) {
            returnVal.add(firstReceipt);

            // receipt number 2
            Receipt secondReceipt = retrieveReceipt(tenderReference, 2, receiptType);
            if (secondReceipt != null) {
                returnVal.add(secondReceipt);
            }
        }

        return returnVal;
    }

    /**
     * Retrieve a complete Receipt object;
     *
     * @param tenderReference the tender reference
     * @param receiptNumber   the receipt number
     * @param receiptType     the receipt type
     * @return the receipt, or null if no lines were found
     */
    private Receipt retrieveReceipt(String tenderReference, int receiptNumber,
                                    ReceiptType receiptType) {
        // fetch receipt lines from the database
        Cursor cursor = DbAdapter.database().query(false, "receipt",
                new String[]{"tenderreference", "receiptNumber", "receipttype", "linegroup",
                        "linename", "linevalue", "mustprint", "abbreviation", "format", "position"},
                "tenderreference=? and receiptNumber=? and receipttype=?",
                new String[]{tenderReference, Integer.toString(receiptNumber),
                        receiptType.name()}, null, null, null, null);

        // create empty lists
        List<ReceiptLine> header = new ArrayList<ReceiptLine>();
        List<ReceiptLine> content = new ArrayList<ReceiptLine>();
        List<ReceiptLine> footer = new ArrayList<ReceiptLine>();

        // fill the list with receipt lines
        if (cursor.moveToFirst()) {
            // The query has no orderBy, so rows arrive in no guaranteed order; the sort below
            // restores it.
            do {
                // Create ReceiptLine from Cursor
                ReceiptLine line = new ReceiptLine();
                line.setName(cursor.getString(cursor.getColumnIndexOrThrow("linename")));
                line.setValue(cursor.getString(cursor.getColumnIndexOrThrow("linevalue")));
                line.setMustPrint(
                        cursor.getInt(cursor.getColumnIndexOrThrow("mustprint")) == 1);

                // Only IllegalArgumentException is caught, so an unknown stored format name falls
                // back to Normal instead of failing the whole read.
                try {
                    line.setFormat(ReceiptLine.Format.valueOf(
                            cursor.getString(cursor.getColumnIndexOrThrow("format"))));
                } catch (IllegalArgumentException e) {
                    line.setFormat(ReceiptLine.Format.Normal);
                }
                line.setAbbreviation(
                        cursor.getString(cursor.getColumnIndexOrThrow("abbreviation")));
                line.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow("position")));

                // Add receipt line to the specific group
                String group = cursor.getString(cursor.getColumnIndexOrThrow("linegroup"));
                if ("header".equals(group)) {
                    header.add(line);
                } else if ("content".equals(group)) {
                    content.add(line);
                } else if ("footer".equals(group)) {
                    footer.add(line);
                } else {
                    // A line with any group other than the three known ones is left out of the
                    // receipt.
                    StringBuilder error = new StringBuilder();
                    error.append("unknown group ");
                    error.append(group);
                    error.append(" for line ");
                    error.append(line);
                }
            } while (cursor.moveToNext());
        }
        // The cursor is closed before the result is built; nothing below reads it.
        DbAdapter.database().close(cursor);

        // return the Receipt here; null when no lines were found
        final Receipt returnVal;
        if (header.size() + content.size() + footer.size() == 0) {
            returnVal = null;
        } else {
            returnVal = new Receipt();

            // sort receipt lines
            Collections.sort(header);
            Collections.sort(content);
            Collections.sort(footer);

            // set receipt parts
            returnVal.setHeader(header);
            returnVal.setContent(content);
            returnVal.setFooter(footer);
        }

        return returnVal;
    }
}
