/*
 * Stores log events through LogDAO on a background thread and suppresses repeated diagnose events.
 * A DIAGNOSE event is stored only when retrieveLogEventsByTimeAgo finds nothing for it in the last
 * five minutes, while events of every other type are always stored.
 */
package com.adyen.library.real.tasks;

import android.os.AsyncTask;

import com.adyen.adyenpos.DAO.LogDAO;
import com.adyen.library.LogEvent;

import java.util.List;

public class StoreLogTask extends AsyncTask<LogEvent, Void, Void> {
    private static final String tag = String.format("adyen-lib-%s", StoreLogTask.class.getSimpleName());

    @Override
    protected Void doInBackground(LogEvent... params) {
        if (params != null) {
            try {
                // An exception on any event, a null element included, ends the loop, so the
                // remaining events are not stored and nothing is reported.
                for (int i=0; i< params.length; i++) {
                    LogEvent logEvent = params[i];
                    if (logEvent.getLogType() == LogEvent.LogType.DIAGNOSE) {
                        // The window is 5 × 60 × 1000 = 300,000 ms before the current time.
                        long timeAgo = System.currentTimeMillis() - 5 * 60 * 1000;
                        List<LogEvent> diagLogEvents =
                                LogDAO.getInstance().retrieveLogEventsByTimeAgo(logEvent, timeAgo);
                        if (diagLogEvents == null || diagLogEvents.size() <= 0) {
                            LogDAO.getInstance().storeTransactionLog(logEvent);
                        }
                    } else {
                        LogDAO.getInstance().storeTransactionLog(logEvent);
                    }
                }
            } catch (Throwable e) {
                // silent fail
            }
        }
        return null;
    }
}
