/*
 * Defines the layout of a local SQLite store as column-name constants and ready-made SQL
 * statements, and gives one shared access point to it. The store covers payments, receipts,
 * refunds, known devices, logs, and device config, update, version, transaction and batch data.
 * database() lazily builds the single adapter, gets the helper from the registered library's
 * context, runs a pruning pass, and opens the writable database. Each wrapper method then reaches
 * SQLite through getWritableDatabase, so callers never hold the SQLiteDatabase themselves. The
 * static instance and dbHelper are shared by all callers, and close() leaves the connection open.
 */
package com.adyen.adyenpos.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.adyen.library.LogEvent;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;

import java.util.Locale;

/**
 * Adapter for the database.
 *
 * Only one instance of the adapter and of its database helper is kept at a time.
 */
@SuppressWarnings({ "WeakerAccess", "JavaDoc" })
public class DbAdapter {


    // Log tag used by every LogDiagnose call in this class; it is built from the simple class
    // name, so renaming the class changes the tag.
    private static final String tag = "adyen-lib-" + DbAdapter.class.getSimpleName();

    // Version of the DB, change it when the structure of the DB change
    public static final int DATABASE_VERSION = 9;

    public static final String KEY_DATABASE_NAME = "database";

    // Names of the DB tables
    public static final String KEY_DATABASE_TABLE_PAYMENT = "payment";
    // Table names are joined unquoted into the SQL strings below, so each must stay a plain SQLite
    // identifier with no spaces or reserved words.
    public static final String KEY_DATABASE_TABLE_KNOWNDEVICES = "knowndevices";
    public static final String KEY_DATABASE_TABLE_RECEIPT = "receipt";
    public static final String KEY_DATABASE_TABLE_REFUND = "refund";
    public static final String KEY_DATABASE_TABLE_DEVICE_CONFIG = "deviceconfig";
    public static final String KEY_DATABASE_TABLE_DEVICE_UPDATE = "deviceupdate";
    public static final String KEY_DATABASE_TABLE_DEVICE_VERSIONS = "deviceversions";
    // Rows here are unique per terminal, batch and transaction id, as set by the UNIQUE clause in
    // DATABASE_CREATE_TABLE_TRANSACTION.
    public static final String KEY_DATABASE_TABLE_TRANSACTION = "devicetransaction";
    public static final String KEY_DATABASE_TABLE_BATCH = "devicebatch";

    // PRIMARY key
    public static final String KEY_PID = "_id";


    // In the device config table, updateSegment, totalupdateSegments, length and updateTotalLength
    // are all declared integer.
    public static final String KEY_UPDATE_SEGMENT = "updateSegment";
    public static final String KEY_BRAND_MODEL = "brandModel";
    public static final String KEY_VERSION = "version";
    public static final String KEY_INSTALL_ORDER = "installOrder";
    public static final String KEY_LENGTH = "length";
    public static final String KEY_UPDATE_TOTAL_LENGTH = "updateTotalLength";
    public static final String KEY_TOTAL_UPDATE_SEGMENT = "totalupdateSegments";
    // syncToTerminalData is a text column in both deviceconfig and deviceupdate, while
    // syncToProcessorData appears only in devicebatch.
    public static final String KEY_SYNC_TO_TERMINAL_DATA = "syncToTerminalData";
    public static final String KEY_SYNC_TO_PROCESSOR_DATA= "syncToProcessorData";
    // uniqueTerminalId is used by the log and deviceversions tables and is a separate column from
    // terminalId.
    public static final String KEY_UNIQUE_TERMINAL_ID = "uniqueTerminalId";

    // The three version parts are stored as integer columns, so SQL comparisons on them are
    // numeric rather than text order.
    public static final String KEY_PSP = "psp";
    public static final String KEY_INTEGRATOR = "integrator";
    public static final String KEY_MAJOR_VERSION = "majorVersion";
    public static final String KEY_MINOR_VERSION = "minorVersion";
    // The column string differs from the constant name, so queries must use the constant to match
    // the column the CREATE statement produced.
    public static final String KEY_PATCH_LEVEL = "patchLevelo";

    // Transaction reference
    public static final String KEY_TRANSACTION_ID = "transactionId";
    // Stored as text next to its transaction id, terminal and batch in devicetransaction.
    public static final String KEY_TRANSACTION_DATA = "transactionData";

