/*
 * Keeps pending payment-terminal sync data in a local database reached through
 * DbAdapter.database(). It covers individual transactions (devicetransaction), whole batches
 * (devicebatch), terminal updates (deviceupdate), segmented generic config data (deviceconfig) and
 * reported application versions (deviceversions). Storing a batch deletes that batch's transaction
 * rows, so a batch is pending either as partial transaction rows or as one batch row.
 * retrieveAllSyncItems merges both tables into one list with a partial flag, and deleteSyncItem
 * and updateLastAttemptOnSyncItem use that flag to choose the table. Timestamps are read with two
 * shared static formatters, the current pattern first and then the older one.
 */
package com.adyen.adyenpos.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.BatchSync;
import com.adyen.services.posregistersync.ExistingGenericConfigItem;
import com.adyen.services.posregistersync.GenericConfigData;
import com.adyen.services.posregistersync.TerminalUpdateItem;
import com.adyen.services.posregistersync.TransactionItem;
import com.adyen.util.Text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Singleton data-access object; callers normally obtain it through getInstance, while the
 * protected constructor still allows subclasses.
 */
public class SyncActionDAO {

    /**
     * Created lazily on the first getInstance call and kept for the life of the class.
     */
    private static SyncActionDAO instance = null;
    private static final String tag = "adyen-lib-" + SyncActionDAO.class.getSimpleName();

    /**
     * The 'Z' is a quoted literal, so this pattern matches the letter Z but reads no offset;
     * callers set the zone to UTC before use so the text is interpreted, and written, as UTC.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    // older date format, kept for backward compatibility
    private final static SimpleDateFormat dateFormatBC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    protected SyncActionDAO() {

    }

    /**
     * Synchronized on the class so concurrent first calls cannot create two instances.
     */
    public synchronized static SyncActionDAO getInstance() {
        if (instance == null) {
            instance = new SyncActionDAO();
        }
        return instance;
    }

    /**
     * Writes one transaction row with replaceOrThrow, so a row that conflicts with an existing one
     * replaces it. A SQLException is logged and not rethrown, so callers cannot tell whether the
     * row was written. The XML text is stored as a string and read back as bytes by the retrieve
     * methods.
     */
    public void storeTransaction(String terminalId, String transactionId, String batchId, String xml) {
        ContentValues vals = new ContentValues();
        vals.put("terminalId", terminalId);
        vals.put("batchId", batchId);
        vals.put("transactionId", transactionId);
        vals.put("transactionData", xml);
        try {
            DbAdapter.database().replaceOrThrow("devicetransaction", null, vals);
            DbAdapter.database().close();
        } catch (SQLException e) {
            LogDiagnose.e(tag, "store transaction failed: ", e, false);
        }
    }

    /**
     * Removes every transaction row of one batch on one terminal; note the argument order is
     * batchId then terminalId. There is no try block, so a SQLException reaches the caller;
     * storeBatch relies on this after writing the batch row.
     */
    public void deleteTransaction(String batchId, String terminalId) {
        // attention: as soon as the batch is updated, all transaction will be
        // deleted!
        DbAdapter.database().delete("devicetransaction", "batchId = ? and terminalId = ?", new String[]{batchId, terminalId});
        DbAdapter.database().close();
    }

    /**
     * Removes a single transaction, matched on all three keys, and leaves the other transactions
     * of the batch in place.
     */
    public void deleteTransaction(String batchId, String terminalId, String transactionId) {
        DbAdapter.database().delete("devicetransaction", "batchId = ? and terminalId = ?" + " and transactionId = ?", new String[]{batchId, terminalId, transactionId});
        DbAdapter.database().close();
    }

    /**
     * Removes all update rows for the terminal, however many there are; a SQLException is only
     * logged.
     */
    public void deleteTerminalUpdateItems(String terminalId) {
        try {
            DbAdapter.database().delete("deviceupdate", "terminalId=?", new String[]{terminalId});
            DbAdapter.database().close();
        } catch (SQLException e) {
            LogDiagnose.e(tag, "delete terminal update failed: ", e, false);
        }
    }

    /**
     * Same delete as deleteTerminalUpdateItems: every deviceupdate row of the terminal goes, not
     * just one.
     */
    public void deleteTerminalUpdateItem(String terminalId) {
        try {
            DbAdapter.database().delete("deviceupdate", "terminalId=?", new String[]{terminalId});
            DbAdapter.database().close();
        } catch (SQLException e) {
            LogDiagnose.e(tag, "delete terminal update failed: ", e, false);
        }
    }

