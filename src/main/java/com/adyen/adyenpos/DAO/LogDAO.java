/*
 * Stores diagnostic log events in the SQLite "log" table and queries, deletes and prunes them
 * through a lazily created singleton. Every query uses the shared column list and sorts by
 * timeStamp when it sorts at all. Each query hands its cursor to retrieveLogEvents(Cursor), which
 * maps every row to a LogEvent and closes the cursor. The delete helpers remove events by tender
 * reference, by exact or older timestamp, or, for transaction logs, by the state of the matching
 * row in the payment table.
 */
package com.adyen.adyenpos.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.adyen.library.LogEvent;
import com.adyen.services.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

public class LogDAO {

    private static LogDAO instance;

    /**
     * Read by name with getColumnIndexOrThrow, so order is free, but each name read in
     * retrieveLogEvents must appear here or that read throws IllegalArgumentException; _id is not
     * selected.
     */
    private static final String[] columns = new String[] { "uniqueTerminalId", "tenderreference", "logType", "logTag",
            "eventType", "timeStamp", "component", "componentDetail", "logKey1", "logKey2", "logKey3", "logData" };

    private static final String tag = "adyen-lib-" + LogDAO.class.getSimpleName();

    protected LogDAO() {
    }

    /**
     * Gets the instance of LogDAO, creates one if null
     * 
     * @return instance of LogDAO
     */
    public static synchronized LogDAO getInstance() {
        if (instance == null) {
            instance = new LogDAO();
        }
        return instance;
    }

    /**
     * Stores the logEvent in the log table
     * 
     * @return whether the logEvent was stored
     */
    public boolean storeTransactionLog(LogEvent logEvent) {
        ContentValues values = new ContentValues();
        // A null or empty terminal id is not written at all, rather than being stored as an empty
        // string.
        if (!Text.isEmptyOrNull(logEvent.getUniqueTerminalId())) {
            values.put("uniqueTerminalId", logEvent.getUniqueTerminalId());
        }
        values.put("tenderreference", logEvent.getTenderReference());
        values.put("logTag", logEvent.getTag());
        // Enum fields are stored by name and turned back with valueOf in retrieveLogEvents.
        if (logEvent.getLogType() != null) {
            values.put("logType", logEvent.getLogType().name());
        }
        if (logEvent.getEventType() != null) {
            values.put("eventType", logEvent.getEventType().name());
        }
        values.put("timeStamp", logEvent.getTimeStamp());
        values.put("component", logEvent.getComponent());
        values.put("componentDetail", logEvent.getComponentDetail());

        values.put("logKey1", logEvent.getKey1());
        values.put("logKey2", logEvent.getKey2());
        values.put("logKey3", logEvent.getKey3());
        values.put("logData", logEvent.getData());

        boolean isSuccess = false;
        try {
            // insertOrThrow fails on a constraint clash instead of replacing the row; any
            // SQLException is swallowed and reported only as a false return.
            DbAdapter.database().insertOrThrow("log", null, values);
            DbAdapter.database().close();
            isSuccess = true;
        } catch (SQLException e) {
            // insert failed, reported through the return value
        }
        return isSuccess;
    }

    public List<LogEvent> retrieveLogEventsByTenderReference(String tenderReference, String logType) {
        return retrieveLogEventsByTenderReference(tenderReference, logType, null);
    }

    public List<LogEvent> retrieveLogEvents(String logType) {
        return retrieveLogEvents(logType, null);
    }

    /**
     * Results come oldest first; a limit of 10 keeps the 10 earliest events of that type, while
     * null returns all of them.
     */
    public List<LogEvent> retrieveLogEvents(String logType, Integer limit) {

        Cursor c = DbAdapter.database().query(false, "log", columns, String.format("%s =?", "logType"),
                new String[] { logType }, null, null, "timeStamp",
                ((limit != null) ? limit.toString() : null));

        return retrieveLogEvents(c);
    }

    public List<LogEvent> retrieveLogEventsByTenderReference(String tenderReference, String logType, Integer limit) {

        Cursor c = DbAdapter.database().query(
                false,
                "log",
                columns,
                String.format("%s =? and %s =?", "tenderreference", "logType"),
                new String[] { tenderReference, logType }, null, null, "timeStamp",
                ((limit != null) ? limit.toString() : null));

        return retrieveLogEvents(c);
    }

    public List<LogEvent> retrieveLogEventsByUniqueTerminalId(String uniqueTerminalId, String logType, Integer limit) {

        Cursor c = DbAdapter.database().query(
                false,
                "log",
                columns,
                String.format("%s =? and %s =?", "uniqueTerminalId", "logType"),
                new String[] { uniqueTerminalId, logType }, null, null, "timeStamp",
                ((limit != null) ? limit.toString() : null));

        return retrieveLogEvents(c);
    }

    public List<LogEvent> retrieveLogEventsByLogType(String logType, Integer limit) {

        Cursor c = DbAdapter.database().query(false, "log", columns, String.format("%s =?", "logType"),
                new String[] { logType }, null, null, "timeStamp",
                ((limit != null) ? limit.toString() : null));
        return retrieveLogEvents(c);
    }