    // TERMINAL +  batch + transactionId is unique
    public static final String KEY_TERMINAL_ID = "terminalId";

    // Batch
    public static final String KEY_BATCH_ID = "batchId";

    // Nullable TIMESTAMP in devicebatch and devicetransaction; the two ALTER statements below add
    // it to tables created before it existed.
    public static final String KEY_LAST_ATTEMPT = "lastAttempt";

    /**
     * Database table for logging
     */
    public static final String KEY_DATABASE_TABLE_LOG = "log";
    // Declared with type name long, which SQLite gives NUMERIC affinity, so numeric timestamps are
    // stored as numbers.
    public static final String KEY_LOG_TIMESTAMP = "timeStamp";
    public static final String KEY_LOG_DATA = "logData";
    public static final String KEY_LOG_TYPE = "logType";
    public static final String KEY_LOG_TAG = "logTag";
    public static final String KEY_LOG_EVENT_TYPE = "eventType";
    public static final String KEY_LOG_COMPONENT = "component";
    public static final String KEY_LOG_COMPONENT_DETAIL = "componentDetail";
    // The three key columns are free text with no index or constraint.
    public static final String KEY_LOG_KEY1 = "logKey1";
    public static final String KEY_LOG_KEY2 = "logKey2";
    public static final String KEY_LOG_KEY3 = "logKey3";

    // Payment columns
    public static final String KEY_APPLICATION_PREFERED_NAME = "applicationpreferredname";
    public static final String KEY_AID = "aid";
    public static final String KEY_CARD_EXPIRY_YEAR = "expiryyear";
    public static final String KEY_CARD_EXPIRY_MONTH = "expirymonth";
    public static final String KEY_CARD_HOLDER_NAME = "cardholdername";
    public static final String KEY_CARD_SCHEME = "cardscheme";
    public final static String KEY_MERCHANT_REFERENCE = "merchantreference";
    // The tender reference links the tables: it is unique in payment, receipt, refund and log rows
    // carry it, and the maintenance deletes remove rows whose value no longer appears in payment.
    public final static String KEY_TENDER_REFERENCE = "tenderreference";
    // A column type named long gets NUMERIC affinity in SQLite, so coordinates are kept as numbers
    // when they convert cleanly.
    public static final String KEY_LATITUDE = "latitude"; // long
    public static final String KEY_LONGITUDE = "longitude"; // long
    // paymentState
    public static final String KEY_STATE = "state";
    public static final String KEY_ERRORS = "errors";
    // Card fields in payment are all text except cardscheme, which is declared integer.
    public static final String KEY_CARD_NUMBER = "cardnumber";
    public static final String KEY_TRANSACTION_TYPE = "transactiontype";
    public static final String KEY_SHOPPER_EMAIL = "shopperEmail";

    // Text column in payment with no uniqueness of its own, unlike the tender reference.
    public static final String KEY_REQUEST_REFERENCE = "requestreference";
    // Timestamp when the payment record was created
    public static final String KEY_DATE_STARTED = "created";
    // Timestamp when the payment was submitted
    public static final String KEY_DATE_SUBMITTED = "submitted";

    // Amounts and currencies are text columns in payment, so any parsing to numbers is left to
    // whoever reads the cursor.
    public static final String KEY_CURRENCY = "currency";
    public static final String KEY_AMOUNT = "amount";
    public static final String KEY_GRATUITY_CURRENCY = "gratuitycurrency";
    public static final String KEY_GRATUITY_AMOUNT = "gratuityamount";
    // Part of the payment CREATE statement and also added by DATABASE_ALTER_TABLE_PAYMENT3 for
    // older tables.
    public static final String KEY_CARD_TYPE = "cardtype";

    // Adjusted and authorised values sit beside the original amount and gratuity, each with its
    // own currency column.
    public static final String KEY_ADJUSTED_CURRENCY = "adjustedcurrency";
    public static final String KEY_ADJUSTED_AMOUNT = "adjustedamount";
    public static final String KEY_AUTHORISED_CURRENCY = "authorisedcurrency";
    public static final String KEY_AUTHORISED_AMOUNT = "authorisedamount";

    public static final String KEY_TAX_PERCENTAGE = "taxpercentage"; // indicates %

