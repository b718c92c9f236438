/*
 * Runs a single device synchronisation for the library's default device in the background, five
 * seconds after the task starts, and logs its start and completion.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncDevice;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;

public class DeviceSyncTask extends AsyncTask<Void, Void, Void> {

    private static final String tag = "adyen-lib-" + DeviceSyncTask.class.getSimpleName();

    private Context context;

    public DeviceSyncTask(Context context)
    {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... unused) {

        LogDiagnose.d(tag, "Device sync task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, true);

        try {
            // The delay comes before the sync call. An interruption is logged and the sync still
            // runs.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            LogDiagnose.e(tag, "", e, true);
        }

        //send immediately a runsyncdevice servicecall
        try {
            // The sync response is not inspected. With no default device the task ends quietly; an
            // unregistered library is logged instead.
            RunSyncDevice.run(LibraryReal.getLib().getDefaultDeviceInfo(), context);
        } catch (NoDefaultDeviceException e) {
            //if no device then no need to do this task
        } catch (NotYetRegisteredException e) {
            LogDiagnose.e(tag, "", e, true);
        }

        return null;
    };

    @Override
    protected void onPostExecute(Void result) {

        LogDiagnose.d(tag, "Device sync task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, true);

        // Runs on the UI thread after the sync attempt, whatever its outcome.
        super.onPostExecute(result);
    }
}