    /**
     * Version rows are keyed by the uniqueTerminalId column, which storeTerminalVersion fills from
     * getTerminalId.
     */
    public void deleteTerminalVersionByTerminalId(String terminalId) {
        try {
            DbAdapter.database().delete("deviceversions", "uniqueTerminalId=?", new String[]{terminalId});
            DbAdapter.database().close();
        } catch (SQLException e) {
            LogDiagnose.e(tag, "delete terminal version failed: ", e, false);
        }
    }

    /**
     * Reads every transaction row through a distinct query with terminalId in the order-by
     * position. The created column is selected but not copied into the item. An empty table gives
     * an empty list, not null.
     */
    public List<TransactionItem> retrieveAllTransactions() {
        List<TransactionItem> result = new ArrayList<>();
        Cursor c = DbAdapter.database().query(true, "devicetransaction", new String[]{"terminalId", "batchId", "transactionId", "transactionData", "created"}, null, null, null, null, "terminalId",
                null);
        // moveToFirst is false on an empty cursor, so the do-while is skipped rather than reading
        // a row that does not exist.
        if (c.moveToFirst()) {
            do {
                TransactionItem item = new TransactionItem();
                item.setTerminalId(c.getString(c.getColumnIndexOrThrow("terminalId")));
                item.setBatchId(c.getString(c.getColumnIndexOrThrow("batchId")));
                item.setTransactionId(c.getString(c.getColumnIndexOrThrow("transactionId")));
                // Text stored by storeTransaction is turned back into bytes with the platform
                // default charset.
                item.setTransactionData(c.getString(c.getColumnIndexOrThrow("transactionData")).getBytes());
                result.add(item);
            } while (c.moveToNext());
        }
        // The cursor is closed only after all rows are copied, because the items are built
        // directly from the live cursor.
        DbAdapter.database().close(c);

        return result;
    }

    /**
     * Same mapping as retrieveAllTransactions, restricted to one terminal and one batch; no match
     * gives an empty list.
     */
    public List<TransactionItem> retrieveTransactions(String terminalId, String posBatchId) {
        List<TransactionItem> result = new ArrayList<>();
        Cursor c = DbAdapter.database().query(true, "devicetransaction", new String[]{"terminalId", "batchId", "transactionId", "transactionData", "created"}, "terminalId= ? and batchId= ?",
                new String[]{terminalId, posBatchId}, null, null, "terminalId", null);
        if (c.moveToFirst()) {
            do {
                TransactionItem item = new TransactionItem();
                item.setTerminalId(c.getString(c.getColumnIndexOrThrow("terminalId")));
                item.setBatchId(c.getString(c.getColumnIndexOrThrow("batchId")));
                item.setTransactionId(c.getString(c.getColumnIndexOrThrow("transactionId")));
                item.setTransactionData(c.getString(c.getColumnIndexOrThrow("transactionData")).getBytes());
                result.add(item);
            } while (c.moveToNext());
        }
        DbAdapter.database().close(c);

        return result;
    }

    /**
     * The batch's individual transactions are deleted after the batch row is written. Once a
     * batch is stored, only the batch is pending, not its transactions. That delete runs outside
     * the try block: its SQLException propagates, and it is skipped if the replace before it
     * fails.
     */
    public void storeBatch(String terminalId, String batchId, String batch) {
        ContentValues vals = new ContentValues();
        vals.put("terminalId", terminalId);
        vals.put("batchId", batchId);
        vals.put("syncToProcessorData", batch);
        try {
            DbAdapter.database().replaceOrThrow("devicebatch", null, vals);
            DbAdapter.database().close();
        } catch (SQLException e) {
            LogDiagnose.e(tag, "store batch failed: ", e, false);
            return;
        }
        deleteTransaction(batchId, terminalId);
    }

    /**
     * The parameters come as batchId then terminalId, while the selection names terminalId first;
     * the argument array follows the selection order, so the binding matches.
     */
    public void deleteBatch(String batchId, String terminalId) {
        DbAdapter.database().delete("devicebatch", "terminalId = ? and batchId = ?", new String[]{terminalId, batchId});
        DbAdapter.database().close();
    }