    // Declared long in payment, unlike the neighbouring text columns.
    public static final String KEY_PSP_STATUS = "pspstatus";
    public static final String KEY_POS_RESULT_CODE = "posresultcode";
    public static final String KEY_PSP_REFERENCE = "pspreference";
    public static final String KEY_PSP_AUTH_CODE = "authcode";
    public static final String KEY_REFUSAL_REASON = "refusalreason";
    public static final String KEY_SHOPPER_REFERENCE = "shopperreference";
    // The swipe KSN and both track columns are declared blob, so they store whatever bytes are put
    // in ContentValues.
    public static final String KEY_SWIPE_KSN = "swipeksn";
    public static final String KEY_SWIPE_TRACK_1 = "swipetrack1enc";
    public static final String KEY_SWIPE_TRACK_2 = "swipetrack2enc";
    public static final String KEY_SIGNATURE = "signature";
    // Added by DATABASE_ALTER_TABLE_PAYMENT4 for payment tables created without it.
    public static final String KEY_PROCESSING_STATE = "processingstate";


    // terminal id
    public static final String KEY_TID = "tid";

    // for refunds

    /** Reference of the refund request */
    public static final String KEY_REFUND_REFERENCE = "refundreference";
    public static final String KEY_MODIFICATION_AMOUNT = "modificationamount";
    public static final String KEY_MODIFICATION_CURRENCY = "modificationcurrency";
    // Defaults to current_timestamp and is NOT NULL, so an insert that omits it gets the insert
    // time.
    public static final String KEY_REFUND_DATE = "refunddate"; // date of refund
    public static final String KEY_REFUND_RESPONSE = "refundresponse";
    // Part of the refund CREATE statement and also added by DATABASE_ALTER_TABLE_REFUND1 for older
    // tables.
    public static final String KEY_REFUND_STATUS = "refundstatus";

    // Columns in receipt db
    public static final String KEY_RECEIPT_TYPE = "receipttype";
    // Together with tender reference, receipt number and receipt type, the line group and position
    // make up the receipt table's unique key, so each printed line position is stored once per
    // receipt.
    public static final String KEY_RECEIPT_LINE_GROUP= "linegroup";
    public static final String KEY_RECEIPT_LINE_POSITION = "position";
    public static final String KEY_RECEIPT_LINE_NAME = "linename";
    public static final String KEY_RECEIPT_LINE_VALUE = "linevalue";
    public static final String KEY_RECEIPT_LINE_FORMAT = "format";
    public static final String KEY_RECEIPT_LINE_ABBREV = "abbreviation";
    public static final String KEY_RECEIPT_LINE_MUST_PRINT = "mustprint";
    // Integer column that is part of the receipt unique key.
    public static final String KEY_RECEIPT_NUMBER = "receiptNumber";

    // Columns in knownDevices
    public static final String KEY_DEVICENAME = "devicename";
    // deviceid is text unique, so insertOrThrow with an existing id throws, while replaceOrThrow
    // replaces that row.
    public static final String KEY_DEVICEID = "deviceid";
    public static final String KEY_DEVICETYPE = "devicetype";
    public static final String KEY_DEVICEAPIVERSION = "deviceapiversion";
    public static final String KEY_DEVICETYPEEXTRA = "devicetypeextra";
    // Set to KnownDevicesDAO.STATUS_REGISTERED for all existing rows by
    // DATABASE_ALTER_TABLE_KNOWNDEVICES4.
    public static final String KEY_DEVICE_STATUS = "devicestatus";
    public static final String KEY_DEVICEOSVERSION = "deviceosversion";

    // Has the same value as KEY_DATE_STARTED, so both constants name the same created column.
    public static final String KEY_CREATED = "created";

    // Shared helper; it stays null if the library was not registered when database() ran, which
    // makes database() set up again on the next call.
    private static DbHelper dbHelper = null;

    // Single adapter, replaced together with the helper whenever either of them is null.
    private static DbAdapter instance = null;

    /** Singleton **/
    private DbAdapter() {
    }

    /**
     * Get the DB.
     *
     * @return DbAdapter
     */
    public static DbAdapter database() {
        // Setup reruns while the helper is null, so a first call made before registration is
        // retried later, and pruning then runs with the registered context.
        if (instance == null || dbHelper == null) {
            instance = new DbAdapter();
            try {
                // If the library is not registered, this throws before the helper is created, so
                // both helper creation and maintenance are skipped.
                Context context = LibraryReal.getLib().getContext();
                dbHelper = DbHelper.getInstance(context);
                // Pruning runs once for each new adapter, after dbHelper is set, because execSQL
                // needs the helper to open the database.
                instance.dbMaintanance(context);
            } catch (NotYetRegisteredException e) {
                // The failure is only logged; the method still returns an adapter whose helper is
                // null.
                LogDiagnose.e(tag, "Library should be registered", e, false);
            }
        }
        // Opens the database up front; with a null helper, the resulting exception is caught and
        // logged inside getWritableDatabase, so database() does not throw.
        instance.getWritableDatabase();
        return instance;
    }

