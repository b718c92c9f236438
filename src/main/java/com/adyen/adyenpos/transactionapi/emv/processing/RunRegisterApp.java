/*
 * Registers this app with the registration service, sending the merchant account and app ID from
 * preferences and using the given password for basic auth. An HTTP 401 marks the result Failed.
 * Any other failure is recorded as an error text on the response instead of being thrown.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.text.TextUtils;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.registrationapi.RegisterAppRequest;
import com.adyen.adyenpos.registrationapi.RegisterAppResponse;
import com.adyen.library.exceptions.NotAuthorizedException;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;

public class RunRegisterApp {

    private static final String tag = "adyen-lib-" + RunRegisterApp.class.getSimpleName();

    public static RegisterAppResponse run(Context context, String password) {

        RegisterAppRequest registerAppRequest = createRegisterAppRequest(context);
        RegisterAppResponse registerAppResponse = new RegisterAppResponse();

        String response = null;
        try {
            // The password is used only when no token is stored, as the basic-auth password.
            response = (String) RunSoapRequest.exchangeWithPspRegister("registerApp", registerAppRequest.getXmlMessage(), context, password);
            registerAppResponse = RegisterAppResponse.parseXml(response);
        } catch (NotAuthorizedException e) {
            // RunSoapRequest throws NotAuthorizedException on a 401 reply, so a rejected password
            // ends up as status Failed.
            registerAppResponse.setRegisterAppStatus(com.adyen.services.posregistration.RegisterAppResponse.RegisterAppStatus.Failed);
            LogDiagnose.e(tag, "ERROR LOGIN: ", e, false);
        } catch (Exception e) {
            // If the exchange returned a fault body that then failed to parse, response holds that
            // body here; if the exchange itself threw, response is null.
            String error = Util.getSoapError(response);
            if (TextUtils.isEmpty(error)) {
                error = Util.getHtmlError(response);
            }
            // Logged only when neither a SOAP fault nor an HTML error could be extracted, the same
            // case that then reports "unknown error".
            if (error == null) {
                LogDiagnose.e(tag, "ERROR LOGIN: ", e, false);
            }
            if (error == null) {
                error = "unknown error";
            }
            registerAppResponse.soaperror = error;
        }

        return registerAppResponse;
    }

    private static RegisterAppRequest createRegisterAppRequest(Context context) {

        // get preferences
        Preferences prefs = new Preferences(context);

        // set up data
        RegisterAppRequest registerAppRequest = new RegisterAppRequest();
        registerAppRequest.setMerchantAccount(prefs.getMerchantAccount());
        registerAppRequest.setAppId(prefs.getAppId());

        return registerAppRequest;
    }

}