    /**
     * Returns every stored batch with its syncToProcessorData as bytes; created is selected but
     * not used, and an empty table gives an empty list.
     */
    public List<BatchSync> retrieveAllBatches() {
        List<BatchSync> result = new ArrayList<>();
        Cursor c = DbAdapter.database().query(true, "devicebatch", new String[]{"terminalId", "batchId", "syncToProcessorData", "created"}, null, null, null, null, "terminalId", null);
        if (c.moveToFirst()) {
            do {
                BatchSync item = new BatchSync();
                item.setTerminalId(c.getString(c.getColumnIndexOrThrow("terminalId")));
                item.setBatchId(c.getString(c.getColumnIndexOrThrow("batchId")));
                item.setSyncToProcessorData(c.getString(c.getColumnIndexOrThrow("syncToProcessorData")).getBytes());
                result.add(item);
            } while (c.moveToNext());
        }
        DbAdapter.database().close(c);

        return result;
    }

    /**
     * Returns the single batch that matches, or null. For example, zero matching rows gives null,
     * one row gives that batch, and two rows for the same terminal and batch also give null rather
     * than picking one.
     */
    public BatchSync retrieveBatch(String terminalId, String posBatchId) {
        List<BatchSync> result = new ArrayList<>();
        Cursor c = DbAdapter.database().query(true, "devicebatch", new String[]{"terminalId", "batchId", "syncToProcessorData", "created"}, "terminalId= ? and batchId= ?",
                new String[]{terminalId, posBatchId}, null, null, "terminalId", null);
        if (c.moveToFirst()) {
            do {
                BatchSync item = new BatchSync();
                item.setTerminalId(c.getString(c.getColumnIndexOrThrow("terminalId")));
                item.setBatchId(c.getString(c.getColumnIndexOrThrow("batchId")));
                item.setSyncToProcessorData(c.getString(c.getColumnIndexOrThrow("syncToProcessorData")).getBytes());
                result.add(item);
            } while (c.moveToNext());
        }
        DbAdapter.database().close(c);

        // batches must be distinct by terminalId + batchId
        return result.size() > 1 ? null : (result.size() == 0 ? null : result.get(0));
    }

    /**
     * Converts the internal sync items into the service-layer SyncItem type, copying terminalId,
     * batchId and the partial flag. The created date read by retrieveAllSyncItems is not carried
     * over.
     */
    public List<com.adyen.services.posregistersync.SyncItem> retrieveSyncItems() {
        List<com.adyen.services.posregistersync.SyncItem> result = new ArrayList<>();
        List<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem> originalItems = retrieveAllSyncItems();
        for (com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem item : originalItems) {
            com.adyen.services.posregistersync.SyncItem ws = new com.adyen.services.posregistersync.SyncItem();
            ws.setTerminalId(item.getTerminalId());
            ws.setBatchId(item.getBatchId());
            ws.setPartial(item.getPartial());
            result.add(ws);
        }
        return result;
    }

    /**
     * Builds the pending-work list in two passes: batch rows first with partial false, then
     * transaction rows with partial true. Both queries are distinct over terminalId, batchId and
     * created. For example, three transaction rows of one batch, two sharing a created value,
     * yield two partial items for that batch. Rows with an empty or null terminalId are dropped.
     */
    public List<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem> retrieveAllSyncItems() {
        List<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem> result = new ArrayList<>();
        Cursor c = DbAdapter.database().query(true, "devicebatch", new String[]{"terminalId", "batchId", "created"}, null, null, null, null, "terminalId", null);
        if (c.moveToFirst()) {
            do {
                com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem item = new com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem();
                item.setTerminalId(c.getString(c.getColumnIndexOrThrow("terminalId")));
                item.setBatchId(c.getString(c.getColumnIndexOrThrow("batchId")));
                try {
                    // Both formatters are shared statics, so their zone is set to UTC before each
                    // parse instead of relying on a value set elsewhere.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dateFormatBC.setTimeZone(TimeZone.getTimeZone("UTC"));
                    item.setCreated(dateFormat.parse(c.getString(c.getColumnIndex("created"))));
                } catch (ParseException e) {
                    // fall back to the older date format
                    new StringBuilder("Using backward compatibility for ").append(c.getString(c.getColumnIndex("created")));
                    // Second attempt with the older pattern. If this also fails, the error is
                    // logged, setCreated is never called, and the item is still added.
                    try {
                        item.setCreated(dateFormatBC.parse(c.getString(c.getColumnIndex("created"))));
                    } catch (ParseException e2) {
                        LogDiagnose.e(tag, new StringBuilder("Unable to parse date ").append(c.getString(c.getColumnIndex("created"))).append(" for ").append(item.getTerminalId()).toString(), e2, false);
                    }
                }
                // false marks a whole-batch row; deleteSyncItem and updateLastAttemptOnSyncItem
                // use this to pick devicebatch.
                item.setPartial(false);
                if (!Text.isEmptyOrNull(item.getTerminalId())) {
                    result.add(item);
                }
            } while (c.moveToNext());
        }
        DbAdapter.database().close(c);

        // The same cursor variable is reused for the transaction table; the batch cursor was
        // already closed above.
        c = DbAdapter.database().query(true, "devicetransaction", new String[]{"terminalId", "batchId", "created"}, null, null, null, null, "terminalId", null);
        if (c.moveToFirst()) {
            do {
                com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem item = new com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem();
                item.setTerminalId(c.getString(c.getColumnIndexOrThrow("terminalId")));
                item.setBatchId(c.getString(c.getColumnIndexOrThrow("batchId")));
                try {
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dateFormatBC.setTimeZone(TimeZone.getTimeZone("UTC"));
                    item.setCreated(dateFormat.parse(c.getString(c.getColumnIndex("created"))));
                } catch (ParseException e) {
                    // fall back to the older date format
                    new StringBuilder("Using backward compatibility for ").append(c.getString(c.getColumnIndex("created")));
                    try {
                        item.setCreated(dateFormatBC.parse(c.getString(c.getColumnIndex("created"))));
                    } catch (ParseException e2) {
                        LogDiagnose.e(tag, new StringBuilder("Unable to parse date ").append(c.getString(c.getColumnIndex("created"))).append(" for ").append(item.getTerminalId()).toString(), e2, false);
                    }
                }
                // true marks an item built from transaction rows, so operations on it affect
                // devicetransaction.
                item.setPartial(true);
                if (!Text.isEmptyOrNull(item.getTerminalId())) {
                    result.add(item);
                }
            } while (c.moveToNext());
        }
        DbAdapter.database().close(c);

        return result;
    }

