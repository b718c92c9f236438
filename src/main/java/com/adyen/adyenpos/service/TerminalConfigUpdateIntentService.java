/*
 * Pushes generic configuration entries from the local store to the connected payment device one
 * install order at a time. The work runs in a background task started for each incoming intent. An
 * intent either asks to look for an available upgrade or asks to send the next entry of a given
 * version. Both paths keep the process going by having scheduleNextUpdate post an alarm that
 * redelivers an intent with the same three extras, so an upgrade advances as a chain of delayed
 * intents. Progress lives in DevicePreferences as the last sent and last received install order,
 * the bytes received and a failure count, and these decide what is sent next and when the chain
 * stops. Work is done only when the library is idle and the terminal id in the intent matches the
 * stored device data.
 */
package com.adyen.adyenpos.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.transactionapi.emv.processing.RunIdentifyPaymentDevice;
import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncDevice;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.SyncDeviceResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.DeviceData;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregister.SynchroniseResponse;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.services.posregistersync.ExistingGenericConfigItem;
import com.adyen.util.Text;

import java.io.IOException;
import java.util.List;

/**
 * Sends generic config updates to the payment device.
 * A counter keeps track of failures, e.g. when the ack is never sent back.
 */
public class TerminalConfigUpdateIntentService extends IntentService {
    /**
     * Log tag passed to every LogDiagnose call in this service.
     */
    private static final String tag = "adyen-lib-" + TerminalConfigUpdateIntentService.class.getSimpleName();
    /**
     * Once the stored failure count reaches this value, the next send intent resets the count to
     * zero and neither sends nor reschedules, which ends the chain.
     */
    private static final int MAX_FAILURES = 5;
    /**
     * Baseline version for the upgrade search: a stored config must be higher than this to count
     * as a candidate.
     */
    private static final String ADYEN_V1_0P0 = "adyen-v1_0p0";
    /**
     * Extra keys read in onHandleIntent and written by scheduleNextUpdate, so every redelivered
     * intent carries the same three values.
     */
    public static final String CHECK_CONFIG_UPDATE_AVAILABLE = "checkConfigUpdateAvailable";
    public static final String CURRENT_TERMINAL_ID = "currentTerminalId";
    public static final String VERSION = "version";

