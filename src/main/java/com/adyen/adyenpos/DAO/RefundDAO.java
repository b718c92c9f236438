package com.adyen.adyenpos.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.common.Amount;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Database access layer for refunds
 */
public class RefundDAO {

    /** Standard columns that will be retrieved from the refund table */
    private static final String[] COLUMNS = new String[]{"_id", "pspreference", "tenderreference",
            "refundreference", "modificationamount", "modificationcurrency", "refunddate",
            "refundstatus"};

    /** yyyy-MM-dd'T'HH:mm:ss'Z' */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());

    /** Backward compatibility */
    private static final SimpleDateFormat dateFormatBC =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /** Tag used for logging */
    private final static String tag =
            "adyen-lib-" + RefundDAO.class.getSimpleName();

    // singleton
    private static RefundDAO instance;

    /**
     * Retrieve singleton instance
     *
     * @return this singleton
     */
    public static synchronized RefundDAO getInstance() {
        // The method is synchronized, so two threads calling at once cannot each create their own
        // instance.
        if (instance == null) {
            instance = new RefundDAO();
        }
        return instance;
    }

    /**
     * Store refund in the database
     *
     * @param refundData the data
     * @return true if stored, false otherwise
     */
    public boolean storeRefund(RefundData refundData) {

        boolean returnVal = false;

        // create the content values to set in the database
        ContentValues contentValues = new ContentValues();

        // An id of 0 marks a new refund: _id is left out so the database assigns one. A non-zero
        // id makes the replace below overwrite the row with that id.
        if (refundData.getId() != 0) {
            contentValues.put("_id", refundData.getId());
        }
        contentValues.put("tenderreference", refundData.getTenderReference());
        contentValues.put("pspreference", refundData.getOriginalReference());
        contentValues.put("refundreference", refundData.getReference());
        // getModificationAmount must not be null, or this line throws NullPointerException.
        contentValues
                .put("modificationcurrency", refundData.getModificationAmount().getCurrency());
        contentValues.put("modificationamount", refundData.getModificationAmount().getValue());

        // A null status leaves the column out. Because a replace rewrites the whole row, an
        // existing row then loses its earlier status.
        if (refundData.getStatus() != null) {
            contentValues.put("refundstatus", refundData.getStatus().name());
        }

        // insert data
        try {
            // replaceOrThrow inserts, or deletes and reinserts the row on a key conflict.
            // SQLException is caught and reported as false.
            DbAdapter.database().replaceOrThrow("refund", null, contentValues);
            DbAdapter.database().close();
            returnVal = true;
        } catch (SQLException e) {
            LogDiagnose.e(tag, "store refund failed: ", e, false);
        }
        return returnVal;
    }

    /**
     * Retrieves all refunds for a tender reference
     *
     * @param tenderReference the tender reference
     * @return a list of all refunds
     */
    public List<RefundData> retrieveRefundsByTenderReference(String tenderReference) {
        // The result is empty, never null, when nothing matches.
        final Cursor cursor = DbAdapter.database()
                .query(false, "refund", COLUMNS, "tenderreference=?",
                        new String[]{tenderReference}, null, null, null, null);
        final List<RefundData> returnVal = fillRefundData(cursor);
        DbAdapter.database().close(cursor);
        return returnVal;
    }

    /**
     * Retrieves all refunds for a psp reference
     *
     * @param pspReference the psp reference
     * @return a list of all refunds
     */
    public List<RefundData> retrieveRefundsByPspReference(String pspReference) {
        final Cursor cursor = DbAdapter.database()
                .query(false, "refund", COLUMNS, "pspreference=?", new String[]{pspReference},
                        null, null, null, null);
        final List<RefundData> returnVal = fillRefundData(cursor);
        DbAdapter.database().close(cursor);
        return returnVal;
    }

    /**
     * Retrieve all refunds with a specific status
     *
     * @param status the status
     * @return the list of refunds
     */
    public List<RefundData> retrieveRefundsByStatus(RefundData.Status status) {
        // status must not be null, because name() is called on it.
        final Cursor cursor = DbAdapter.database()
                .query(false, "refund", COLUMNS, "refundstatus=?", new String[]{status.name()},
                        null, null, null, null);
        final List<RefundData> returnVal = fillRefundData(cursor);
        DbAdapter.database().close(cursor);
        return returnVal;
    }

    /**
     * Fill a list with {@link RefundData} entries retrieved from the cursor
     *
     * @param cursor that selected the values from the database via the query
     * @return the selected list of {@link RefundData}
     */
    private List<RefundData> fillRefundData(Cursor cursor) {
        final List<RefundData> returnVal = new ArrayList<RefundData>();
        // moveToFirst repositions the cursor, so its starting position does not matter. The cursor
        // is not closed here; each caller closes it.
        if (cursor.moveToFirst()) {
            do {
                // save the refunds
                final RefundData refundData = new RefundData();

                refundData.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                refundData.setOriginalReference(
                        cursor.getString(cursor.getColumnIndexOrThrow("pspreference")));
                refundData.setTenderReference(
                        cursor.getString(cursor.getColumnIndexOrThrow("tenderreference")));
                refundData.setModificationAmount(new Amount(
                        cursor.getLong(cursor.getColumnIndexOrThrow("modificationamount")),
                        cursor.getString(cursor.getColumnIndexOrThrow("modificationcurrency"))));
                refundData.setReference(
                        cursor.getString(cursor.getColumnIndexOrThrow("refundreference")));

                // statuses other than SUBMITTED and PENDING leave the status unset
                String refundStatus =
                        cursor.getString(cursor.getColumnIndexOrThrow("refundstatus"));
                // The comparison ignores case, so a stored "submitted" maps to SUBMITTED as well.
                if (RefundData.Status.SUBMITTED.name().equalsIgnoreCase(refundStatus)) {
                    refundData.setStatus(RefundData.Status.SUBMITTED);
                } else if (RefundData.Status.PENDING.name().equalsIgnoreCase(refundStatus)) {
                    refundData.setStatus(RefundData.Status.PENDING);
                }

                // set the date
                try {
                    // The space-separated format is tried first, then the form with 'T' and 'Z'.
                    // If both fail, the date stays unset and the refund is still returned.
                    Date date;
                    synchronized (dateFormatBC) {
                        date = dateFormatBC.parse(
                                cursor.getString(cursor.getColumnIndexOrThrow("refunddate")));
                    }
                    refundData.setDate(date);
                } catch (ParseException e) {
                    StringBuilder logText = new StringBuilder();
                    logText.append("Using backward compatibility for ");
                    logText.append(cursor.getString(cursor.getColumnIndexOrThrow("refunddate")));
                    try {
                        // 'Z' is quoted and so matched as a literal character. The time is read in
                        // the default time zone and is not treated as UTC.
                        Date date;
                        synchronized (dateFormat) {
                            date = dateFormat.parse(
                                    cursor.getString(cursor.getColumnIndexOrThrow("refunddate")));
                        }
                        refundData.setDate(date);
                    } catch (ParseException e1) {
                        logText = new StringBuilder();
                        logText.append("Unable to parse date ");
                        logText.append(
                                cursor.getString(cursor.getColumnIndexOrThrow("refunddate")));
                        logText.append(" for ");
                        logText.append(refundData.getReference());
                        LogDiagnose.e(tag, logText.toString(), e1, false);
                    }
                }

                returnVal.add(refundData);
            } while (cursor.moveToNext());
        }
        return returnVal;
    }
}