    /**
     * Wrapper for the SQLiteDatabase
     */
    public Cursor query(boolean distinct, String table, String[] columns,
                        String selection, String[] selectionArgs, String groupBy, String having,
                        String orderBy, String limit) {
        // distinct=true makes it SELECT DISTINCT; limit is a clause string such as "10", or null
        // for no limit.
        return getWritableDatabase().query(distinct, table, columns, selection,
                selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * Wrapper for the SQLiteDatabase
     */
    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having,
                        String orderBy) {
        // Same as the longer overload, but without distinct or limit.
        return getWritableDatabase().query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy);
    }

    /**
     * Wrapper for the SQLiteDatabase
     */
    public long replaceOrThrow(String table, String nullColumnHack, ContentValues initialValues) {
        // Maps to INSERT OR REPLACE: on a UNIQUE conflict, such as a receipt line with the same
        // tender reference, number, type, group and position, the old row is deleted and the new
        // one is inserted with a new _id.
        return getWritableDatabase().replaceOrThrow(table, nullColumnHack, initialValues);
    }

    /**
     * Wrapper for the SQLiteDatabase
     */
    public Cursor rawQuery(String rawQuery, String[] selectionArgs) {
        // selectionArgs are bound in order to the ? placeholders in rawQuery.
        return getWritableDatabase().rawQuery(rawQuery, selectionArgs);
    }