    /**
     * IntentService takes the name of its worker thread from this constructor argument.
     */
    public TerminalConfigUpdateIntentService() {
        super("AdyenService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The handling is passed to an AsyncTask through Util.executeTask, and doInBackground
        // reads its extras from the intent captured here.
        Util.executeTask(new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(final Void... params) {

                try {
                    final AdyenLibraryInterface adyenLibrary = LibraryReal.getLib();
                    // A missing boolean extra reads as false, so an intent without it takes the
                    // send path whenever a version is present.
                    final boolean checkConfigUpdateAvailable = intent.getBooleanExtra(CHECK_CONFIG_UPDATE_AVAILABLE, false);
                    final String currentTerminalId = intent.getStringExtra(CURRENT_TERMINAL_ID);
                    final String version = intent.getStringExtra(VERSION);

                    // The library counts as locked when it is missing or busy with a transaction,
                    // a device registration or discovery. While locked, no config is sent, and
                    // adyenLibrary is known to be non-null on the unlocked branch below.
                    final boolean lockLib = adyenLibrary == null ||
                            adyenLibrary.isTransactionRunning() ||
                            adyenLibrary.isDeviceRegistrationRunning() || adyenLibrary.isDiscovering();

                    // When the library is locked, the same request is retried after 15 seconds. If
                    // it is locked and there is no terminal id, nothing is done and nothing is
                    // rescheduled.
                    if (lockLib && currentTerminalId != null) {
                        // run the same operation later
                        scheduleNextUpdate(currentTerminalId, version, checkConfigUpdateAvailable, 15);
                    } else if (!lockLib) {
                        final DevicePreferences devicePrefs = new DevicePreferences(TerminalConfigUpdateIntentService.this);
                        try {
                            // get deviceData
                            final DeviceData deviceData = devicePrefs.getDeviceData();

                            // ConfigUpdate only on a non-locked lib and if the device data are the same.
                            if (currentTerminalId != null && currentTerminalId.equalsIgnoreCase(deviceData.getTerminalId())) {

                                // An install order of 0 is treated as "none recorded" throughout
                                // this method.
                                final int lastReceivedInstallOrder =
                                        devicePrefs.getUpgradeLastReceivedInstallOrder();
                                final int lastSentInstallOrder =
                                        devicePrefs.getUpgradeLastSentInstallOrder();

                                int failures = devicePrefs.getSilentProcessFailureCount();
                                // A run that begins with failures below the limit proceeds; the
                                // count only returns to zero through success, a clean-up, or
                                // reaching the limit.
                                if (failures < MAX_FAILURES) {
                                    if (checkConfigUpdateAvailable) {
                                        checkConfigUpdateAvailable(deviceData);
                                    } else if (version != null) {
                                        int installOrderToUse;
                                        // The next order follows the last one sent, falling back
                                        // to the last one acknowledged. For example, last sent 3
                                        // gives 4; last sent 0 with last received 2 gives 3; both
                                        // 0 gives 1 and logs that this looks like the first
                                        // update.
                                        if (lastSentInstallOrder != 0) {
                                            installOrderToUse = lastSentInstallOrder + 1;
                                        } else if (lastReceivedInstallOrder != 0) {
                                            installOrderToUse = lastReceivedInstallOrder + 1;
                                        } else {
                                            installOrderToUse = 1;
                                            LogDiagnose.i(tag,
                                                    String.format("It seems this is the fist Generic config update to send to device. Install order: %s, brand:%s, version:%s",
                                                            installOrderToUse,
                                                            deviceData.getTerminalBrand(),
                                                            version),
                                                    DiagnoseSyncRequest.EventType.SOFTWARE_UPGRADE_PARTIAL_PUSHED_TO_DEVICE,
                                                    true);
                                        }
                                        // The key is brand and model joined with no separator,
                                        // e.g. brand "A" and model "B" give "AB". It must match
                                        // the brandModel stored with the configs.
                                        String brandModel = String.format("%s%s",
                                                deviceData.getTerminalBrand(),
                                                deviceData.getTerminalBrandModel());
                                        // The install order is looked up as a string. A null
                                        // result means no entry exists at this order, and the code
                                        // treats that as the end of the sequence.
                                        final GenericConfigData gcd = SyncActionDAO.getInstance().retrieveGenericConfig(brandModel, version, Integer.toString(installOrderToUse));
                                        if (gcd != null) {
                                            try {
                                                // Any exception thrown while sending is handled by
                                                // the catch below, which counts it as a failure and
                                                // retries.
                                                final SyncDeviceResponse response = RunSyncDevice.run(adyenLibrary.getDefaultDeviceInfo(), TerminalConfigUpdateIntentService.this, gcd);
                                                // Only a Successful status counts as success. A null
                                                // response or any other status goes to the failure
                                                // branch.
                                                if (response != null && response.getStatus() == SynchroniseResponse.SynchroniseStatus.Successful) {
                                                    LogDiagnose.i(tag,
                                                            String.format("Generic config update succesfully sent to device install order: %s, brand:%s, version:%s",
                                                                    gcd.getInstallOrder(),
                                                                    gcd.getBrandModel(),
                                                                    gcd.getVersion()),
                                                            DiagnoseSyncRequest.EventType.SOFTWARE_UPGRADE_PARTIAL_PUSHED_TO_DEVICE,
                                                            true);
                                                    // The order just sent is recorded and the failure
                                                    // count cleared, so the counter tracks consecutive
                                                    // failures of the current step.
                                                    devicePrefs.setUpgradeLastSentInstallOrder(installOrderToUse);
                                                    devicePrefs.setSilentProcessFailureCount(0);

                                                    //reset the counters to be ready to restart the hole cycle for a new update
                                                    devicePrefs.setUpgradeLastReceivedInstallOrder(0);
                                                    // Clearing the received order and bytes here means
                                                    // the next run derives its order from the last sent
                                                    // order alone.
                                                    devicePrefs.setUpgradeBytesReceived(0);

                                                    // schedule the next call after 1 sec
                                                    scheduleNextUpdate(currentTerminalId, version, false, 1);
                                                } else {
                                                    // The error text is matched exactly, ignoring case.
                                                    // When it matches, the device is reconnected and
                                                    // then re-identified. An IOException from either
                                                    // call is only logged, and the failure is still
                                                    // counted below.
                                                    if (response != null && "No connection available".equalsIgnoreCase(response.getErrorMessage())) {
                                                        try {
                                                            adyenLibrary.connectDevice();
                                                            // reset install order just to be sure to
                                                            // get the correct ack from the device
                                                            devicePrefs.setUpgradeLastReceivedInstallOrder(0);
                                                            RunIdentifyPaymentDevice.run(adyenLibrary.getDefaultDeviceInfo(), TerminalConfigUpdateIntentService.this, true);
                                                        } catch (IOException ex) {
                                                            LogDiagnose.e(tag, "", ex, true);
                                                        }
                                                    } else if (response != null && "Validation of the TerminalConfigUpdate failed.".equalsIgnoreCase(response.getErrorMessage())) {
                                                        // something went wrong with device configuration
                                                        //reset the old install order
                                                        devicePrefs.setUpgradeLastReceivedInstallOrder(0);
                                                        // After re-identifying the device, the clean-up
                                                        // zeroes the failure count and the last sent order.
                                                        // The increment below then sets the count to 1, and
                                                        // the retry in 15 seconds starts again from order 1,
                                                        // since both stored orders are now 0.
                                                        RunIdentifyPaymentDevice.run(adyenLibrary.getDefaultDeviceInfo(), TerminalConfigUpdateIntentService.this, true);
                                                        //let's stop the upgrade
                                                        cleanSilentProcessVariables(devicePrefs);
                                                    }
                                                    // failure
                                                    // to send the config to device
                                                    devicePrefs.setSilentProcessFailureCount(devicePrefs.getSilentProcessFailureCount() + 1);
                                                    // The failure count is logged after the increment,
                                                    // so it shows the number including this attempt. The
                                                    // device's debug output is appended when a response
                                                    // exists.
                                                    LogDiagnose.i(tag,
                                                            String.format("Generic config update FAILED[%s] to sent to device install order: %s, brand:%s, version:%s \n %s",
                                                                    devicePrefs.getSilentProcessFailureCount(),
                                                                    gcd.getInstallOrder(),
                                                                    gcd.getBrandModel(),
                                                                    gcd.getVersion(),
                                                                    response != null ? response.debug() : ""),
                                                            DiagnoseSyncRequest.EventType.SOFTWARE_UPGRADE_PARTIAL_PUSHED_TO_DEVICE,
                                                            true);
                                                    // schedule the next call after 15 sec
                                                    scheduleNextUpdate(currentTerminalId, version, false, 15);
                                                }

                                            } catch (Exception e) {
                                                // failure
                                                // to send the config to device
                                                devicePrefs.setSilentProcessFailureCount(devicePrefs.getSilentProcessFailureCount() + 1);
                                                // An exception while sending is handled the same way
                                                // as a failed response: the count goes up, the
                                                // exception message is logged, and a retry is set
                                                // for 15 seconds.
                                                LogDiagnose.i(tag,
                                                        String.format("Generic config update FAILED[%s] to sent to device install order: %s, brand:%s, version:%s \n Exception:%s",
                                                                devicePrefs.getSilentProcessFailureCount(),
                                                                gcd.getInstallOrder(),
                                                                gcd.getBrandModel(),
                                                                gcd.getVersion(),
                                                                e.getMessage()),
                                                        DiagnoseSyncRequest.EventType.SOFTWARE_UPGRADE_PARTIAL_PUSHED_TO_DEVICE,
                                                        true);
                                                // schedule the next call after 15 sec
                                                scheduleNextUpdate(currentTerminalId, version, false, 15);
                                            }
                                        } else {
                                            // With no entry left at this order, the last sent
                                            // order and the failure count are cleared and no alarm
                                            // is set, so the chain stops here.
                                            cleanSilentProcessVariables(devicePrefs);
                                            LogDiagnose.i(tag,
                                                    String.format("No Generic config update found to send to device, install order:%s",
                                                            installOrderToUse),
                                                    DiagnoseSyncRequest.EventType.SOFTWARE_UPGRADE_PUSHED_TO_DEVICE,
                                                    true);
                                            // there are no more requests to send and it's not necessary to re-try
                                        }
                                    }
                                } else {
                                    // max amount of failures reached, skip this update
                                    devicePrefs.setSilentProcessFailureCount(0);
                                }
                            }
                        } catch (Exception e) {
                            // failure
                            devicePrefs.setSilentProcessFailureCount(devicePrefs.getSilentProcessFailureCount() + 1);
                            // An error while reading device data or preferences counts as a
                            // failure. Nothing is rescheduled, so the chain waits for another
                            // intent.
                            LogDiagnose.e(tag, "", e, true);
                        }
                    }
                } catch (Exception e) {
                    // Errors raised before the lock check, such as while reading the extras or the
                    // library state, are only logged and not counted.
                    LogDiagnose.e(tag, "", e, true);
                }
                // The task has no result; all outcomes are kept in preferences or alarms.
                return null;
            }
        });
    }