    private List<LogEvent> retrieveLogEvents(Cursor cursor) {

        List<LogEvent> out = new ArrayList<LogEvent>();

        // moveToFirst returns false on an empty cursor, so the do-while never reads a row and an
        // empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                LogEvent log = new LogEvent().setTag(cursor.getString(cursor.getColumnIndexOrThrow("logTag")))
                        .setUniqueTerminalId(cursor.getString(cursor.getColumnIndexOrThrow("uniqueTerminalId")))
                        .setTenderReference(cursor.getString(cursor.getColumnIndexOrThrow("tenderreference")))
                        .setTimeStamp(cursor.getLong(cursor.getColumnIndexOrThrow("timeStamp")))
                        .setComponent(cursor.getString(cursor.getColumnIndexOrThrow("component")))
                        .setComponentDetail(cursor.getString(cursor.getColumnIndexOrThrow("componentDetail")))
                        .setKey1(cursor.getString(cursor.getColumnIndexOrThrow("logKey1")))
                        .setKey2(cursor.getString(cursor.getColumnIndexOrThrow("logKey2")))
                        .setKey3(cursor.getString(cursor.getColumnIndexOrThrow("logKey3")))
                        .setData(cursor.getString(cursor.getColumnIndexOrThrow("logData")));

                String value = cursor.getString(cursor.getColumnIndexOrThrow("logType"));
                if (!Text.isEmptyOrNull(value)) {
                    // valueOf throws IllegalArgumentException if the stored name is not a constant
                    // of the enum, which aborts the whole read.
                    log.setLogType(LogEvent.LogType.valueOf(value));
                }
                value = cursor.getString(cursor.getColumnIndexOrThrow("eventType"));
                if (!Text.isEmptyOrNull(value)) {
                    log.setEventType(DiagnoseSyncRequest.EventType.valueOf(value));
                }

                out.add(log);
            } while (cursor.moveToNext());
        }

        // Closed only after every row has been mapped.
        DbAdapter.database().close(cursor);
        return out;
    }

    public int deleteLogEventsNonErrorTransactions() {
        // Deletes TRANSACTION log rows whose tender reference has no payment row, or whose payment
        // is in one of the three bound states. For example, logs for a tender whose payment is
        // APPROVED are removed, while logs for a tender whose payment is in any other state are
        // kept. The returned count is the number of rows deleted.
        String whereClause = String.format("%s = ? and (%s not in (select %s from %s) OR %s in (select %s from %s where %s in (?,?,?)))",
                "logType", "tenderreference", "tenderreference",
                "payment", "tenderreference",
                "tenderreference", "payment", "state");

        // Bound in order: the first value fills logType = ?, and the next three fill the state in
        // (?,?,?) list.
        String[] whereArgs = new String[] { LogEvent.LogType.TRANSACTION.name(), TenderStates.APPROVED.name(),
                TenderStates.DECLINED.name(), TenderStates.CANCELLED.name() };

        return DbAdapter.database().delete("log", whereClause, whereArgs);

    }

    public int deleteLogEventsByTenderReference(String tenderRef, String logType) {
        return DbAdapter.database().delete("log",
                String.format("%s =? and %s =?", "tenderreference", "logType"),
                new String[] { tenderRef, logType });
    }

    public int deleteLogEventsByTimestamp(Long timestamp, String logType) {
        // Deletes only events whose timeStamp equals this value exactly; Long.toString unboxes the
        // Long, so a null timestamp throws NullPointerException.
        return DbAdapter.database().delete("log",
                String.format("%s =? and %s =?", "timeStamp", "logType"),
                new String[] { Long.toString(timestamp), logType });
    }

    public int deleteOldLogEvents(Long upTo, String logType) {
        // Deletes only events strictly older than upTo: with upTo 1000, an event at 999 is deleted
        // and one at 1000 is kept.
        return DbAdapter.database().delete("log", String.format("%s < ? and %s =?", "timeStamp", "logType"),
                new String[] { Long.toString(upTo), logType });
    }

    public List<LogEvent> retrieveLogEventsByTimeAgo(LogEvent logEvent, long date) {

        // Matches events of the same type that are newer than date and either share all three keys
        // with logEvent or share key2 and data with it. The seven values are bound in that order,
        // and no ordering or limit is applied. getLogType must be non-null, and the key and data
        // values must be non-null because Android rejects null selection arguments.
        Cursor c = DbAdapter.database().query(
                false,
                "log",
                columns,
                String.format("%s =? and %s > ? and ((%s =? and %s =? and %s =?) OR (%s =? and %s =?))",
                        "logType", "timeStamp", "logKey1", "logKey2",
                        "logKey3", "logKey2", "logData"), new String[] {
                        logEvent.getLogType().name(), Long.toString(date), logEvent.getKey1(), logEvent.getKey2(),
                        logEvent.getKey3(), logEvent.getKey2(), logEvent.getData() }, null, null, null, null);

        return retrieveLogEvents(c);
    }
}
