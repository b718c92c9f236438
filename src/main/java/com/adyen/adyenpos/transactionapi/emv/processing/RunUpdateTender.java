package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.UpdateTenderRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.UpdateTenderResponse;
import com.adyen.library.util.LogTransaction;

/**
 * Class to execute UpdateTender xml message: sends the transaction's modify state (and the
 * attendant action result or adjusted amount that goes with it) to the device.
 */
public class RunUpdateTender {

    private static final String tag = "adyen-lib-" + RunUpdateTender.class.getSimpleName();

    /**
     * Main run method
     * @param transactionData TransactionData
     * @return UpdateTenderResponse, or null when the exchange or parsing failed
     */
    public static UpdateTenderResponse run(TransactionData transactionData, Context context) {
        LogTransaction.i(tag, "run UpdateTender (TransactionData) started", transactionData.getTenderReference());
        UpdateTenderResponse response = null;
        try {
            UpdateTenderRequest request = createUpdateTenderRequest(transactionData, context);
            String responseXml = (String) RunSoapRequest.exchangeWithDevice("updateTender", request.getXmlMessage(), context);
            response = UpdateTenderResponse.parseXml(responseXml);
        } catch (Exception e) {
            LogTransaction.e(tag, "ERROR: ", e, transactionData.getTenderReference());
        }
        LogTransaction.i(tag, "run UpdateTender (TransactionData) completed", transactionData.getTenderReference());
        return response;
    }

    /**
     * Creates an UpdateTender xml message
     * @param transactionData TransactionData
     * @return UpdateTenderRequest
     */
    private static UpdateTenderRequest createUpdateTenderRequest(TransactionData transactionData, Context context) {
        UpdateTenderRequest request = new UpdateTenderRequest();

        request.setMerchantAccount(new Preferences(context).getMerchantAccount());
        request.setTerminalId(new DevicePreferences(context).getTerminalId());
        request.setTenderReference(transactionData.getTenderReference());
        request.setModifyState(transactionData.getModifyState());
        request.setAttendantActionResultCode(transactionData.getAttendantActionResult());
        request.setAdjustAmount(transactionData.getAdjustedAmount());
        request.setProcess(transactionData.getProcess());

        return request;
    }
}