    /**********************
     * terminal updates
     **********************/
    public void storeTerminalUpdateItem(TerminalUpdateItem update) {
        ContentValues vals = new ContentValues();
        vals.put("terminalId", update.getTerminalId());
        vals.put("syncToTerminalData", new String(update.getSyncToTerminalData()));
        try {
            DbAdapter.database().replaceOrThrow("deviceupdate", null, vals);
            DbAdapter.database().close();
        } catch (SQLException e) {
            LogDiagnose.e(tag, "store terminal updates failed: ", e, false);
        }
    }

    /**
     * Returns the _id of the first matching row as a decimal string, or null when the terminal has
     * no update row.
     */
    public String retreiveTerminalUpdateItemId(String terminalId) {
        String result = null;

        Cursor c = DbAdapter.database().query(true, "deviceupdate", new String[]{"_id", "terminalId", "syncToTerminalData", "created"}, "terminalId=?", new String[]{terminalId}, null, null,
                "terminalId", null);
        if (c.moveToFirst()) {
            result = Integer.toString(c.getInt(c.getColumnIndexOrThrow("_id")));
        }
        DbAdapter.database().close(c);

        return result;
    }

    /**
     * Reads the update rows of one terminal, with _id and created filled in. No row gives null,
     * exactly one row gives that item, and more than one throws android.database.SQLException,
     * which is unchecked, so callers are not forced to catch it.
     */
    public com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem retrieveTerminalUpdateItem(String terminalId) {
        ArrayList<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem> terminalUpdateItems = new ArrayList<>();
        Cursor c = DbAdapter.database().query(true, "deviceupdate", new String[]{"_id", "terminalId", "syncToTerminalData", "created"}, "terminalId=?", new String[]{terminalId}, null, null,
                "terminalId", null);
        if (c.moveToFirst()) {
            do {
                com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem item = new com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem();
                item.setId(Integer.toString(c.getInt(c.getColumnIndexOrThrow("_id"))));
                item.setTerminalId(c.getString(c.getColumnIndexOrThrow("terminalId")));
                item.setSyncToTerminalData(c.getString(c.getColumnIndexOrThrow("syncToTerminalData")).getBytes());
                try {
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dateFormatBC.setTimeZone(TimeZone.getTimeZone("UTC"));
                    item.setCreated(dateFormat.parse(c.getString(c.getColumnIndex("created"))));
                } catch (ParseException e) {
                    // fall back to the older date format
                    new StringBuilder("Using backward compatibility for ").append(c.getString(c.getColumnIndex("created")));
                    try {
                        item.setCreated(dateFormatBC.parse(c.getString(c.getColumnIndex("created"))));
                    } catch (ParseException e2) {
                        LogDiagnose.e(tag, new StringBuilder("Unable to parse date ").append(c.getString(c.getColumnIndex("created"))).append(" for ").append(item.getTerminalId()).toString(), e2, false);
                    }
                }
                terminalUpdateItems.add(item);
            } while (c.moveToNext());
        }
        DbAdapter.database().close(c);

        com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem result = null;
        if (terminalUpdateItems.size() <= 0) {
            new StringBuilder("no terminal update items for terminal ").append(terminalId);
        } else if (terminalUpdateItems.size() == 1) {
            result = terminalUpdateItems.get(0);
        } else {
            // Raised only after the cursor is closed, so the throw does not leave it open.
            throw new SQLException("multiple terminal update items found");
        }
        return result;
    }

