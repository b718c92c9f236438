/*
 * Pushes pending terminal data to the payment device through a "synchronise" exchange and applies
 * the device's reply. The request carries either the generic config chunk passed by the caller or,
 * when none with data is given, the terminal update stored locally for this terminal. On a
 * successful reply, batches returned by the device are stored and the stored terminal update is
 * deleted, both only when the caller passed no config data. Any exception is turned into a
 * response with status Error and an extracted message.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.SyncDeviceRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.SyncDeviceResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem;
import com.adyen.library.DeviceInfo;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregister.BatchSync;
import com.adyen.services.posregister.SynchroniseResponse;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.util.Text;

public class RunSyncDevice {
    private final static String tag = "adyen-lib-" + RunSyncDevice.class.getSimpleName();

    public static SyncDeviceResponse run(DeviceInfo deviceInfo, Context context) {
        // Delegates with no config data, which enables batch storage and deletion of the stored
        // terminal update on success.
        return run(deviceInfo, context, null);
    }

    public static SyncDeviceResponse run(DeviceInfo deviceInfo, Context context,
                                         GenericConfigData syncData) {
        SyncDeviceRequest syncDeviceRequest = createSyncDeviceRequest(deviceInfo, context, syncData);
        SyncDeviceResponse sdResponse = null;
        try {
            String responseString = (String) RunSoapRequest.exchangeWithDevice("synchronise",
                    syncDeviceRequest.getXmlMessage(),
                    deviceInfo, context,
                    false);

            sdResponse = SyncDeviceResponse.parseXml(responseString);

            // The flag depends on the argument, not on what was sent. A syncData with empty sync
            // bytes still disables batch processing, even though the stored terminal update was
            // sent in its place.
            processResults(context, sdResponse, syncData == null);
        } catch (Exception e) {
            LogDiagnose.e(tag, "ERROR: ", e, true);
            // A failure can happen before or after parsing. The parsed response is reused if
            // present, so its other fields survive; otherwise a fresh one is created, and either
            // way status Error is set. Null is returned only when parsing yields null without
            // throwing.
            if (sdResponse == null) {
                sdResponse = new SyncDeviceResponse();
            }
            sdResponse.setStatus(SynchroniseResponse.SynchroniseStatus.Error);
            sdResponse.setErrorMessage(Util.extractExceptionMessage(e.getMessage()));
        }
        return sdResponse;
    }

    private static void processResults(Context context, SyncDeviceResponse response,
                                       boolean allowBatchProcessing) {
        // Only delete the TerminalUpdateItem if the SyncDevice was successful.
        if (response != null
                && SynchroniseResponse.SynchroniseStatus.Successful == response.getStatus()) {
            LogDiagnose.d(tag, "Device synced",
                    DiagnoseSyncRequest.EventType.TERMINAL_UPDATE_PUSHED_TO_DEVICE, true);
            // The terminal id is read again here rather than taken from the request; if it is
            // empty, no batches are stored.
            String terminalId = new DevicePreferences(context).getTerminalId();
            if (!Text.isEmptyOrNull(terminalId)) {
                if (allowBatchProcessing && response.getBatchSyncList() != null) {
                    for (BatchSync batch : response.getBatchSyncList()) {
                        try {
                            // Batch bytes are decoded with the platform default charset. A batch
                            // that fails to store is logged, and the remaining batches are still
                            // stored.
                            SyncActionDAO.getInstance().storeBatch(terminalId, batch.getBatchId(),
                                    new String(batch.getSyncToProcessorData()));
                        } catch (Exception e) {
                            new StringBuilder().append("could not store batch[")
                                    .append(terminalId)
                                    .append("/")
                                    .append(batch.getBatchId())
                                    .append("]");
                            LogDiagnose.e(tag, "ERROR: ", e, true);
                        }
                    }
                }
            }
            // Runs after a successful sync only when no generic config data was sent.
            if (allowBatchProcessing) {
                SyncActionDAO.getInstance().deleteTerminalUpdateItem(terminalId);
            }
        }
    }

    private static SyncDeviceRequest createSyncDeviceRequest(DeviceInfo deviceInfo, Context context,
                                                             GenericConfigData syncData) {
        Preferences pref = new Preferences(context);
        String terminalId = new DevicePreferences(context).getTerminalId();
        SyncDeviceRequest syncDeviceRequest = new SyncDeviceRequest();

        // Use merchant account if registered.
        if (deviceInfo != null && deviceInfo.isRegistered()) {
            syncDeviceRequest.setMerchantAccount(pref.getMerchantAccount());
        } else { // If not registered, use the empty string.
            syncDeviceRequest.setMerchantAccount("");
        }

        syncDeviceRequest.setTerminalId(terminalId);
        // Config data is used only when it has at least one byte to send, and its install order,
        // total length and version travel with it.
        if (syncData != null && syncData.getSyncToTerminal() != null
                && syncData.getSyncToTerminal().length > 0) {
            String.format("Sending genericconfigdata version:%s installOrder:%s",
                    syncData.getVersion(), syncData.getInstallOrder());
            syncDeviceRequest.setTerminalConfigUpdate(syncData.getSyncToTerminal());
            syncDeviceRequest.setTerminalConfigUpdateInstallOrder(syncData.getInstallOrder());
            syncDeviceRequest.setTerminalConfigUpdateTotalLength(syncData.getUpdateTotalLength());
            syncDeviceRequest.setTerminalConfigUpdateVersion(syncData.getVersion());
        } else {
            TerminalUpdateItem item = SyncActionDAO.getInstance().retrieveTerminalUpdateItem(
                    terminalId);
            // No terminal update is sent when no item is stored for the terminal or the stored
            // item has no data.
            if (item != null && item.getSyncToTerminalData() != null
                    && item.getSyncToTerminalData().length != 0) {
                syncDeviceRequest.setSyncToTerminal(item.getSyncToTerminalData());
            }
        }
        return syncDeviceRequest;
    }
}
