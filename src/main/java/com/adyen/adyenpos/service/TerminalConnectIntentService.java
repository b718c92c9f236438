/*
 * Keeps a payment terminal connected by checking the connection on a timer and reconnecting when
 * it is down. Each start of the service runs one check in an AsyncTask. The check connects if
 * needed, may start device info and PSP sync tasks, and then sets an AlarmManager alarm that
 * starts the service again: after 3 seconds, or after 1 second with a raised retry counter when a
 * step fails. The counter travels in the alarm intent's extra and ends the loop once it reaches
 * MAX_RETRY_CONNECT. A cancel action, or eager connection being off, removes the pending alarm and
 * cancels adding the device, and the isCancelled field stops new alarms from being set.
 */
package com.adyen.adyenpos.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.library.AddDeviceListener;
import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.DeviceData;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.real.tasks.DeviceInfoTask;
import com.adyen.library.real.tasks.PspSyncTask;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;

import java.io.IOException;

public class TerminalConnectIntentService extends IntentService
{
    private static final String tag = "adyen-lib-" + TerminalConnectIntentService.class.getSimpleName();
    /**
     * Limit on failed checks in a row. Counters 0 to 9 each get an attempt; a check that starts
     * with 10 only logs a warning and sets no new alarm.
     */
    public static final int MAX_RETRY_CONNECT = 10;
    //specifies the action
    public static final String ACTION = "action";
    //if action is CANCEL then cancel connection will be initiated
    public static final String ACTION_CANCEL = "cancel";
    //the retry attempt count
    public static final String RETRY_CONNECT_COUNTER = "retry_connect_counter";
    /**
     * Set by the latest onStartCommand and read by scheduleNextCheck, so a later start can stop
     * alarms that an earlier check would otherwise set. It is volatile because the task thread
     * reads it.
     */
    private volatile boolean isCancelled;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs for every start before the intent is queued. If this throws, isCancelled keeps
        // whatever value an earlier start set.
        try
        {
            //get the lib interface
            final AdyenLibraryInterface adyenLibraryInterface = LibraryReal.getLib();
            //either cancel was initiated or eager connection is turned off
            isCancelled = ACTION_CANCEL.equalsIgnoreCase(intent.getStringExtra(ACTION)) || !adyenLibraryInterface.isEagerConnectionEnabled();
        }
        catch (Exception e)
        {
            LogDiagnose.e(tag, "", e, true);
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * The name given to super names the IntentService worker thread.
     */
    public TerminalConnectIntentService()
    {
        super("AdyenService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The task works on the values of this intent, so a later start cannot change them.
        final boolean cancelled = isCancelRequested(intent);
        // The check runs in an AsyncTask handed to Util.executeTask, not directly on the
        // IntentService worker thread.
        Util.executeTask(new AsyncTask() {
            // Taken from the alarm intent, with 0 for a first or manual start. Each failure raises
            // it before passing it on in the next alarm.
            private int taskRetryCounter = intent.getIntExtra(RETRY_CONNECT_COUNTER, 0);

            @Override
            protected Object doInBackground(final Object... params) {
                if (taskRetryCounter < MAX_RETRY_CONNECT)
                {
                    final int retryCounter = taskRetryCounter;
                    // Listeners see the attempt number with the CONNECTING status before the
                    // connection is tried.
                    broadcastRetryCounter(retryCounter);
                    try
                    {
                        //retrieving the library interface
                        final AdyenLibraryInterface adyenLibraryInterface = LibraryReal.getLib();
                        if(cancelled)
                        {
                            // Drop a check that is still pending, so it cannot restart the loop.
                            final AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
                            // The Intent has the same component and request code 0 as the one in
                            // scheduleNextCheck, and extras are ignored when PendingIntents are
                            // matched, so this cancels the alarm that is set there.
                            manager.cancel(PendingIntent.getService(TerminalConnectIntentService.this, 0, new Intent(TerminalConnectIntentService.this, TerminalConnectIntentService.this.getClass()), PendingIntent.FLAG_UPDATE_CURRENT));
                            adyenLibraryInterface.cancelAddDevice();
                            return null;
                        }
                        if (!adyenLibraryInterface.isConnected() && !cancelled)
                        {
                            try
                            {
                                adyenLibraryInterface.connectDevice();
                                //connection succeeded execute device info task
                                boolean autoEnrollApplicable = !adyenLibraryInterface.isTransactionRunning();
                                // The device info task starts only when no transaction is running,
                                // so a sale in progress is not interrupted. The next check is
                                // scheduled either way.
                                if (autoEnrollApplicable)
                                {
                                    final DeviceInfoTask deviceInfoTask =
                                            new DeviceInfoTask(TerminalConnectIntentService.this,
                                                                new AddDeviceListener() {
                                                                   public final void onProgress(final ProcessStatus statusCode, final String statusMessage){}

                                                                    public final void onAddDeviceComplete(final CompletedStatus statusCode, final String statusMessage, final DeviceData deviceData)
                                                                   {
                                                                            // The PSP sync starts once adding the device
                                                                            // completes, whatever status is reported.
                                                                            new PspSyncTask(TerminalConnectIntentService.this, null).execute();
                                                                   }
                                                            },
                                        adyenLibraryInterface, adyenLibraryInterface.getDefaultDeviceInfo(), false, false, true);
                                    deviceInfoTask.execute(new TransactionData[] {});
                                }
                                //reschedule if needed
                                scheduleNextCheck(3);
                            }
                            catch(final NoDefaultDeviceException e)
                            {
                                //no default device is registered with the library
                                scheduleNextCheck(3);
                            }
                            catch (final IOException ignored)
                            {
                                // Example: a check with counter 4 fails to connect, so an alarm
                                // starts the service in 1 second with counter 5.
                                scheduleNextCheck(1, ++taskRetryCounter);
                                LogDiagnose.e(tag, "", ignored, true);
                            }
                            catch (final Exception e)
                            {
                                scheduleNextCheck(1, ++taskRetryCounter);
                                LogDiagnose.e(tag, "", e, true);
                            }
                        }
                        else
                        {
                            // Already connected: check again in 3 seconds with the counter reset
                            // to 0.
                            scheduleNextCheck(3);
                        }
                    }
                    catch (final Exception e)
                    {
                        // A failure outside connectDevice, such as getLib throwing, is also
                        // counted as a failed attempt.
                        scheduleNextCheck(1, ++taskRetryCounter);
                        LogDiagnose.e(tag, "", e, true);
                    }
                }
                else
                {
                    // No alarm is set here, so checks stop until something starts the service
                    // again.
                    LogDiagnose.w(tag,
                            String.format("eager connection retry max attemps (%s) reached", MAX_RETRY_CONNECT),
                            true);
                }
                return null;
            }


            private void broadcastRetryCounter(int retryCounter)
            {
                // Uses the local flag of this intent, so a cancelling start sends no CONNECTING
                // status.
                if(!cancelled)
                {
                    // Sent only through LocalBroadcastManager, so only receivers in this app
                    // registered for the "terminalConnectionStatus" action get it.
                    final Intent terminalConnectionStatusIntent = new Intent("terminalConnectionStatus");

                    //indicates that the lib state changed to 'Connecting ...'
                    terminalConnectionStatusIntent.putExtra("terminalConnectionStatus",
                            TerminalConnectionStatus.CONNECTING);

                    //current eager retry counter
                    terminalConnectionStatusIntent.putExtra("terminalConnectionEagerRetryCounter",
                            retryCounter);

                    LocalBroadcastManager.getInstance(TerminalConnectIntentService.this).sendBroadcast(terminalConnectionStatusIntent);
                }
            }
        });
    }

    /**
     * Cancel is requested by the cancel action (letter case ignored) or when eager connection is
     * off. If the library cannot be read, only the action counts.
     */
    private boolean isCancelRequested(final Intent intent)
    {
        final boolean cancelAction = ACTION_CANCEL.equalsIgnoreCase(intent.getStringExtra(ACTION));
        try
        {
            return cancelAction || !LibraryReal.getLib().isEagerConnectionEnabled();
        }
        catch (final Exception e)
        {
            LogDiagnose.e(tag, "", e, true);
            return cancelAction;
        }
    }

    /**
     * Used after a success, when already connected, or when no default device exists; the retry
     * counter is reset to 0.
     */
    private void scheduleNextCheck(final int seconds)
    {
        scheduleNextCheck(seconds, 0);
    }

    private void scheduleNextCheck(final int nextRetryInSeconds, int retryCount)
    {
        // Reads the shared field rather than the task's local flag, so a cancel that arrived after
        // this check began still stops the loop.
        if(!isCancelled)
        {
            final Intent intent = new Intent(this, getClass());
            intent.putExtra(RETRY_CONNECT_COUNTER, retryCount);
            // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent and replace its
            // extras, so each call replaces the single pending check with the new counter.
            final PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            final long currentTimeMilis = System.currentTimeMillis();
            // Example: 3 seconds gives now plus 3000 ms. The long multiplier keeps the product in
            // long arithmetic.
            final long nextUpdateIntent = currentTimeMilis + (nextRetryInSeconds * 1000L);

            final AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // RTC does not wake a sleeping device, so a check can run later than the scheduled
            // time.
            manager.set(AlarmManager.RTC, nextUpdateIntent, pendingIntent);
        }
    }
}