    /**
     * Reads all update rows without the _id column, so these items carry no id, unlike those from
     * retrieveTerminalUpdateItem.
     */
    public List<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem> retrieveAllTerminalUpdateItems() {
        List<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem> result = new ArrayList<>();

        Cursor c = DbAdapter.database().query(true, "deviceupdate", new String[]{"terminalId", "syncToTerminalData", "created"}, null, null, null, null, "terminalId", null);
        if (c.moveToFirst()) {
            do {
                com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem item = new com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem();
                item.setTerminalId(c.getString(c.getColumnIndexOrThrow("terminalId")));
                item.setSyncToTerminalData(c.getString(c.getColumnIndexOrThrow("syncToTerminalData")).getBytes());
                try {
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dateFormatBC.setTimeZone(TimeZone.getTimeZone("UTC"));
                    item.setCreated(dateFormat.parse(c.getString(c.getColumnIndex("created"))));
                } catch (ParseException e) {
                    // fall back to the older date format
                    new StringBuilder("Using backward compatibility for ").append(c.getString(c.getColumnIndex("created")));
                    try {
                        item.setCreated(dateFormatBC.parse(c.getString(c.getColumnIndex("created"))));
                    } catch (ParseException e2) {
                        LogDiagnose.e(tag, new StringBuilder("Unable to parse date ").append(c.getString(c.getColumnIndex("created"))).append(" for ").append(item.getTerminalId()).toString(), e2, false);
                    }
                }
                result.add(item);
            } while (c.moveToNext());
        }
        DbAdapter.database().close(c);

        return result;
    }


    /**********************
     * generic config updates
     **********************/

    public void storeGenericConfig(GenericConfigData update) {
        ContentValues vals = new ContentValues();
        vals.put("brandModel", update.getBrandModel());
        vals.put("version", update.getVersion());
        vals.put("syncToTerminalData", new String(update.getSyncToTerminal()));
        vals.put("installOrder", update.getInstallOrder());
        vals.put("length", update.getLength());
        vals.put("totalupdateSegments", update.getTotalupdateSegments());
        vals.put("updateSegment", update.getUpdateSegment());
        vals.put("updateTotalLength", update.getUpdateTotalLength());

        try {
            long rowId = DbAdapter.database().replaceOrThrow("deviceconfig", null, vals);
            DbAdapter.database().close();
            String.format("config updates inserted [brandModel:%s, version:%s, installOrder:%s] into the database, row id:%s ",
                    update.getBrandModel(), update.getVersion(), update.getInstallOrder(), rowId);

        } catch (SQLException e) {
            LogDiagnose.e(tag, "store config updates failed: ", e, false);
        }
    }

    /**
     * A COUNT without GROUP BY always returns exactly one row, so reading column 0 after
     * moveToFirst needs no empty check. With no match the count is 0.
     */
    public int retrieveCountGenericConfigs(String brandModel, String version) {
        int result;
        // Only fixed table and column names are formatted into the SQL; the caller's values are
        // bound through the ? placeholders.
        String query = String.format("SELECT COUNT(1) FROM %s WHERE %s = ? and %s = ?", "deviceconfig", "brandModel", "version");
        Cursor c = DbAdapter.database().rawQuery(query, new String[]{brandModel, version});
        c.moveToFirst();
        result = c.getInt(0);
        DbAdapter.database().close(c);
        return result;
    }

    /**
     * Returns all segments for one brand model and version, ordered by installOrder. No match
     * gives null instead of an empty list, so callers must check for null.
     */
    public List<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData> retrieveGenericConfigs(String brandModel, String version) {
        List<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData> result = new ArrayList<>();

        Cursor c = DbAdapter.database().query(true, "deviceconfig", new String[]{"brandModel", "version", "syncToTerminalData", "installOrder",
                        "length", "totalupdateSegments", "updateSegment", "updateTotalLength", "created"},
                String.format("%s = ? and %s = ?", "brandModel", "version"), new String[]{brandModel, version},
                null, null, "installOrder", null);
        if (c.moveToFirst()) {
            do {
                com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData genericConfigData = fillGenericConfigData(c);
                result.add(genericConfigData);
            } while (c.moveToNext());
        }
        DbAdapter.database().close(c);
        if (result.size() <= 0) {
            new StringBuilder("no config data records found for brand model ").append(brandModel);
            result = null;
        }

        return result;
    }

