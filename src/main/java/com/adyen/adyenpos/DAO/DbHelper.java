/*
 * Creates and migrates the app's SQLite schema through Android's SQLiteOpenHelper, and hands out
 * one shared helper. On a fresh install, onCreate builds all ten tables in their current shape. On
 * an older stored schema, onUpgrade replays each step from the stored version up to
 * DATABASE_VERSION. Both paths have to end with the same tables and columns, so a schema change
 * needs an edit in onCreate, a new case in onUpgrade and a higher version number.
 */
package com.adyen.adyenpos.DAO;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This class is responsible for creating the database for Adyen
 *
 */
public class DbHelper extends SQLiteOpenHelper {
    private final static String tag = "adyen-lib-" + DbHelper.class.getSimpleName();

    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file. A new
     * file runs onCreate, and a lower stored number runs onUpgrade. Raising it to 10 without
     * adding a case 10 would leave version 9 databases unchanged, because 9 + 1 would reach the
     * default branch.
     */
    private static final int DATABASE_VERSION = 9;

    /**
     * File name inside the app's private database directory; changing it opens a new empty
     * database instead of the existing one.
     */
    private static final String DATABASE_NAME = "database";

    /**
     * Shared helper for all callers; it is set by the first getInstance call and never cleared.
     */
    private static DbHelper sInstance;

    /**
     * Builds the helper lazily on first use and returns the same object afterwards. It keeps the
     * application context rather than the caller's context, so the static field does not hold on
     * to a short-lived Activity.
     */
    public static DbHelper getInstance(Context context) {
        if (sInstance == null)
            sInstance = new DbHelper(context.getApplicationContext());

        return sInstance;
    }

