/*
 * Sends a batchSync SOAP message built from a BatchSyncRequest and parses the reply. When the
 * reply status is ACCEPTED, each batch listed in that request is deleted from local sync storage.
 * run stores the request in a static field before processResults reads it, so processResults
 * depends on run having set that field first. Any failure is logged and the method returns null
 * instead of an error response.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.BatchSyncRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.BatchSyncResponse;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.BatchSync;

/**
 * Class to execute BatchSync xml message
 */
public class RunBatchSync {

    private static final String tag = "adyen-lib-" + RunBatchSync.class.getSimpleName();
    private static BatchSyncRequest request;

    public static BatchSyncResponse run(BatchSyncRequest batchSyncRequest, Context context) {
        BatchSyncResponse response = null;
        // processResults reads the batch list from this static field rather than from a parameter,
        // so it must be assigned before the exchange.
        request = batchSyncRequest;

        try {
            String responseXml = (String) RunSoapRequest.exchangeWithPspSync("batchSync", request.getXmlMessage(), context);
            response = BatchSyncResponse.parseXml(responseXml);
            // A null parse result skips processResults, so no batches are deleted and null is
            // returned.
            if (response != null) {
                processResults(response);
            }
        } catch (Exception e) {
            LogDiagnose.e(tag, "ERROR: ", e, false);
            // Don't return an error response
        }

        return response;
    }

    private static void processResults(BatchSyncResponse response) {
        if (com.adyen.services.posregistersync.BatchSyncResponse.BatchSyncStatus.ACCEPTED.equals(response.getStatus())) {
            // Only an ACCEPTED status deletes batches; any other status keeps them stored.
            for (BatchSync batch : request.getBatchSyncList()) SyncActionDAO.getInstance().deleteBatch(batch.getBatchId(), batch.getTerminalId());
        }
    }
}