    /**
     * Looks up the segment with the given install order; the id is passed as a string and bound as
     * a query argument. With no row the result is null, and with several only the first returned
     * row is used, in no set order because no order-by is given.
     */
    public com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData retrieveGenericConfig(String brandModel, String version, String installOrderId) {

        com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData result;
        List<com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData> genericConfigs = new ArrayList<>();

        Cursor c = DbAdapter.database().query(true, "deviceconfig", new String[]{"brandModel", "version", "syncToTerminalData", "installOrder",
                        "length", "totalupdateSegments", "updateSegment", "updateTotalLength", "created"},
                String.format("%s = ? and %s = ? and %s = ?", "brandModel", "version", "installOrder"), new String[]{brandModel, version, installOrderId},
                null, null, null, null);
        if (c.moveToFirst()) {
            do {
                com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData genericConfigData = fillGenericConfigData(c);
                genericConfigs.add(genericConfigData);
            } while (c.moveToNext());
        }
        DbAdapter.database().close(c);
        if (genericConfigs.size() <= 0) {
            new StringBuilder("no config data records found for brand model ").append(brandModel);
            result = null;
        } else {
            result = genericConfigs.get(0);
        }

        return result;
    }

    /**
     * Maps the cursor's current row and does not move the cursor; the caller positions it. The
     * query must select all nine columns, or getColumnIndexOrThrow throws. If created cannot be
     * parsed with either pattern, setCreated is not called.
     */
    private com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData fillGenericConfigData(Cursor c) {
        com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData genericConfigData = new com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData();
        genericConfigData.setBrandModel(c.getString(c.getColumnIndexOrThrow("brandModel")));
        genericConfigData.setVersion(c.getString(c.getColumnIndexOrThrow("version")));
        genericConfigData.setSyncToTerminal(c.getString(c.getColumnIndexOrThrow("syncToTerminalData")).getBytes());
        genericConfigData.setInstallOrder(c.getInt(c.getColumnIndexOrThrow("installOrder")));
        genericConfigData.setLength(c.getInt(c.getColumnIndexOrThrow("length")));
        genericConfigData.setTotalupdateSegments(c.getInt(c.getColumnIndexOrThrow("totalupdateSegments")));
        genericConfigData.setUpdateSegment(c.getInt(c.getColumnIndexOrThrow("updateSegment")));
        genericConfigData.setUpdateTotalLength(c.getInt(c.getColumnIndexOrThrow("updateTotalLength")));
        try {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateFormatBC.setTimeZone(TimeZone.getTimeZone("UTC"));
            genericConfigData.setCreated(dateFormat.parse(c.getString(c.getColumnIndex("created"))));
        } catch (ParseException e) {
            // fall back to the older date format
            new StringBuilder("Using backward compatibility for ").append(c.getString(c.getColumnIndex("created")));
            try {
                genericConfigData.setCreated(dateFormatBC.parse(c.getString(c.getColumnIndex("created"))));
            } catch (ParseException e2) {
                // The log names the config version here, where the other parse failures name the
                // terminal id.
                LogDiagnose.e(tag, new StringBuilder("Unable to parse date ").append(c.getString(c.getColumnIndex("created"))).append(" for ").append(genericConfigData.getVersion()).toString(), e2, false);
            }
        }
        return genericConfigData;
    }