    /**
     * Wrapper for the SQLiteDatabase
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        // Returns the number of rows removed; a null whereClause removes every row of the table.
        return getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    /**
     * Wrapper for the SQLiteDatabase
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Returns the number of rows changed by the update.
        return getWritableDatabase().update(table, values, whereClause, whereArgs);
    }

    /**
     * Wrapper for the SQLiteDatabase; errors are ignored.
     */
    public void execSQL(String sql) {
        // Every exception is swallowed, including one caused by a null database, so callers such
        // as dbMaintanance get no signal that a statement failed.
        try {
            getWritableDatabase().execSQL(sql);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Wrapper for the SQLiteDatabase
     */
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        // Throws SQLException on a constraint conflict, for example a second payment with the same
        // tender reference.
        return getWritableDatabase().insertOrThrow(table, nullColumnHack, values);
    }


    // Does nothing, so calling it never invalidates cursors or the connection that later wrapper
    // calls reuse.
    public void close() {
        // Intentionally empty: the shared database connection stays open.
    }


    // Synchronized on the adapter, so one instance fetches the database for one caller at a time.
    // On any failure, including a null helper, the error is logged and null is returned.
    private synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            LogDiagnose.e(tag, "", e, false);
        }
        return db;
    }

    // A null or already closed cursor is skipped, and a close error is logged rather than thrown,
    // so this can go in a finally block.
    public void close(Cursor c) {
        try {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        } catch (Exception e) {
            LogDiagnose.e(tag, "", e, false);
        }
    }

    // Pruning order matters: payments are trimmed first, so the receipt and refund orphan checks
    // see the reduced payment set and remove rows tied to the payments just deleted.
    public void dbMaintanance(Context context) {
        // keep only the configured number of payment transactions (default 500) in database

        SharedPreferences storedPref = context.getSharedPreferences("maxtransactions", Context.MODE_PRIVATE);
        // The limit comes from a private preferences file and key that are both named
        // maxtransactions, with 500 used when the key is absent.
        Integer transactionCount = storedPref.getInt("maxtransactions", 500);

        // %1d sets only a minimum width of one, so the full number is written, and Locale.US keeps
        // ASCII digits. Example: with limit 500 and a max _id of 1200, ids below 700 are deleted,
        // so ids 700 to 1200 remain, at most 501 rows.
        String maintainsPayment =
                String.format(Locale.US, DATABASE_MAINTAIN_TABLE_PAYMENT, transactionCount);
        execSQL(maintainsPayment);
        // Receipt rows whose tender reference is absent from payment are deleted. Rows with a null
        // reference stay, because NOT IN on null is null. If any payment row has a null tender
        // reference, the test matches no row at all.
        execSQL(DATABASE_MAINTAIN_TABLE_RECEIPT);
        // Same orphan rule as receipts, with the same null behaviour of NOT IN.
        execSQL(DATABASE_MAINTAIN_TABLE_REFUND);
        // A no-op, so the connection used here stays open for later calls.
        close();
    }

        /**
         * Database creation SQL statement
         */
        public static final String DATABASE_CREATE_TABLE_PAYMENT = "create table if not exists "
                + KEY_DATABASE_TABLE_PAYMENT
                + " ("
                + KEY_PID
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_TERMINAL_ID
                + " text,"
                + KEY_CREATED
                + " TIMESTAMP NOT NULL DEFAULT current_timestamp,"
                + KEY_DATE_SUBMITTED
                + " TIMESTAMP,"
                + KEY_STATE
                + " text,"
                + KEY_MERCHANT_REFERENCE
                + " text,"
                + KEY_SHOPPER_REFERENCE
                + " text,"
                + KEY_TENDER_REFERENCE
                + " text,"
                + KEY_REQUEST_REFERENCE
                + " text,"
                + KEY_TRANSACTION_TYPE
                + " text,"
                + KEY_SHOPPER_EMAIL
                + " text,"
                + KEY_CARD_NUMBER
                + " text,"
                + KEY_CARD_EXPIRY_MONTH
                + " text,"
                + KEY_CARD_EXPIRY_YEAR
                + " text,"
                + KEY_CARD_HOLDER_NAME
                + " text,"
                + KEY_AID
                + " text,"
                + KEY_APPLICATION_PREFERED_NAME
                + " text,"
                + KEY_CARD_SCHEME
                + " integer,"
                + KEY_CURRENCY
                + " text,"
                + KEY_GRATUITY_CURRENCY
                + " text,"
                + KEY_ADJUSTED_CURRENCY
                + " text,"
                + KEY_AUTHORISED_CURRENCY
                + " text,"
                + KEY_AMOUNT
                + " text,"
                + KEY_GRATUITY_AMOUNT
                + " text,"
                + KEY_ADJUSTED_AMOUNT
                + " text,"
                + KEY_AUTHORISED_AMOUNT
                + " text,"
                + KEY_TAX_PERCENTAGE
                + " text,"
                + KEY_LATITUDE
                + " long,"
                + KEY_LONGITUDE
                + " long,"
                + KEY_POS_RESULT_CODE
                + " text,"
                + KEY_PSP_STATUS
                + " long,"
                + KEY_PSP_AUTH_CODE
                + " text,"
                + KEY_PSP_REFERENCE
                + " text,"
                + KEY_SWIPE_KSN
                + " blob,"
                + KEY_SWIPE_TRACK_1
                + " blob,"
                + KEY_SWIPE_TRACK_2
                + " blob,"
                + KEY_SIGNATURE
                + " text,"
                + KEY_REFUSAL_REASON
                + " text,"
                + KEY_ERRORS
                + " text,"
                + KEY_TID
                + " text,"
                + KEY_CARD_TYPE
                + " text,"
                + KEY_PROCESSING_STATE
                + " text, UNIQUE("
                + KEY_TENDER_REFERENCE
                + ")"
                + ")";

        // Adds tid to payment tables created before the column was in the CREATE statement; on a
        // table that already has it, SQLite rejects the statement as a duplicate column.
        public static final String DATABASE_ALTER_TABLE_PAYMENT2 = "alter table "
                + KEY_DATABASE_TABLE_PAYMENT
                + " add column "
                + KEY_TID
                + " text";
        // Gives older payment tables a unique index on tender reference; it fails if duplicates
        // already exist or the index name is taken.
        public static final String DATABASE_ALTER_TABLE_PAYMENT1 = "create unique index unique_tender_reference_payment on "
                + KEY_DATABASE_TABLE_PAYMENT + "(" + KEY_TENDER_REFERENCE + ")";
        // Adds cardtype to older payment tables, with the same duplicate-column rule as the other
        // ALTERs.
        public static final String DATABASE_ALTER_TABLE_PAYMENT3 = "alter table "
                + KEY_DATABASE_TABLE_PAYMENT
                + " add column "
                + KEY_CARD_TYPE
                + " text";

        // Adds processingstate to older payment tables.
        public static final String DATABASE_ALTER_TABLE_PAYMENT4 = "alter table "
                + KEY_DATABASE_TABLE_PAYMENT
                + " add column "
                + KEY_PROCESSING_STATE
                + " text";


    // The subquery gives max(_id) minus the limit before any row is removed. On an empty table,
    // max is null, so the comparison is null and nothing is deleted.
    public static final String DATABASE_MAINTAIN_TABLE_PAYMENT = "delete from "
            + KEY_DATABASE_TABLE_PAYMENT
            + " where "
            + KEY_PID
            + " < (select max("
            + KEY_PID
            + ")" + " - %1d "
            + "from " + KEY_DATABASE_TABLE_PAYMENT + ")";
        /**
         * Create a table for known devices.
         */
        public static final String DATABASE_CREATE_TABLE_KNOWNDEVICES = "create table if not exists "
                + KEY_DATABASE_TABLE_KNOWNDEVICES
                + " ("
                + KEY_PID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_DEVICEID
                + " text unique, "
                + KEY_DEVICENAME
                + " text, "
                + KEY_DEVICETYPE
                + " text, "
                + KEY_DEVICEAPIVERSION
                + " text, "
                + KEY_DEVICEOSVERSION
                + " text, "
                + KEY_DEVICETYPEEXTRA
                + " text, "
                + KEY_DEVICE_STATUS
                + " text)";

        // Adds the API version column to knowndevices tables created without it.
        public static final String DATABASE_ALTER_TABLE_KNOWNDEVICES1 = "alter table "
                + KEY_DATABASE_TABLE_KNOWNDEVICES
                + " add column "
                + KEY_DEVICEAPIVERSION
                + " text";

        // Adds the type extra column to older knowndevices tables.
        public static final String DATABASE_ALTER_TABLE_KNOWNDEVICES2 = "alter table "
                + KEY_DATABASE_TABLE_KNOWNDEVICES
                + " add column "
                + KEY_DEVICETYPEEXTRA
                + " text";

        // Adds the status column, which new rows leave null until it is set.
        public static final String DATABASE_ALTER_TABLE_KNOWNDEVICES3 = "alter table "
                + KEY_DATABASE_TABLE_KNOWNDEVICES
                + " add column "
                + KEY_DEVICE_STATUS
                + " text";

        // There is no WHERE clause, so every known device row is set to the registered status,
        // written as a quoted SQL string literal.
        public static final String DATABASE_ALTER_TABLE_KNOWNDEVICES4 = "update "
                + KEY_DATABASE_TABLE_KNOWNDEVICES
                + " set "
                + KEY_DEVICE_STATUS
                + "='"
                + KnownDevicesDAO.STATUS_REGISTERED
                + "'";

        // Adds the OS version column to older knowndevices tables.
        public static final String DATABASE_ALTER_TABLE_KNOWNDEVICES5 = "alter table "
                + KEY_DATABASE_TABLE_KNOWNDEVICES
                + " add column "
                + KEY_DEVICEOSVERSION
                + " text";

        /**
         * create table for log
         */
        public static final String DATABASE_CREATE_TABLE_LOG = "create table if not exists "
                + KEY_DATABASE_TABLE_LOG
                + " ("
                + KEY_PID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_TENDER_REFERENCE
                + " text, "
                + KEY_UNIQUE_TERMINAL_ID
                + " text, "
                + KEY_LOG_TYPE
                + " text, "
                + KEY_LOG_TAG
                + " text, "
                + KEY_LOG_EVENT_TYPE
                + " text, "
                + KEY_LOG_TIMESTAMP
                + " long, "
                + KEY_LOG_COMPONENT
                + " text,"
                + KEY_LOG_COMPONENT_DETAIL
                + " text,"
                + KEY_LOG_KEY1
                + " text,"
                + KEY_LOG_KEY2
                + " text,"
                + KEY_LOG_KEY3
                + " text,"
                + KEY_LOG_DATA
                + " text)";

        // Combines the TRANSACTION log type name with the same not-in-payment test on tender
        // reference that the receipt and refund cleanup uses.
        public static final String DATABASE_MAINTAIN_TABLE_LOG = "delete from "
                + KEY_DATABASE_TABLE_LOG
                + " where "
                + KEY_LOG_TYPE + " = " +
                LogEvent.LogType.TRANSACTION.name() +
                " and "
                + KEY_TENDER_REFERENCE
                + " not in "
                + "(select "
                + KEY_TENDER_REFERENCE
                + " from "
                + KEY_DATABASE_TABLE_PAYMENT
                + ")";

        /**
         * drop table receipt statement
         */
        public static final String DATABASE_DROP_TABLE_RECEIPT = "drop table "
                + KEY_DATABASE_TABLE_RECEIPT;

        // The subquery reads payment at run time, so this removes receipt rows left behind after
        // payments are pruned.
        public static final String DATABASE_MAINTAIN_TABLE_RECEIPT = "delete from "
                + KEY_DATABASE_TABLE_RECEIPT
                + " where "
                + KEY_TENDER_REFERENCE
                + " not in "
                + "(select "
                + KEY_TENDER_REFERENCE
                + " from "
                + KEY_DATABASE_TABLE_PAYMENT
                + ")";

        // Removes refund rows whose tender reference no longer appears in payment.
        public static final String DATABASE_MAINTAIN_TABLE_REFUND = "delete from "
                + KEY_DATABASE_TABLE_REFUND
                + " where "
                + KEY_TENDER_REFERENCE
                + " not in "
                + "(select "
                + KEY_TENDER_REFERENCE
                + " from "
                + KEY_DATABASE_TABLE_PAYMENT
                + ")";
        /**
         * create table receipt statement
         */
        public static final String DATABASE_CREATE_TABLE_RECEIPT = "create table if not exists "
                + KEY_DATABASE_TABLE_RECEIPT
                + " ("
                + KEY_PID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_TENDER_REFERENCE
                + " text, "
                + KEY_RECEIPT_NUMBER
                + " INTEGER, "
                + KEY_RECEIPT_TYPE
                + " text, "
                + KEY_RECEIPT_LINE_GROUP
                + " text, "
                + KEY_RECEIPT_LINE_POSITION
                + " INTEGER, "
                + KEY_RECEIPT_LINE_NAME
                + " text, "
                + KEY_RECEIPT_LINE_VALUE
                + " text, "
                + KEY_RECEIPT_LINE_FORMAT
                + " text, "
                + KEY_RECEIPT_LINE_ABBREV
                + " text, "
                + KEY_RECEIPT_LINE_MUST_PRINT
                + " INTEGER, "
                + "UNIQUE ( "
                + KEY_TENDER_REFERENCE
                + ","
                + KEY_RECEIPT_NUMBER
                + ","
                + KEY_RECEIPT_TYPE
                + ","
                + KEY_RECEIPT_LINE_GROUP
                + ","
                + KEY_RECEIPT_LINE_POSITION
                + ")"
                + " )";
        /**
         * create table refund statement
         */
        public static final String DATABASE_CREATE_TABLE_REFUND = "create table if not exists "
                + KEY_DATABASE_TABLE_REFUND
                + " ("
                + KEY_PID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_TENDER_REFERENCE
                + " text, "
                + KEY_PSP_REFERENCE
                + " text, "
                + KEY_REFUND_REFERENCE
                + " text, "
                + KEY_MODIFICATION_AMOUNT
                + " text, "
                + KEY_MODIFICATION_CURRENCY + " text, " + KEY_REFUND_DATE
                + " TIMESTAMP NOT NULL DEFAULT current_timestamp,"
                + KEY_REFUND_RESPONSE
                + " text, "
                + KEY_REFUND_STATUS
                + " text"
                + ")";

        // Adds the refund status column to refund tables created before it existed.
        public static final String DATABASE_ALTER_TABLE_REFUND1 = "alter table "
                        + KEY_DATABASE_TABLE_REFUND
                        + " add column "
                        + KEY_REFUND_STATUS
                        + " text";

        /**
         * Adding last attempt
         */
        public static final String DATABASE_ALTER_TABLE_BATCH = "alter table "
                + KEY_DATABASE_TABLE_BATCH
                + " add column "
                + KEY_LAST_ATTEMPT
                + " TIMESTAMP NULL";

        // Adds lastAttempt as nullable, so rows already in devicetransaction get null.
        public static final String DATABASE_ALTER_TABLE_TRANSACTION = "alter table "
                + KEY_DATABASE_TABLE_TRANSACTION
                + " add column "
                + KEY_LAST_ATTEMPT
                + " TIMESTAMP NULL";

        /**
         * Database creation sql statement
         */
        public static final String DATABASE_CREATE_TABLE_DEVICE_CONFIG = "create table if not exists "
                + KEY_DATABASE_TABLE_DEVICE_CONFIG
                + " ("
                + KEY_PID
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_BRAND_MODEL
                + " text,"
                + KEY_VERSION
                + " text,"
                + KEY_INSTALL_ORDER
                + " integer,"
                + KEY_LENGTH
                + " integer,"
                + KEY_UPDATE_TOTAL_LENGTH
                + " integer,"
                + KEY_UPDATE_SEGMENT
                + " integer,"
                + KEY_TOTAL_UPDATE_SEGMENT
                + " integer,"
                + KEY_SYNC_TO_TERMINAL_DATA
                + " text,"
                + KEY_CREATED
                + " TIMESTAMP NOT NULL DEFAULT current_timestamp,"
                + "UNIQUE ("
                + KEY_BRAND_MODEL
                + ","
                + KEY_VERSION
                + ","
                + KEY_INSTALL_ORDER
                + ")"
                + ")";

        // Plain drop table, with no if exists, fails when the table is missing; the matching
        // CREATE uses if not exists, so it can rebuild the table afterwards.
        public static final String DATABASE_DROP_TABLE_DEVICE_CONFIG = "drop table "
                + KEY_DATABASE_TABLE_DEVICE_CONFIG;

        /**
         * Database creation sql statement
         */
        public static final String DATABASE_CREATE_TABLE_DEVICE_UPDATE = "create table if not exists "
                + KEY_DATABASE_TABLE_DEVICE_UPDATE
                + " ("
                + KEY_PID
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_TERMINAL_ID
                + " text,"
                + KEY_SYNC_TO_TERMINAL_DATA
                + " text,"
                + KEY_CREATED
                + " TIMESTAMP NOT NULL DEFAULT current_timestamp,"
                + "UNIQUE (" + KEY_TERMINAL_ID + ")" + ")";

        /**
         * Database creation sql statement
         */
        public static final String DATABASE_CREATE_TABLE_DEVICE_VERSIONS = "create table if not exists "
                + KEY_DATABASE_TABLE_DEVICE_VERSIONS
                + " ("
                + KEY_PID
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_UNIQUE_TERMINAL_ID
                + " text,"
                + KEY_BRAND_MODEL
                + " text,"
                + KEY_PSP
                + " text,"
                + KEY_INTEGRATOR
                + " text,"
                + KEY_MAJOR_VERSION
                + " integer,"
                + KEY_MINOR_VERSION
                + " integer,"
                + KEY_PATCH_LEVEL
                + " integer,"
                + KEY_CREATED
                + " TIMESTAMP NOT NULL DEFAULT current_timestamp"
                + ")";

        /**
         * Database creation sql statement
         */
        public static final String DATABASE_CREATE_TABLE_TRANSACTION = "create table if not exists "
                + KEY_DATABASE_TABLE_TRANSACTION
                + " ("
                + KEY_PID
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_TERMINAL_ID
                + " text,"
                + KEY_BATCH_ID
                + " text,"
                + KEY_TRANSACTION_ID
                + " text,"
                + KEY_TRANSACTION_DATA
                + " text,"
                + KEY_CREATED
                + " TIMESTAMP NOT NULL DEFAULT current_timestamp,"
                + KEY_LAST_ATTEMPT
                + " TIMESTAMP NULL, "
                + "UNIQUE ("+ KEY_TERMINAL_ID + ", " + KEY_BATCH_ID+ ", " + KEY_TRANSACTION_ID + ")" + ")";

        /**
         * Database creation sql statement
         */
        public static final String DATABASE_CREATE_TABLE_BATCH = "create table if not exists "
                + KEY_DATABASE_TABLE_BATCH
                + " ("
                + KEY_PID
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_TERMINAL_ID
                + " text,"
                + KEY_BATCH_ID
                + " text,"
                + KEY_SYNC_TO_PROCESSOR_DATA
                + " text,"
                + KEY_CREATED
                + " TIMESTAMP NOT NULL DEFAULT current_timestamp,"
                + KEY_LAST_ATTEMPT
                + " TIMESTAMP NULL, "
                + "UNIQUE (" + KEY_TERMINAL_ID + ", " + KEY_BATCH_ID + ")" + ")";
}
