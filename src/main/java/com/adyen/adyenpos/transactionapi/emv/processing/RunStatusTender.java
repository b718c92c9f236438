/*
 * Queries the payment device for the current state of a tender and keeps retrying while no usable
 * answer arrives. The public run builds one status request from the merchant account, terminal id
 * and tender reference. It then loops over the private run, which exchanges the request with the
 * device, parses the reply and hands it to processResults. Before a repeat attempt the loop
 * reconnects the device, or pauses when the library uses eager connection. processResults copies
 * any transaction or batch data found in the reply's additional data into local sync storage, from
 * where RunSyncAction can later submit it to the PSP.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.StatusTenderRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.StatusTenderResponse;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogTransaction;
import com.adyen.services.posregister.TenderStates;

import java.io.IOException;
import java.util.Map;

public class RunStatusTender {
    private static final String tag = "adyen-lib-" + RunStatusTender.class.getSimpleName();

    /**
     * Returns the last response obtained. This is null if every attempt threw inside the exchange,
     * or a response in state ERROR if the retries ran out.
     */
    public static StatusTenderResponse run(TransactionData td, Context c) {
        LogTransaction.i(tag, "run StatusTender (TransactionData) started", td.getTenderReference());
        // The request is built once, and the same instance is resent on each attempt.
        StatusTenderRequest statusTenderRequest = createStatusTenderRequest(td, c);
        StatusTenderResponse statusTenderResponse = null;

        int trycount = 0;
        // The counter runs from 0 to 3, so at most four exchanges happen; for example, four ERROR
        // replies in a row end the loop after the fourth, and that ERROR response is returned. Any
        // non-null reply whose state is not ERROR stops the loop at once.
        while (trycount <= 3
                && (statusTenderResponse == null || statusTenderResponse
                .getState() == TenderStates.ERROR)) {

            try {
                AdyenLibraryInterface lib = LibraryReal.getLib();

                // reconnect (or wait for the eager connection) when not connected
                // or when the previous attempt failed on the connection
                if (!lib.isConnected()
                        || (statusTenderResponse != null && ("Got timeout"
                        .equalsIgnoreCase(statusTenderResponse
                                .getRefusalReason()) || "No connection available"
                        .equalsIgnoreCase(statusTenderResponse
                                .getRefusalReason())))) {
                    // With eager connection enabled, connectDevice is not called here; the next
                    // exchange is only delayed by three seconds.
                    if (!lib.isEagerConnectionEnabled()) {
                        lib.connectDevice();
                    } else {
                        try {
                            Thread.sleep(3000); // sleep for 3 seconds
                        } catch (InterruptedException e) {
                            // An interrupted pause is only logged, and the attempt still goes
                            // ahead.
                            LogTransaction.e(tag, "", e, td.getTenderReference());
                        }
                    }
                }

            } catch (IOException e) {
                // Connection failures are only logged and the exchange below is still tried, so a
                // failed reconnect still uses up one of the four attempts.
                LogTransaction.e(tag, "", e, td.getTenderReference());
            } catch (NoDefaultDeviceException e) {
                LogTransaction.e(tag, "", e, td.getTenderReference());
            } catch (NotYetRegisteredException e) {
                LogTransaction.e(tag, "", e, td.getTenderReference());
            }

            // A reply refused with "Got timeout" or "No connection available" triggers the
            // reconnect step on the next pass; other ERROR replies are resent without it.
            statusTenderResponse = run(statusTenderRequest, td, c);
            trycount++;
        }

        LogTransaction.i(tag, "run StatusTender (TransactionData) completed",
                td.getTenderReference());
        return statusTenderResponse;
    }

    /**
     * Performs one exchange. Any exception from sending, parsing or storing is logged and
     * swallowed; if it is thrown after parsing, the parsed response is still returned, otherwise
     * null.
     */
    private static StatusTenderResponse run(StatusTenderRequest statusTenderRequest,
                                            TransactionData td,
                                            Context c) {
        StatusTenderResponse statusTenderResponse = null;
        // try sending request to the soap server
        try {
            String response = (String) RunSoapRequest.exchangeWithDevice("statusTender",
                    statusTenderRequest.getXmlMessage(), c);

            // parse the string response from the soap server
            statusTenderResponse = StatusTenderResponse.parseXml(response);
            // Storage runs on every parsed reply, including ERROR replies, as long as they carry
            // additional data.
            processResults(statusTenderResponse, td, c);

        } catch (Exception e) {
            LogTransaction.e(tag, "ERROR: ", e, td.getTenderReference());
        }
        return statusTenderResponse;
    }

    private static StatusTenderRequest createStatusTenderRequest(TransactionData td, Context c) {
        Preferences pref = new Preferences(c);
        StatusTenderRequest statusTenderRequest = new StatusTenderRequest();
        statusTenderRequest.setMerchantAccount(pref.getMerchantAccount());
        statusTenderRequest.setTerminalId(new DevicePreferences(c).getTerminalId());
        statusTenderRequest.setTenderReference(td.getTenderReference());
        return statusTenderRequest;
    }

    /**
     * Makes two independent checks. A reply with batchId, transactionId and transactionData stores
     * one transaction, and a reply with batchId and syncToProcessorData stores the batch, so a
     * reply with all five keys does both. Each store failure is logged separately and does not
     * stop the other store.
     */
    private static void processResults(StatusTenderResponse response,
                                       TransactionData td,
                                       Context c) {
        if (response != null && response.getAdditionalData() != null) {
            // The terminal id used for storage is read from device preferences, not taken from the
            // request.
            DevicePreferences pref = new DevicePreferences(c);
            Map<String, String> ad = response.getAdditionalData();
            if (ad.containsKey("batchId") && ad.containsKey("transactionId")
                    && ad.containsKey("transactionData")) {
                try {
                    SyncActionDAO.getInstance().storeTransaction(
                            pref.getTerminalId(),
                            ad.get("transactionId"),
                            ad.get("batchId"),
                            ad.get("transactionData"));

                } catch (Exception e2) {
                    LogTransaction.e(tag, String.format("could not store transaction[%s/%s/%s]",
                            pref.getTerminalId(),
                            ad.get("batchId"),
                            ad.get("transactionId")), e2, td.getTenderReference());

                }
            }
            if (ad.containsKey("batchId") && ad.containsKey("syncToProcessorData")) {
                try {
                    SyncActionDAO.getInstance().storeBatch(pref.getTerminalId(),
                            ad.get("batchId"), ad.get("syncToProcessorData"));

                } catch (Exception e3) {
                    LogTransaction.e(tag, String.format("could not store batch[%s/%s]",
                            pref.getTerminalId(),
                            ad.get("batchId")), e3, td.getTenderReference());

                }
            }
        }
    }
}
