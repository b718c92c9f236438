/*
 * Builds a Moto payment authorisation request from the transaction data and stored preferences,
 * sends it to the payment service's "authorise" operation through RunSoapRequest, and parses the
 * XML reply. The public run assembles the request first. The card fields are packed into a
 * timestamped JSON object and encrypted with the client-side encryption key from preferences. The
 * private run then does the network exchange. Failures in either stage are logged rather than
 * thrown.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.payment.MotoPaymentRequest;
import com.adyen.adyenpos.payment.MotoPaymentResponse;
import com.adyen.adyenpos.transactionapi.MotoTransactionData;
import com.adyen.library.clientencryption.AdyenEncrypter;
import com.adyen.library.clientencryption.Encrypter;
import com.adyen.library.clientencryption.EncrypterException;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.payment.Card;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class RunMotoPayment {

    private static final String tag = "adyen-lib-" + RunMotoPayment.class.getSimpleName();

    public static MotoPaymentResponse run(MotoTransactionData motoPaymentData, Context context) {
        LogDiagnose.i(tag, "run MotoPayment (MotoPaymentData) started", false);
        MotoPaymentRequest motoPaymentRequest = createMotoPaymentRequest(motoPaymentData, context);
        MotoPaymentResponse motoPaymentResponse = run(motoPaymentRequest, motoPaymentData, context);
        LogDiagnose.i(tag, "run MotoPayment (MotoPaymentData) completed", false);
        return motoPaymentResponse;
    }

    /**
     * Returns null when the exchange or the parse throws, so callers must check for null; the
     * exception is only logged.
     */
    private static MotoPaymentResponse run(MotoPaymentRequest motoPaymentRequest, MotoTransactionData motoPaymentData, Context context) {

        MotoPaymentResponse motoPaymentResponse = null;

        try {

            // The body posted is the request's XML. The name "authorise" must match a public
            // method of the payment service class, otherwise the exchange returns null without
            // sending anything.
            String response = (String) RunSoapRequest.exchangeWithPspPayment("authorise", motoPaymentRequest.getXmlMessage(), context);

            motoPaymentResponse = MotoPaymentResponse.parseXml(response);

        } catch (Exception e) {
            LogDiagnose.e(tag, "ERROR: ", e, false);
        }

        return motoPaymentResponse;

    }

    /**
     * The merchant account comes from preferences and the other fields from the transaction data;
     * only the card details travel encrypted.
     */
    private static MotoPaymentRequest createMotoPaymentRequest(MotoTransactionData motoPaymentData, Context context) {

        // get preferences
        Preferences prefs = new Preferences(context);

        // set up data
        MotoPaymentRequest motoPaymentRequest = new MotoPaymentRequest();

        motoPaymentRequest.setMerchantAccount(prefs.getMerchantAccount());
        motoPaymentRequest.setReference(motoPaymentData.getReference());
        motoPaymentRequest.setShopperReference(motoPaymentData.getShopperReference());
        motoPaymentRequest.setShopperEmail(motoPaymentData.getShopperEmail());
        motoPaymentRequest.setAmount(motoPaymentData.getAmount());
        motoPaymentRequest.setRecurring(motoPaymentData.getRecurring());

        Card card = motoPaymentData.getCard();

        // The timestamp is in UTC with milliseconds and a literal Z suffix. Locale.US keeps the
        // digits ASCII whatever the device locale is.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        JSONObject obj = new JSONObject();

        try {

            obj.put("generationtime", df.format(new Date()));
            obj.put("number", card.getNumber());
            obj.put("holderName", card.getHolderName());
            obj.put("cvc", card.getCvc());
            obj.put("expiryMonth", card.getExpiryMonth());
            obj.put("expiryYear", card.getExpiryYear());

            // If building the JSON or encrypting fails, the request is still returned, but without
            // encrypted card data.
            Encrypter encrypter = new AdyenEncrypter(prefs.getClientSideEncryptionKey());
            String cipher = encrypter.encrypt(obj.toString());

            motoPaymentRequest.setEncryptedCardData(cipher);

        } catch (JSONException | EncrypterException ex) {
            LogDiagnose.e(tag, "ERROR: ", ex, false);
        }

        return motoPaymentRequest;

    }

}
