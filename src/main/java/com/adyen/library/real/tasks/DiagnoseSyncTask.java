/*
 * Prunes and uploads diagnose log events. Events older than seven days are always deleted first.
 * When online with the sync URL reachable, up to 200 remaining events are sent one by one. Each
 * event accepted by the server is deleted, with a one-second pause after each send, and the upload
 * stops as soon as a transaction is running.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.adyen.adyenpos.DAO.LogDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.transactionapi.emv.processing.RunDiagnoseSync;
import com.adyen.library.LogEvent;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.services.posregistersync.DiagnoseSyncResponse;
import com.adyen.transport.UrlPostClient;

import java.util.List;

public class DiagnoseSyncTask extends AsyncTask<Void, Void, Void> {

    private static final String tag = "adyen-lib-" + DiagnoseSyncTask.class.getSimpleName();

    private Context context;

    public DiagnoseSyncTask(Context context)
    {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... unused) {

        //maximum 7 day to keep log details

        long daysinmillis = (7 * 24 * 60 * 60 * 1000);
        // The cutoff is now minus 604,800,000 ms, which is 7 days; the product still fits in an
        // int.
        long timeinmillis = System.currentTimeMillis() - daysinmillis;

        //always delete all older than certain age
        LogDAO.getInstance().deleteOldLogEvents(timeinmillis, LogEvent.LogType.DIAGNOSE.name());

        // only synchronize if the device is connected to the internet and the PSP is reachable
        if (UrlPostClient.isOnLine(context)
                && UrlPostClient.isReachable(Constants.getPspSyncUrl(), false))
        {
            // At most 200 events per run; the rest wait for a later run.
            List<LogEvent>  logEvents =  LogDAO.getInstance().retrieveLogEventsByLogType(LogEvent.LogType.DIAGNOSE.name(), 200);

            if (logEvents != null && logEvents.size() > 0) {

                for (LogEvent logEvent : logEvents) {

                    // stop synchronizing while a transaction is running
                    try {

                        // Checked before every event, so a transaction starting mid-upload ends
                        // the task and leaves the unsent events stored.
                        if (LibraryReal.getLib().isTransactionRunning()) {
                            return null;
                        }

                        // Events of these four types are neither sent nor deleted here and cause
                        // no pause; only the age cleanup removes them.
                        if (logEvent.getEventType() != DiagnoseSyncRequest.EventType.VARIOUS &&
                                logEvent.getEventType() != DiagnoseSyncRequest.EventType.LIB_STARTED &&
                                logEvent.getEventType() != DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED &&
                                logEvent.getEventType() != DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED) {

                            DiagnoseSyncResponse syncLogResponse = RunDiagnoseSync.run(logEvent, context);

                            if (syncLogResponse != null && syncLogResponse.getStatus() == DiagnoseSyncResponse.LogSyncStatus.ACCEPTED) {
                                // Removed only on ACCEPTED; a null or other response leaves the
                                // event for a later run.
                                LogDAO.getInstance().deleteLogEventsByTimestamp(logEvent.getTimeStamp(), LogEvent.LogType.DIAGNOSE.name());
                            }

                            try {
                                // Pauses one second between sends; an interruption just skips the
                                // rest of the pause.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // continue with the next log event
                            }
                        }
                    } catch (NotYetRegisteredException nyre) {
                        // cannot do anything here
                    }
                }
            }
        }

        return null;
    };
}
