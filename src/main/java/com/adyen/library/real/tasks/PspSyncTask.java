/*
 * Runs a PSP synchronisation pass, but only while no transaction, device registration or discovery
 * is in progress and the task is not cancelled. In that case it starts reversal and pending-refund
 * tasks, requests merchant sync actions and, if the library asks for it, connects to the card
 * reader and syncs the device. Each stage and error is reported to the optional PspSyncListener
 * straight from the background thread. Device-connection failures set identifyError and
 * server-side sync failures set pspSyncError; the two flags are combined into one CompletedStatus.
 * The config-update check and the log sync run whenever a library instance exists, even when the
 * sync stages were skipped.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncAction;
import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncDevice;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.SyncDeviceResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncActionResponse;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.PspSyncListener;
import com.adyen.library.R;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregister.SynchroniseResponse;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.util.Text;

import java.io.IOException;

public class PspSyncTask extends AsyncTask<Void, PspSyncListener.CompletedStatus, PspSyncListener.CompletedStatus> {

    private static final String tag = String.format("adyen-lib-%s", PspSyncTask.class.getSimpleName());
    private PspSyncListener pspSyncListener;
    private Context context;

    public PspSyncTask(Context context, PspSyncListener pspSyncListener) {
        this.pspSyncListener = pspSyncListener;
        this.context = context;
    }

    @Override
    protected void onCancelled() {
        // The listener is optional, so each callback in this class is guarded by a null check.
        if (pspSyncListener != null) {
            pspSyncListener.onCancelled();
        }
        super.onCancelled();
    }

    @Override
    protected PspSyncListener.CompletedStatus doInBackground(Void... voids) {
        LogDiagnose.d(tag, "PSP sync task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, false);
        boolean identifyError = false;
        boolean pspSyncError = false;

        AdyenLibraryInterface lib = null;
        try {
            // A NotYetRegisteredException from anywhere in this block skips the remaining steps
            // and is counted as a PSP sync error.
            lib = LibraryReal.getLib();
            // Sync Adyen
            if (!isCancelled() && lib != null && !lib.isTransactionRunning() &&
                    !lib.isDeviceRegistrationRunning() && !lib.isDiscovering()) {

                // Both tasks are started and not waited for, so they run alongside the sync steps
                // below.
                Util.executeTask(new TechnicalReversalTask(context));
                Util.executeTask(new RefundPedingPaymentTask(context));

                // Sync ACTION
                if (pspSyncListener != null) {
                    pspSyncListener.onProgress(PspSyncListener.ProcessStatus.SYNCACTION,
                            context.getString(R.string.transaction_state_device_syncing_sync_adyen));
                }

                String merchantAccount = new Preferences(context).getMerchantAccount();
                SyncActionResponse syncActionResponse = RunSyncAction.run(merchantAccount, context);
                // A null reply or a non-empty error message marks a PSP sync error, but the device
                // sync below is still attempted.
                if (syncActionResponse == null || !Text.isEmptyOrNull(syncActionResponse.getErrorMessage())) {
                    if (pspSyncListener != null) {
                        pspSyncListener.onProgress(PspSyncListener.ProcessStatus.ERROR_SYNCACTION,
                                context.getString(R.string.transaction_state_device_syncing_error_sync_adyen));
                    }
                    pspSyncError = true;
                }

                // Sync DEVICE
                if (lib.needsToSyncDevice()) {
                    // Check if card reader reachable & connect to it
                    try {
                        if (pspSyncListener != null) {
                            pspSyncListener.onProgress(PspSyncListener.ProcessStatus.IDENTIFY,
                                    context.getString(R.string.transaction_state_device_syncing_identify));
                        }
                        // A failure to connect is recorded as an identify error, and the device
                        // sync below is still tried afterwards.
                        lib.connectDevice();
                    } catch (IOException e) {
                        // The IOException is logged and reported. The NoDefaultDeviceException
                        // case below is only reported to the listener.
                        LogDiagnose.e(tag, "", e, false);
                        if (pspSyncListener != null) {
                            pspSyncListener.onProgress(PspSyncListener.ProcessStatus.ERROR_IDENTIFY,
                                    Util.extractExceptionMessage(e.getMessage()));
                        }
                        identifyError = true;
                    } catch (NoDefaultDeviceException e) {
                        if (pspSyncListener != null) {
                            pspSyncListener.onProgress(PspSyncListener.ProcessStatus.ERROR_IDENTIFY,
                                    Util.extractExceptionMessage(e.getMessage()));
                        }
                        identifyError = true;
                    }

                    // Sync DEVICE
                    if (pspSyncListener != null) {
                        // Device sync runs even when connecting to the reader failed just above.
                        pspSyncListener.onProgress(PspSyncListener.ProcessStatus.SYNCDEVICE,
                                context.getString(R.string.transaction_state_device_syncing_sync_device));
                    }
                    try {
                        SyncDeviceResponse syncDeviceResponse = RunSyncDevice.run(lib.getDefaultDeviceInfo(), context);
                        // Any status other than Successful, or a null reply, counts as a PSP sync
                        // error.
                        if (syncDeviceResponse == null || SynchroniseResponse.SynchroniseStatus.Successful != syncDeviceResponse.getStatus()) {
                            if (pspSyncListener != null) {
                                pspSyncListener.onProgress(PspSyncListener.ProcessStatus.ERROR_SYNCDEVICE,
                                        context.getString(R.string.transaction_state_device_syncing_error_sync_device));
                            }
                            pspSyncError = true;
                        }
                    } catch (NoDefaultDeviceException e) {
                        // Without a default device there is nothing to sync, which is treated as
                        // an identify error and reported with ERROR_IDENTIFY.
                        LogDiagnose.e(tag, "", e, false);
                        if (pspSyncListener != null) {
                            pspSyncListener.onProgress(PspSyncListener.ProcessStatus.ERROR_IDENTIFY,
                                    Util.extractExceptionMessage(e.getMessage()));
                        }
                        identifyError = true;
                    }
                }
            }

            // This also runs when the sync stages were skipped because the task was cancelled or
            // another operation was running.
            if (lib != null) {
                lib.checkConfigUpdateAvailable();

                lib.syncLogs();
            }
        } catch (NotYetRegisteredException e) {
            LogDiagnose.e(tag, "", e, false);
            pspSyncError = true;
        }

        // Both flags give COMPLETED_TIMEOUT_ERROR, only pspSyncError gives COMPLETED_ERROR, only
        // identifyError gives COMPLETED_TIMEOUT, and neither gives COMPLETED. A pass whose sync
        // stages were skipped therefore reports COMPLETED.
        return (identifyError && pspSyncError ? PspSyncListener.CompletedStatus.COMPLETED_TIMEOUT_ERROR :
                (pspSyncError ? PspSyncListener.CompletedStatus.COMPLETED_ERROR :
                        (identifyError ? PspSyncListener.CompletedStatus.COMPLETED_TIMEOUT :
                                PspSyncListener.CompletedStatus.COMPLETED)));
    }

    @Override
    protected void onPostExecute(PspSyncListener.CompletedStatus completedStatus) {
        LogDiagnose.d(tag, "PSP sync task completed",
                DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, false);

        LogDiagnose.d(tag, String.format("pspSyncListener.onPspSyncComplete: %s", completedStatus), false);
        // Every status other than COMPLETED gets the same error message, whichever flag caused it.
        if (PspSyncListener.CompletedStatus.COMPLETED == completedStatus) {
            if (pspSyncListener != null) {
                pspSyncListener.onPspSyncComplete(completedStatus,
                        context.getString(R.string.transaction_state_device_syncing_completed));
            }
        } else {
            if (pspSyncListener != null) {
                pspSyncListener.onPspSyncComplete(completedStatus,
                        context.getString(R.string.transaction_state_device_syncing_completed_error_identify));
            }
        }

        super.onPostExecute(completedStatus);
    }
}