    /**
     * Lists the distinct brand model and version pairs present in deviceconfig. An empty table
     * gives null, not an empty list.
     */
    public List<ExistingGenericConfigItem> retrieveExistingGenericConfigItems() {
        List<ExistingGenericConfigItem> result = null;
        List<ExistingGenericConfigItem> resultInternal = new ArrayList<>();
        Cursor c = DbAdapter.database().query(true, "deviceconfig", new String[]{"brandModel", "version"}, null, null, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                ExistingGenericConfigItem existingGenericConfigItem = new ExistingGenericConfigItem();
                existingGenericConfigItem.setBrandModel(c.getString(c.getColumnIndexOrThrow("brandModel")));
                existingGenericConfigItem.setVersion(c.getString(c.getColumnIndexOrThrow("version")));
                resultInternal.add(existingGenericConfigItem);
            } while (c.moveToNext());
        }
        DbAdapter.database().close(c);
        if (resultInternal.size() > 0) {
            result = resultInternal;
        }
        return result;
    }

    /**********************
     * terminal versions
     **********************/

    public void storeTerminalVersion(ApplicationVersionPaymentDevice applicationVersionPaymentDevice) {
        ContentValues vals = new ContentValues();
        vals.put("uniqueTerminalId", applicationVersionPaymentDevice.getTerminalId());
        vals.put("brandModel", applicationVersionPaymentDevice.getBrandModel());
        vals.put("psp", applicationVersionPaymentDevice.getPsp());
        vals.put("integrator", applicationVersionPaymentDevice.getIntegrator());
        vals.put("majorVersion", applicationVersionPaymentDevice.getVersionLevel1());
        vals.put("minorVersion", applicationVersionPaymentDevice.getVersionLevel2());
        vals.put("patchLevelo", applicationVersionPaymentDevice.getVersionLevel3());

        try {
            long rows = DbAdapter.database().replaceOrThrow("deviceversions", null, vals);
            DbAdapter.database().close();
            new StringBuilder("terminal versions inserted into the database, number of records ").append(rows);

        } catch (SQLException e) {
            // The log text is shared with storeGenericConfig, so this failure is reported as a
            // config-update failure.
            LogDiagnose.e(tag, "store config updates failed: ", e, false);
        }
    }

    /**
     * A partial item removes every transaction row of its terminal and batch; otherwise the single
     * batch row is removed. No SQLException is caught here.
     */
    public void deleteSyncItem(com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem syncItem) {
        if (syncItem.getPartial()) {
            DbAdapter.database().delete("devicetransaction", "terminalId = ? and batchId = ?", new String[]{syncItem.getTerminalId(), syncItem.getBatchId()});
        } else {
            DbAdapter.database().delete("devicebatch", "terminalId = ? and batchId = ?", new String[]{syncItem.getTerminalId(), syncItem.getBatchId()});
        }
        DbAdapter.database().close();
    }

    /**
     * Stamps lastAttempt with the current UTC time in the dateFormat pattern, the format
     * getOldestSyncItemSubmitAttempt parses. terminalId and batchId are also written, with the
     * same values the WHERE clause matches. For a partial item every transaction row of the batch
     * is stamped.
     */
    public void updateLastAttemptOnSyncItem(com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncItem syncItem) {
        ContentValues vals = new ContentValues();
        vals.put("terminalId", syncItem.getTerminalId());
        vals.put("batchId", syncItem.getBatchId());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        vals.put("lastAttempt", dateFormat.format(new Date()));
        if (syncItem.getPartial()) {
            DbAdapter.database().update("devicetransaction", vals, "terminalId = ? and batchId = ?", new String[]{syncItem.getTerminalId(), syncItem.getBatchId()});
        } else {
            DbAdapter.database().update("devicebatch", vals, "terminalId = ? and batchId = ?", new String[]{syncItem.getTerminalId(), syncItem.getBatchId()});
        }
        DbAdapter.database().close();
    }

    /**
     * Same stamping as updateLastAttemptOnSyncItem, always on the batch table, without rewriting
     * the key columns.
     */
    public void updateLastAttempOnBatchSync(BatchSync batchSync) {
        ContentValues vals = new ContentValues();
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        vals.put("lastAttempt", dateFormat.format(new Date()));
        DbAdapter.database().update("devicebatch", vals, "terminalId = ? and batchId = ?", new String[]{batchSync.getTerminalId(), batchSync.getBatchId()});
        DbAdapter.database().close();
    }

    /**
     * Finds the earliest created value among transaction rows that were never attempted. min
     * compares the stored text, which for this fixed-width pattern follows time order. With no
     * such row min gives NULL and the method returns null; a parse failure is logged and also
     * gives null.
     */
    public Date getOldestNewSyncItemCreation() {
        Date result = null;
        Cursor c = DbAdapter.database().query("devicetransaction", new String[]{"min(created)"}, "lastAttempt is null", null, null, null, null);
        // An aggregate query without GROUP BY always yields one row, so moveToFirst cannot fail
        // here.
        c.moveToFirst();
        String res = c.getString(0);
        DbAdapter.database().close(c);
        try {
            result = res == null ? null : dateFormat.parse(res);
        } catch (ParseException e) {
            LogDiagnose.e(tag, "", e, false);
        }
        return result;
    }

    /**
     * Earliest lastAttempt among transaction rows that were already tried, or null when there are
     * none; only the transaction table is checked, not batches.
     */
    public Date getOldestSyncItemSubmitAttempt() {
        Date result = null;
        Cursor c = DbAdapter.database().query("devicetransaction", new String[]{"min(lastAttempt)"}, "lastAttempt is not null", null, null, null, null);
        c.moveToFirst();
        String res = c.getString(0);
        DbAdapter.database().close(c);
        try {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            result = res == null ? null : dateFormat.parse(res);
        } catch (ParseException e) {
            LogDiagnose.e(tag, "", e, false);
        }
        return result;
    }


    /**
     * Adds the row counts of the batch and transaction tables in one query; true means at least
     * one row of either kind is waiting.
     */
    public boolean hasPendingItems() {
        boolean result;

        Cursor c = DbAdapter.database().rawQuery("SELECT (SELECT COUNT(*) FROM devicebatch) + (SELECT COUNT(*) FROM devicetransaction)", null);
        c.moveToFirst();
        int count = c.getInt(0);
        result = count > 0;

        DbAdapter.database().close(c);

        return result;
    }

    /**********************
     * terminal versions
     **********************/

    public List<ApplicationVersionPaymentDevice> retrieveMinimalTerminalVersionsPerBrandModelPspIntegrator() {
        List<ApplicationVersionPaymentDevice> resultInternal = new ArrayList<>();
        List<ApplicationVersionPaymentDevice> result = null;
        // Only the last column carries asc; the others also sort ascending, since that is the SQL
        // default.
        String ORDER_BY = String.format("%s, %s, %s, %s, %s, %s asc", "brandModel", "psp", "integrator", "majorVersion", "minorVersion", "patchLevelo");

        Cursor c = DbAdapter.database().query(true, "deviceversions", new String[]{"uniqueTerminalId", "brandModel", "psp",
                        "integrator", "majorVersion", "minorVersion", "patchLevelo"},
                null, null, null, null, ORDER_BY, null);
        // Holds the last row added to the result, not the last row read, so rows skipped by the
        // minor-version check never start a group.
        ApplicationVersionPaymentDevice applicationVersionPaymentDevicePrevious = null;
        if (c.moveToFirst()) {
            do {
                ApplicationVersionPaymentDevice applicationVersionPaymentDevice = new ApplicationVersionPaymentDevice();
                applicationVersionPaymentDevice.setTerminalId(c.getString(c.getColumnIndexOrThrow("uniqueTerminalId")));
                applicationVersionPaymentDevice.setBrandModel(c.getString(c.getColumnIndexOrThrow("brandModel")));
                applicationVersionPaymentDevice.setPsp(c.getString(c.getColumnIndexOrThrow("psp")));
                applicationVersionPaymentDevice.setIntegrator(c.getString(c.getColumnIndexOrThrow("integrator")));
                applicationVersionPaymentDevice.setVersionLevel1(c.getInt(c.getColumnIndexOrThrow("majorVersion")));
                applicationVersionPaymentDevice.setVersionLevel2(c.getInt(c.getColumnIndexOrThrow("minorVersion")));
                applicationVersionPaymentDevice.setVersionLevel3(c.getInt(c.getColumnIndexOrThrow("patchLevelo")));

                // The filter looks only at the minor level: version 2.5.0 is skipped even though
                // its major level is higher.
                if (applicationVersionPaymentDevice.getVersionLevel2() >= 30) {
                    if (applicationVersionPaymentDevicePrevious == null) {
                        applicationVersionPaymentDevicePrevious = applicationVersionPaymentDevice;
                        resultInternal.add(applicationVersionPaymentDevice);
                    } else if (!sameText(applicationVersionPaymentDevicePrevious.getBrandModel(), applicationVersionPaymentDevice.getBrandModel()) ||
                            !sameText(applicationVersionPaymentDevicePrevious.getPsp(), applicationVersionPaymentDevice.getPsp()) ||
                            !sameText(applicationVersionPaymentDevicePrevious.getIntegrator(), applicationVersionPaymentDevice.getIntegrator())) {
                        applicationVersionPaymentDevicePrevious = applicationVersionPaymentDevice;
                        resultInternal.add(applicationVersionPaymentDevice);
                    }
                }
            } while (c.moveToNext());
        }
        DbAdapter.database().close(c);
        if (resultInternal.size() != 0) {
            result = resultInternal;
        }
        return result;
    }

    /**
     * Two nulls count as equal, null never equals a non-null value, and other text is compared
     * ignoring case, so "abc" and "ABC" are the same group.
     */
    private static boolean sameText(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
