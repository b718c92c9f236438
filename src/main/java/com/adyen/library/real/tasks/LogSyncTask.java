/*
 * Prunes stored transaction log events and uploads the remaining logs of payments that ended in
 * the error state. It first deletes TRANSACTION-type events older than a week and the events of
 * non-error transactions, whether or not the network is up. Only when the device is online and the
 * PSP sync URL is reachable does it merge each error payment's events into one text event and send
 * it through RunLogSync. A payment's stored events are deleted only after the server answers
 * ACCEPTED, so failed or rejected uploads stay in place and are sent again on a later run.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.DAO.LogDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.transactionapi.emv.processing.RunLogSync;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.LogSyncResponse;
import com.adyen.library.LogEvent;
import com.adyen.library.Payment;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogSyncTask extends AsyncTask<Void, Void, Void> {

    private static final String tag = String.format("adyen-lib-%s", LogSyncTask.class.getSimpleName());
    private Context context;

    public LogSyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        LogDiagnose.d(tag, "Transaction Log sync task started",
                DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, false);

        /* Delete old log events */
        long timeAgo = System.currentTimeMillis() - 1 * (7 * 24 * 60 * 60) * 1000;
        // The cutoff computed just above is the current time minus seven days in milliseconds (7 ×
        // 24 × 60 × 60 = 604,800 s, × 1000 = 604,800,000, which still fits in an int before it is
        // subtracted from the long clock).
        int deleted = LogDAO.getInstance().deleteOldLogEvents(timeAgo, LogEvent.LogType.TRANSACTION.name());
        String.format("deleted old log events:%s", deleted);

        /* Delete log events of non-error transactions */
        deleted = LogDAO.getInstance().deleteLogEventsNonErrorTransactions();
        String.format("deleted log events non error transactions:%s", deleted);

        // Both checks must pass for any upload to happen; when either fails, only the two pruning
        // steps above have run.
        if (UrlPostClient.isOnLine(context) && UrlPostClient.isReachable(Constants.getPspSyncUrl(), false)) {
            /* Retrieve error transactions */
            List<Payment> payments =
                    InitiatedTransactionDAO.getInstance().retrievePaymentsByStates(new String[]{TenderStates.ERROR.name()});

            // A null list skips syncing entirely, and an empty list just runs the loop zero times.
            if (payments != null) {
                /* Sync log events */
                DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
                for (Payment payment : payments) {
                    try {
                        // Events are looked up by tender reference, so payments without one are
                        // skipped. The running-transaction check is made again for each payment,
                        // so a transaction that starts mid-run causes the remaining payments to be
                        // skipped.
                        if (!Text.isEmptyOrNull(payment.getTenderReference()) && !LibraryReal.getLib().isTransactionRunning()) {
                            List<LogEvent> logEvents = LogDAO.getInstance().retrieveLogEventsByTenderReference(
                                    payment.getTenderReference(), LogEvent.LogType.TRANSACTION.name());
                            if (logEvents != null && logEvents.size() > 0) {
                                String.format("log events to sync: %s", logEvents.size());

                                // The upload text opens with a header of library version and
                                // device model, OS release and build display string. Each event
                                // then adds a line with its timestamp as MM-dd HH:mm:ss.SSS in the
                                // default locale, its tag and its data, separated by two spaces.
                                StringBuffer dataBuffer = new StringBuffer(String.format("Android lib version:%s, " +
                                        "device [model:%s, version:%s, build:%s]", "1.9p22", Build.MODEL,
                                        Build.VERSION.RELEASE, Build.DISPLAY)).append("\n");
                                for (LogEvent logEvent : logEvents) {
                                    dataBuffer.append(dateFormat.format(new Date(logEvent.getTimeStamp()))).append("  ")
                                            .append(logEvent.getTag()).append("  ").append(logEvent.getData()).append("\n");
                                }

                                // The buffer already holds the header line, so by this point its
                                // length is above zero.
                                if (dataBuffer.length() > 0) {
                                    // The merged event carries the payment's tender reference and
                                    // terminal id and the time of upload, not the times of the
                                    // individual events.
                                    LogEvent allLogEvent = new LogEvent();
                                    allLogEvent.setTenderReference(payment.getTenderReference())
                                            .setData(dataBuffer.toString())
                                            .setTimeStamp(System.currentTimeMillis())
                                            .setLogType(LogEvent.LogType.TRANSACTION)
                                            .setUniqueTerminalId(payment.getTerminalId());

                                    LogSyncResponse logSyncResponse = RunLogSync.run(allLogEvent, payment.getPspReference(), context);

                                    // A null response or any status other than ACCEPTED leaves the
                                    // stored events for the next run.
                                    if (logSyncResponse != null && logSyncResponse.getStatus()
                                            == com.adyen.services.posregistersync.LogSyncResponse.LogSyncStatus.ACCEPTED) {
                                        int removed = LogDAO.getInstance().deleteLogEventsByTenderReference(
                                                payment.getTenderReference(), LogEvent.LogType.TRANSACTION.name());
                                        String.format("removed syncronized log events: %s", removed);
                                    }

                                    // Waits one second before moving on to the next payment; an
                                    // interrupt only cuts the wait short.
                                    try {
                                        Thread.sleep(1000);
                                    }
                                    catch (InterruptedException e) {}
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        // An exception on one payment is logged and the loop carries on with the
                        // next payment.
                        LogDiagnose.e(tag, "", e, false);
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        LogDiagnose.d(tag, "Transaction Log sync task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, false);
        super.onPostExecute(aVoid);
    }
}