    /**
     * Clears only the failure count and the last sent order. The last received order and the bytes
     * received are left as they are.
     */
    private void cleanSilentProcessVariables(final DevicePreferences devicePrefs) {
        devicePrefs.setSilentProcessFailureCount(0);
        devicePrefs.setUpgradeLastSentInstallOrder(0);
    }

    /**
     * Redelivers this service's intent after the given number of seconds, carrying the terminal
     * id, the version and the check flag.
     */
    private void scheduleNextUpdate( final String currentTerminalId, final String version, final boolean checkConfigUpdateAvailable, final int seconds) {
        Intent nextIntent = new Intent(this, getClass());
        nextIntent.putExtra(CURRENT_TERMINAL_ID, currentTerminalId);
        nextIntent.putExtra(VERSION, version);
        nextIntent.putExtra(CHECK_CONFIG_UPDATE_AVAILABLE, checkConfigUpdateAvailable);
        // The request code is always 0 and extras do not take part in intent matching, so every
        // call returns the same PendingIntent with its extras replaced. Setting an alarm with it
        // replaces any earlier pending alarm, so at most one is pending.
        PendingIntent pi = PendingIntent.getService(this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final long currentTimeInMillis = System.currentTimeMillis();
        // The arithmetic is done in long, e.g. 15 seconds gives 15000 ms added to the current
        // time.
        long nextUpdate = currentTimeInMillis + seconds * 1000L; // seconds * 1000
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake a sleeping device, and set may deliver the
        // alarm later than the requested time.
        am.set(AlarmManager.RTC, nextUpdate, pi);
    }

    /**
     * Decides whether a send chain should start. It resumes a partial upgrade already on the
     * device, or searches the stored configs for the highest newer version of this brand and model
     * and schedules sending it from the first install order.
     */
    private void checkConfigUpdateAvailable(final DeviceData deviceData) {
        String brandModel = String.format("%s%s", deviceData.getTerminalBrand(), deviceData.getTerminalBrandModel());
        // The running API version of the device; every candidate must be higher than it.
        final ApplicationVersionPaymentDevice deviceVersion = new ApplicationVersionPaymentDevice(deviceData.getTerminalApiVersion());

        ApplicationVersionPaymentDevice deviceVersionStandingBy = null;
        // old api version - exclude silent upgrade service
        ApplicationVersionPaymentDevice dbVersion = new ApplicationVersionPaymentDevice(ADYEN_V1_0P0);
        // The baseline takes the device's integrator and psp, so it differs from the device
        // version only in its version fields.
        dbVersion.setIntegrator(deviceVersion.getIntegrator());
        dbVersion.setPsp(deviceVersion.getPsp());

        // An invalid device version, or a second version level below 30, ends the method with
        // nothing cleared or scheduled.
        if (deviceVersion.isVersionValid()) {
            if (deviceVersion.getVersionLevel2() < 30) {
                // device api version smaller than 30: nothing to do, skip the upgrade process
            } else {
                if (!Text.isEmptyOrNull(deviceData.getTerminalApiVersionUpgrade())) {
                    deviceVersionStandingBy = new ApplicationVersionPaymentDevice(deviceData.getTerminalApiVersionUpgrade());
                }
                // With no standby version, or one equal to the running version, no upgrade is in
                // progress on the device, so the send counters are cleared before the search.
                if (deviceVersionStandingBy == null || deviceVersion.equals(deviceVersionStandingBy)) {
                    cleanSilentProcessVariables(new DevicePreferences(this));
                } else {
                    final int installOrder = deviceData.getTerminalUpgradeLastReceivedInstallOrder();
                    final int bytesReceived = deviceData.getTerminalUpgradeBytesReceived();
                    // Counts the stored entries of the standby version for this brand and model to
                    // compare with the device's last received order.
                    int totCount = SyncActionDAO.getInstance().retrieveCountGenericConfigs(brandModel, deviceVersionStandingBy.getApiVersion());
                    // For example, with 12 entries, a received order of 12 or 0 means the complete
                    // upgrade is already on board, so the method clears counters and returns. A
                    // received order of 5 with bytes above 0 resumes sending the standby version
                    // after 1 second. A received order of 5 with 0 bytes falls through to the
                    // search.
                    if (totCount > 0 && (totCount == installOrder || installOrder == 0)) {
                        // device has a COMPLETE upgrade available on board
                        cleanSilentProcessVariables(new DevicePreferences(this));
                        return;
                    } else if (installOrder > 0 && bytesReceived > 0) {
                        // device is upgrading, a PARTIAL upgrade is available on board
                        scheduleNextUpdate(deviceData.getTerminalId(), deviceVersionStandingBy.getApiVersion(), false, 1);
                        return;
                    }
                }

                // Holds the entry count of the most recently accepted candidate. It stays 0 when
                // no candidate is found.
                int upgradeRows = 0;

                // get all existingGenericConfigItem
                List<ExistingGenericConfigItem> existingGenericConfigItems = SyncActionDAO.getInstance().retrieveExistingGenericConfigItems();
                // loop on each existing configuration
                if (existingGenericConfigItems != null && existingGenericConfigItems.size() > 0) {
                    // Each accepted candidate replaces dbVersion, so every later item must be
                    // higher than the last one accepted, and the loop ends on the highest matching
                    // version.
                    for (ExistingGenericConfigItem existingItem : existingGenericConfigItems) {
                        ApplicationVersionPaymentDevice dbItemVersion = new ApplicationVersionPaymentDevice(existingItem.getVersion());
                        // check if brand and model is the one we are looking for
                        if (brandModel.equalsIgnoreCase(existingItem.getBrandModel())) {
                            // A candidate must be higher than the running version and the current
                            // baseline, and not lower than the standby version when one exists.
                            boolean newerThanDevice = dbItemVersion.isHigher(deviceVersion);
                            boolean newerThanOther = dbItemVersion.isHigher(dbVersion);
                            boolean newerOrEqualsToStandingBy =
                                    deviceVersionStandingBy == null || (
                                            dbItemVersion.isHigher(deviceVersionStandingBy)
                                                    ||
                                                    dbItemVersion.equals(deviceVersionStandingBy)
                                    );
                            boolean diffFromDeviceVersion = !(deviceVersionStandingBy == null && deviceVersion.equals(deviceVersionStandingBy));
                            if (newerThanDevice && newerThanOther && newerOrEqualsToStandingBy && diffFromDeviceVersion) {
                                // we found a new upgrade candidate
                                dbVersion = dbItemVersion;
                                // check row counter
                                upgradeRows = SyncActionDAO.getInstance().retrieveCountGenericConfigs(existingItem.getBrandModel(), existingItem.getVersion());
                            }
                        }
                    }
                }
                // A send chain starts only when the chosen version has stored entries. If the
                // final candidate has none, nothing is scheduled.
                if (upgradeRows > 0) {
                    // The version is logged as its second and third levels, e.g. levels 31 and 2
                    // print as v31p2.
                    LogDiagnose.i(tag, String.format("upgrade v%dp%d available with %d entries for device %s",
                            dbVersion.getVersionLevel2(),
                            dbVersion.getVersionLevel3(),
                            upgradeRows,
                            deviceData.getTerminalSerialNumber()), true);
                    // prepare preferences
                    final DevicePreferences devicePrefs = new DevicePreferences(TerminalConfigUpdateIntentService.this);
                    // With the received order and bytes at zero, the send path takes the next
                    // order from the last sent order, or 1 when that is also 0, and the intent
                    // scheduled below carries the chosen version.
                    devicePrefs.setUpgradeLastReceivedInstallOrder(0);
                    devicePrefs.setUpgradeBytesReceived(0);
                    // call the service again to trigger upgrade process
                    scheduleNextUpdate(deviceData.getTerminalId(), dbVersion.getApiVersion(), false, 1);

                }
            }
        }
    }

}
