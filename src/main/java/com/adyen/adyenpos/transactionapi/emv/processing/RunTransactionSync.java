/*
 * Sends a list of locally stored transactions to the PSP transaction sync endpoint. When the PSP
 * reports ACCEPTED, each sent transaction is deleted from local storage by its batch, terminal and
 * transaction id. run keeps the request in a static field that processResults reads, so the
 * deletion covers the request of the latest call.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TransactionSyncRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TransactionSyncResponse;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.TransactionItem;

public class RunTransactionSync {
    private static final String tag = "adyen-lib-" + RunTransactionSync.class.getSimpleName();

    /**
     * Set by run before the exchange and read by processResults; it is shared by all callers of
     * this class.
     */
    private static TransactionSyncRequest request;

    /**
     * Sync a TransactionSyncRequest with the PSP
     *
     * @param tsr the transaction sync request
     * @param c
     * @return the transaction sync response, null if exception occurs
     */
    public static TransactionSyncResponse run(
            TransactionSyncRequest tsr, Context c) {

        TransactionSyncResponse transactionSyncResponse = null;
        request = tsr;

        try {
            String responseString = (String) RunSoapRequest.exchangeWithPspSync("transactionSync",
                    tsr.getXmlMessage(),
                    c);

            transactionSyncResponse = TransactionSyncResponse.parseXml(responseString);
            if (transactionSyncResponse != null) {
                processResults(transactionSyncResponse);
            }

        } catch (Exception e) {
            LogDiagnose.e(tag, "ERROR: ", e, false);
        }

        return transactionSyncResponse;
    }

    private static void processResults(TransactionSyncResponse response) {
        // Any other status leaves the transactions stored, so a later SUBMIT action handled by
        // RunSyncAction can collect and send them again.
        if (com.adyen.services.posregistersync.TransactionSyncResponse.TransactionSyncStatus.ACCEPTED
                .equals(response.getStatus())) {
            for (TransactionItem tx : request.getTransactionList()) {
                SyncActionDAO.getInstance().deleteTransaction(tx.getBatchId(),
                        tx.getTerminalId(), tx.getTransactionId());
            }
        }
    }
}
