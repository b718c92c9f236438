/*
 * Sends a createTender message to the payment device for one transaction. The public run method
 * first builds the request from TransactionData together with the stored merchant account and
 * terminal id, then delegates the exchange to the private run method. It returns the parsed
 * CreateTenderResponse, or null if the exchange or parsing fails. The start and completion of each
 * call are logged against the transaction's tender reference.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.CreateTenderRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.CreateTenderResponse;
import com.adyen.library.util.LogTransaction;

/**
 * Class to execute CreateTender xml message
 */
public class RunCreateTender {

    private static final String tag = "adyen-lib-" + RunCreateTender.class.getSimpleName();

    /**
     * Main run method
     * @param transactionData TransactionData
     * @return CreateTenderResponse
     */
    public static CreateTenderResponse run(TransactionData transactionData, Context context) {
        LogTransaction.i(tag, "run CreateTender (TransactionData) started", transactionData.getTenderReference());
        CreateTenderRequest request = createCreateTenderRequest(transactionData, context);
        // This calls the private overload, which catches any exception, so the completion log line
        // below is still written when the response is null.
        CreateTenderResponse response = run(request, transactionData, context);
        LogTransaction.i(tag, "run CreateTender (TransactionData) completed", transactionData.getTenderReference());
        return response;
    }

    /**
     * Private run method to exchange with device
     * @param request CreateTenderRequest
     * @param transactionData TransactionData
     * @return CreateTenderResponse
     */
    private static CreateTenderResponse run(CreateTenderRequest request, TransactionData transactionData, Context context) {
        // This stays null if the exchange or parsing throws, so callers must handle a null result.
        CreateTenderResponse response = null;

        try{
            String responseXml = (String) RunSoapRequest.exchangeWithDevice("createTender", request.getXmlMessage(), context);
            response = CreateTenderResponse.parseXml(responseXml);
        }catch (Exception e){
            // The error is logged under the tender reference so that it can be matched to the
            // transaction.
            LogTransaction.e(tag, "ERROR: ", e, transactionData.getTenderReference());
        }

        return response;
    }

    /**
     * Creates an CreateTender xml message
     * @param transactionData TransactionData
     * @return CreateTenderRequest
     */
    private static CreateTenderRequest createCreateTenderRequest(TransactionData transactionData, Context context){
        Preferences preferences = new Preferences(context);
        CreateTenderRequest request = new CreateTenderRequest();

        // The merchant account comes from the app preferences, while the terminal id below comes
        // from the device preferences.
        request.setMerchantAccount(preferences.getMerchantAccount());
        request.setTerminalId(new DevicePreferences(context).getTerminalId());
        request.setReference(transactionData.getMerchantReference());
        request.setShopperReference(transactionData.getShopperReference());
        request.setShopperEmail(transactionData.getShopperEmail());
        request.setTransactionType(transactionData.getTransactionType());
        // The amount and gratuity are copied unchanged, with no checks or conversion here.
        request.setAmount(transactionData.getAmount());
        request.setGratuityAmount(transactionData.getGratuityAmount());
        request.setOptions(transactionData.getTenderOptions());
        request.setRecurring(transactionData.getRecurring());
        request.setAdditionalData(transactionData.getAdditionalData());

        return request;
    }
}
