/*
 * Runs one synchronisation round with the PSP. It builds a syncAction request carrying the locally
 * stored sync items, aimed at either one terminal id or one merchant account, and sends it to the
 * PSP sync endpoint. If the reply parses and has no error message, processResults applies it in a
 * fixed order: batch actions first, then terminal updates, then generic configuration. Batch
 * actions either delete local batches and transactions or collect them for resubmission through
 * RunBatchSync and RunTransactionSync, which are called synchronously. Terminal updates are stored
 * for a later device sync, while generic configuration is stored on a background task that may
 * finish after run returns.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.os.AsyncTask;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.BatchSyncRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncActionRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncActionResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TransactionSyncRequest;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregistersync.BatchSync;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.services.posregistersync.ExistingGenericConfigItem;
import com.adyen.services.posregistersync.GenericConfigData;
import com.adyen.services.posregistersync.SyncActionItem;
import com.adyen.services.posregistersync.SyncItem;
import com.adyen.services.posregistersync.TerminalUpdateItem;
import com.adyen.services.posregistersync.TransactionItem;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

public class RunSyncAction {
    private static final String tag = "adyen-lib-" + RunSyncAction.class.getSimpleName();

    /**
     * Perform sync actions (submit or delete batches) for a terminal id.
     *
     * @param context
     * @param terminalId the terminal id of the device for which the action must be performed
     * @return SyncActionResponse
     */
    public static SyncActionResponse run(Context context, String terminalId) {
        // Only the terminal id is set and the merchant account is left null; the other overload
        // does the reverse.
        SyncActionRequest sar = createSyncActionRequest(context, terminalId, null);
        return run(sar, context);
    }

    /**
     * Perform sync actions (submit or delete batches) for a merchant account.
     *
     * @param merchantAccount the merchantAccount of the account to retrieve actions for
     * @param context
     * @return SyncActionResponse
     */
    public static SyncActionResponse run(String merchantAccount, Context context) {
        SyncActionRequest syncActionRequest = createSyncActionRequest(context, null,
                merchantAccount);
        return run(syncActionRequest, context);
    }

    /**
     * Returns the parsed response even when it carries an error message, in which case nothing is
     * applied locally. Any exception from sending, parsing or processing is logged here, and
     * whatever was parsed, possibly null, is still returned.
     */
    private static SyncActionResponse run(SyncActionRequest syncActionRequest, Context context) {
        SyncActionResponse saResponse = null;
        try {
            String responseString = (String) RunSoapRequest
                    .exchangeWithPspSync("syncAction",
                            syncActionRequest.getXmlMessage(), context);

            saResponse = SyncActionResponse.parseXml(responseString);

            // only process the response if saResponse isn't null and there's no error
            if (saResponse != null
                    && Text.isEmptyOrNull(saResponse.getErrorMessage())) {
                processResults(saResponse, context);
            }

        } catch (Exception e) {
            LogDiagnose.e(tag, "", e, false);
        }
        return saResponse;
    }

    private static SyncActionRequest createSyncActionRequest(Context context, String terminalId,
                                                             String merchantAccount) {
        SyncActionRequest sar = new SyncActionRequest();
        // The register id is the device's configured name, the same value later used in the batch
        // and transaction sync requests.
        sar.setPosRegisterId(new DevicePreferences(context).getConfiguredName());
        sar.setTerminalId(terminalId);
        sar.setMerchantAccount(merchantAccount);
        sar.setIncludeGenericConfig("ALL");
        // retrieveSyncItems takes no terminal id or merchant account, so the content does not
        // depend on which public overload was called.
        List<SyncItem> syncItemList = SyncActionDAO.getInstance().retrieveSyncItems();
        sar.setContent(syncItemList);
        ApplicationVersionPaymentDevice appVersion = new ApplicationVersionPaymentDevice(
                new DevicePreferences(context).getApiVersion());
        // Existing config items are reported only when the second version level of the stored API
        // version is at least 30; for example, level 29 sends none, while 30 or 31 sends them.
        if (appVersion.getVersionLevel2() >= 30) {
            List<ExistingGenericConfigItem> items = retrieveExistingConfigItems();
            sar.setExistingConfigItems(items);
        }
        return sar;
    }

    /**
     * Combines the DAO's existing generic config items with one extra entry per minimal terminal
     * version per brand model, each carrying that brand model and its API version. The list is
     * created lazily only when a version entry must be added to a null result, so null is returned
     * when the DAO gives null and there are no versions.
     */
    private static List<ExistingGenericConfigItem> retrieveExistingConfigItems() {
        List<ExistingGenericConfigItem> result = SyncActionDAO.getInstance()
                .retrieveExistingGenericConfigItems();
        List<ApplicationVersionPaymentDevice> versionPerBrandModelList = SyncActionDAO
                .getInstance().retrieveMinimalTerminalVersionsPerBrandModelPspIntegrator();
        if (versionPerBrandModelList != null && versionPerBrandModelList.size() > 0) {
            for (ApplicationVersionPaymentDevice versionPerBrandModel : versionPerBrandModelList) {
                ExistingGenericConfigItem item = new ExistingGenericConfigItem();
                item.setBrandModel(versionPerBrandModel.getBrandModel());
                item.setVersion(versionPerBrandModel.getApiVersion());
                if (result == null) {
                    result = new ArrayList<ExistingGenericConfigItem>();
                }
                result.add(item);
                String.format("added entry for brandModel=%s and version=%s",
                        versionPerBrandModel.getBrandModel(), versionPerBrandModel.getApiVersion());
            }
        }
        return result;
    }

    private static void processResults(final SyncActionResponse response, Context context) {
        processBatches(response, context);
        processTerminalUpdates(response);
        processConfigurationUpdates(response);
    }

    private static void processBatches(SyncActionResponse response, Context context) {

        // Batches and transactions are gathered across all actions, so that after the loop at most
        // one batch sync request and one transaction sync request are sent, batches first.
        List<BatchSync> syncBatchList = new ArrayList<BatchSync>();
        List<TransactionItem> syncTransactionList = new ArrayList<TransactionItem>();
        if (response != null && response.getBatchActionList() != null
                && response.getBatchActionList().size() > 0) {

            for (SyncActionItem batchAction : response.getBatchActionList()) {
                BatchSync batch;
                List<TransactionItem> transactions;
                // Actions other than DELETE and SUBMIT match no case and are skipped.
                switch (batchAction.getAction()) {
                    case DELETE:
                        new StringBuilder().append("DELETE batch ")
                                .append(batchAction.getTerminalId())
                                .append("/")
                                .append(batchAction.getBatchId());

                        // DELETE removes the stored batch first and then the stored transactions
                        // of that terminal and batch.
                        deleteBatches(batchAction.getTerminalId(), batchAction.getBatchId());
                        deleteTransactions(batchAction.getTerminalId(), batchAction.getBatchId());
                        break;
                    case SUBMIT:
                        new StringBuilder().append("SUBMIT batch ")
                                .append(batchAction.getTerminalId())
                                .append("/")
                                .append(batchAction.getBatchId());

                        // A SUBMIT whose batch is not stored locally adds no batch, but its stored
                        // transactions are still collected.
                        batch = SyncActionDAO.getInstance().retrieveBatch(
                                batchAction.getTerminalId(), batchAction.getBatchId());
                        if (batch != null) {
                            syncBatchList.add(batch);
                            new StringBuilder().append("batch[")
                                    .append(batchAction.getTerminalId())
                                    .append("/")
                                    .append(batchAction.getBatchId())
                                    .append("] added tot he list");
                        }

                        transactions = SyncActionDAO.getInstance().retrieveTransactions(
                                batchAction.getTerminalId(), batchAction.getBatchId());
                        // Null entries inside the returned list are skipped.
                        for (TransactionItem transaction : transactions) {
                            if (transaction != null) {
                                syncTransactionList.add(transaction);
                                new StringBuilder().append("transaction[")
                                        .append(batchAction.getTerminalId())
                                        .append("/")
                                        .append(batchAction.getBatchId())
                                        .append("/")
                                        .append(transaction.getTransactionId())
                                        .append("] added tot he list");
                            }
                        }
                        break;
                }
            }
        }

        // Empty lists send nothing, so a reply containing only DELETE actions makes no further PSP
        // calls.
        if (syncBatchList.size() > 0) {
            submitBatches(syncBatchList, context);
        }

        if (syncTransactionList.size() > 0) {
            submitTransactions(syncTransactionList, context);
        }
    }

    /**
     * Each received update is logged and stored per terminal, and RunSyncDevice later reads the
     * stored update item for its terminal when building a device sync.
     */
    private static void processTerminalUpdates(SyncActionResponse response) {
        if (response != null && response.getUpdateList() != null
                && response.getUpdateList().size() > 0) {
            for (TerminalUpdateItem update : response.getUpdateList()) {
                LogDiagnose.i(tag,
                        String.format("terminal update received for terminal %s",
                                update.getTerminalId()),
                        DiagnoseSyncRequest.EventType.TERMINAL_UPDATE_RECEIVED_FROM_PSP, false);

                SyncActionDAO.getInstance().storeTerminalUpdateItem(update);
            }
        }
    }

    private static void processConfigurationUpdates(final SyncActionResponse response) {
        if (response != null && response.getGenericConfigList() != null
                && response.getGenericConfigList().size() > 0) {
            LogDiagnose.d(tag,
                    String.format("Received Generic Config List: %s items",
                            response.getGenericConfigList().size()),
                    DiagnoseSyncRequest.EventType.SOFTWARE_UPGRADE_RECEIVED_FROM_PSP, false);
            // Storing runs off the calling thread, and the response is captured as final so the
            // task can read its config list. Because run does not wait for the task, configs may
            // not yet be stored when the caller continues.
            Util.executeTask(new AsyncTask() {
                @Override
                protected final Object doInBackground(Object[] params) {
                    for (GenericConfigData entry : response.getGenericConfigList()) {
                        SyncActionDAO.getInstance().storeGenericConfig(entry);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Builds one batch sync request for all collected batches; the response from RunBatchSync is
     * not inspected here.
     */
    private static void submitBatches(List<BatchSync> syncBatchList, Context context) {
        BatchSyncRequest batchSyncRequest = new BatchSyncRequest();
        batchSyncRequest.setPosRegisterId(new DevicePreferences(context).getConfiguredName());
        batchSyncRequest.setBatchSyncList(syncBatchList);
        RunBatchSync.run(batchSyncRequest, context);
    }

    private static void submitTransactions(List<TransactionItem> syncTransactionList,
                                           Context context) {
        TransactionSyncRequest transactionSyncRequest = new TransactionSyncRequest();
        transactionSyncRequest.setPosRegisterId(new DevicePreferences(context).getConfiguredName());
        transactionSyncRequest.setTransactionList(syncTransactionList);
        // RunTransactionSync deletes the sent transactions from local storage only if the PSP
        // accepts them.
        RunTransactionSync.run(transactionSyncRequest, context);
    }

    private static void deleteBatches(String terminalId, String batchId) {
        new StringBuilder().append("delete batches [")
                .append(terminalId)
                .append("/")
                .append(batchId)
                .append("] started");

        // The DAO takes the batch id before the terminal id, which is the reverse of this method's
        // parameter order.
        SyncActionDAO.getInstance().deleteBatch(batchId, terminalId);
    }

    private static void deleteTransactions(String terminalId, String batchId) {
        new StringBuilder().append("delete transactions [")
                .append(terminalId)
                .append("/")
                .append(batchId)
                .append("] started");

        // Called with only the batch id and terminal id, with no transaction id, unlike the
        // per-transaction delete in RunTransactionSync.
        SyncActionDAO.getInstance().deleteTransaction(batchId, terminalId);

    }
}