    /**
     * Private, so instances come only from getInstance; the null argument selects the default
     * cursor factory.
     */
    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when the database file has no schema yet. Each statement uses "if not exists", so any
     * table that already exists is skipped instead of causing a failure.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE (terminalId, batchId) allows one row per batch of a terminal; lastAttempt may
        // stay null until an attempt is recorded.
        db.execSQL("create table if not exists devicebatch (_id INTEGER PRIMARY KEY AUTOINCREMENT,terminalId text,batchId text,syncToProcessorData text,created TIMESTAMP NOT NULL DEFAULT current_timestamp,lastAttempt TIMESTAMP NULL, UNIQUE (terminalId, batchId))");
        db.execSQL("create table if not exists devicetransaction (_id INTEGER PRIMARY KEY AUTOINCREMENT,terminalId text,batchId text,transactionId text,transactionData text,created TIMESTAMP NOT NULL DEFAULT current_timestamp,lastAttempt TIMESTAMP NULL, UNIQUE (terminalId, batchId, transactionId))");
        db.execSQL("create table if not exists deviceupdate (_id INTEGER PRIMARY KEY AUTOINCREMENT,terminalId text,syncToTerminalData text,created TIMESTAMP NOT NULL DEFAULT current_timestamp,UNIQUE (terminalId))");
        db.execSQL("create table if not exists deviceconfig (_id INTEGER PRIMARY KEY AUTOINCREMENT,brandModel text,version text,installOrder integer,length integer,updateTotalLength integer,updateSegment integer,totalupdateSegments integer,syncToTerminalData text,created TIMESTAMP NOT NULL DEFAULT current_timestamp,UNIQUE (brandModel,version,installOrder))");
        db.execSQL("create table if not exists deviceversions (_id INTEGER PRIMARY KEY AUTOINCREMENT,uniqueTerminalId text,brandModel text,psp text,integrator text,majorVersion integer,minorVersion integer,patchLevelo integer,created TIMESTAMP NOT NULL DEFAULT current_timestamp)");
        // UNIQUE(tenderreference) allows one payment row per tender reference. Amounts are stored
        // as text with separate currency columns, and swipe data is kept as blobs.
        db.execSQL("create table if not exists payment (_id INTEGER PRIMARY KEY AUTOINCREMENT,terminalId text,created TIMESTAMP NOT NULL DEFAULT current_timestamp,submitted TIMESTAMP,state text,merchantreference text,shopperreference text,tenderreference text,requestreference text,transactiontype text,shopperEmail text,cardnumber text,expirymonth text,expiryyear text,cardholdername text,aid text,applicationpreferredname text,cardscheme integer,currency text,gratuitycurrency text,adjustedcurrency text,authorisedcurrency text,amount text,gratuityamount text,adjustedamount text,authorisedamount text,taxpercentage text,latitude long,longitude long,posresultcode text,pspstatus long,authcode text,pspreference text,swipeksn blob,swipetrack1enc blob,swipetrack2enc blob,signature text,refusalreason text,errors text,tid text,cardtype text,processingstate text, UNIQUE(tenderreference))");
        db.execSQL("create table if not exists knowndevices (_id INTEGER PRIMARY KEY AUTOINCREMENT, deviceid text unique, devicename text, devicetype text, deviceapiversion text, deviceosversion text, devicetypeextra text, devicestatus text)");
        // Each receipt line is keyed by tender, receipt number, receipt type, line group and
        // position, so each position in a group holds exactly one line.
        db.execSQL("create table if not exists receipt (_id INTEGER PRIMARY KEY AUTOINCREMENT, tenderreference text, receiptNumber INTEGER, receipttype text, linegroup text, position INTEGER, linename text, linevalue text, format text, abbreviation text, mustprint INTEGER, UNIQUE ( tenderreference,receiptNumber,receipttype,linegroup,position) )");
        // Refund has no unique key, so several refunds may share one tender reference; refunddate
        // defaults to the insert time.
        db.execSQL("create table if not exists refund (_id INTEGER PRIMARY KEY AUTOINCREMENT, tenderreference text, pspreference text, refundreference text, modificationamount text, modificationcurrency text, refunddate TIMESTAMP NOT NULL DEFAULT current_timestamp,refundresponse text, refundstatus text)");
        db.execSQL("create table if not exists log (_id INTEGER PRIMARY KEY AUTOINCREMENT, tenderreference text, uniqueTerminalId text, logType text, logTag text, eventType text, timeStamp long, component text,componentDetail text,logKey1 text,logKey2 text,logKey3 text,logData text)");
    }

    /**
     * The switch starts at the first version above the stored one and falls through every later
     * case. Example: stored version 7 enters case 8, which adds deviceosversion to knowndevices,
     * and then case 9, which adds refundstatus to refund. Stored version 4 enters case 5, which
     * creates refund with refundstatus already present, so case 9 has to skip its alter.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Tracks whether refund still lacks refundstatus. Case 5 clears it because the table it
        // creates already has that column, and SQLite raises an error when a column is added a
        // second time.
        boolean alterTableRefundNeeded = true;
        // each case falls through to apply all later upgrade steps
        switch (oldVersion + 1) {
            case 2:
                db.execSQL("create table if not exists receipt (_id INTEGER PRIMARY KEY AUTOINCREMENT, tenderreference text, receiptNumber INTEGER, receipttype text, linegroup text, position INTEGER, linename text, linevalue text, format text, abbreviation text, mustprint INTEGER, UNIQUE ( tenderreference,receiptNumber,receipttype,linegroup,position) )");
            case 3:
                // Dropping and recreating receipt discards any rows it held; the new table has the
                // same shape as in case 2 and onCreate.
                db.execSQL("drop table receipt");
                db.execSQL("create table if not exists receipt (_id INTEGER PRIMARY KEY AUTOINCREMENT, tenderreference text, receiptNumber INTEGER, receipttype text, linegroup text, position INTEGER, linename text, linevalue text, format text, abbreviation text, mustprint INTEGER, UNIQUE ( tenderreference,receiptNumber,receipttype,linegroup,position) )");
            case 4:
                db.execSQL("alter table devicebatch add column lastAttempt TIMESTAMP NULL");
                db.execSQL("alter table devicetransaction add column lastAttempt TIMESTAMP NULL");

                // deviceconfig is rebuilt rather than altered, so its stored rows are lost;
                // deviceversions is created next with "if not exists".
                db.execSQL("drop table deviceconfig");
                db.execSQL("create table if not exists deviceconfig (_id INTEGER PRIMARY KEY AUTOINCREMENT,brandModel text,version text,installOrder integer,length integer,updateTotalLength integer,updateSegment integer,totalupdateSegments integer,syncToTerminalData text,created TIMESTAMP NOT NULL DEFAULT current_timestamp,UNIQUE (brandModel,version,installOrder))");
                db.execSQL("create table if not exists deviceversions (_id INTEGER PRIMARY KEY AUTOINCREMENT,uniqueTerminalId text,brandModel text,psp text,integrator text,majorVersion integer,minorVersion integer,patchLevelo integer,created TIMESTAMP NOT NULL DEFAULT current_timestamp)");
            case 5:
                db.execSQL("create table if not exists refund (_id INTEGER PRIMARY KEY AUTOINCREMENT, tenderreference text, pspreference text, refundreference text, modificationamount text, modificationcurrency text, refunddate TIMESTAMP NOT NULL DEFAULT current_timestamp,refundresponse text, refundstatus text)");
                alterTableRefundNeeded = false;
                db.execSQL("alter table knowndevices add column deviceapiversion text");
                db.execSQL("alter table knowndevices add column devicetypeextra text");
                db.execSQL("alter table knowndevices add column devicestatus text");
                // Adds the same tenderreference uniqueness that onCreate declares inline, so
                // upgraded and fresh payment tables both reject duplicate tender references.
                db.execSQL("create unique index unique_tender_reference_payment on payment(tenderreference)");
                db.execSQL("alter table payment add column tid text");
                db.execSQL("alter table payment add column cardtype text");
                db.execSQL("alter table payment add column processingstate text");
            case 6:
                db.execSQL(DbAdapter.DATABASE_ALTER_TABLE_KNOWNDEVICES4);
            case 7:
                db.execSQL("create table if not exists log (_id INTEGER PRIMARY KEY AUTOINCREMENT, tenderreference text, uniqueTerminalId text, logType text, logTag text, eventType text, timeStamp long, component text,componentDetail text,logKey1 text,logKey2 text,logKey3 text,logData text)");
            case 8:
                db.execSQL("alter table knowndevices add column deviceosversion text");
            case 9:
                if (alterTableRefundNeeded)
                    db.execSQL("alter table refund add column refundstatus text");
                break;
            // Reached when oldVersion + 1 is below 2 or above 9, and leaves the schema untouched.
            default:
                break;
        }
    }

}
