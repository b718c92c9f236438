/*
 * Runs registration off the main thread. doInBackground checks connectivity, calls RunRegisterApp
 * and turns its reply into a status and message. onPostExecute then builds an AppInfo on the main
 * thread and passes it to the listener together with that status and message. The state it shares
 * with the rest of the library is Preferences and the "currencies" shared preferences.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;

import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.registrationapi.RegisterAppResponse;
import com.adyen.adyenpos.registrationapi.RegistrationData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunRegisterApp;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.AppInfo;
import com.adyen.library.R;
import com.adyen.library.RegistrationCompleteListener;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

/**
 * Registers the app with the PSP. Merchant account, WS user and app id are stored first, because
 * the request and its authorization read them. On success the token (which makes the app
 * registered), the client-side encryption key and the merchant's currencies are stored.
 */
public class AppRegistrationTask extends AsyncTask<RegistrationData, Void, Pair<RegistrationCompleteListener.CompletedStatus, String>> {

    private static final String tag = "adyen-lib-" + AppRegistrationTask.class.getSimpleName();

    private Context context;
    private RegistrationCompleteListener listener;

    public AppRegistrationTask(Context context, RegistrationCompleteListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Pair<RegistrationCompleteListener.CompletedStatus, String> doInBackground(RegistrationData... params) {
        LogDiagnose.d(tag, "App registration task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, false);
        // Only the first argument is read, so execute must be given at least one RegistrationData.
        RegistrationData registrationData = params[0];

        Preferences prefs = new Preferences(context);
        // setDefaults runs first, so the merchant account and user written next win over anything
        // it sets for them.
        prefs.setDefaults();
        prefs.setMerchantAccount(registrationData.getMerchant());
        prefs.setUrlUsername(registrationData.getUser());

        // Being offline gives ERROR_NONETWORK before any request is tried; a device that is online
        // but cannot reach the register URL gets ERROR_NOROUTE instead.
        if (!UrlPostClient.isOnLine(context)) {
            return new Pair<RegistrationCompleteListener.CompletedStatus, String>(RegistrationCompleteListener.CompletedStatus.ERROR_NONETWORK, context.getString(R.string.error_nonetwork));
        }
        if (!UrlPostClient.isReachable(Constants.getPspRegisterUrl(), false)) {
            return new Pair<RegistrationCompleteListener.CompletedStatus, String>(RegistrationCompleteListener.CompletedStatus.ERROR_NOROUTE, context.getString(R.string.error_noroute));
        }

        // The password goes straight into the request and is never written to Preferences.
        RegisterAppResponse response = RunRegisterApp.run(context, registrationData.getPassword());

        // A SOAP error text takes precedence over the registration status and is passed to the
        // listener unchanged as the message.
        if (!Text.isEmptyOrNull(response.soaperror)) {
            return new Pair<RegistrationCompleteListener.CompletedStatus, String>(RegistrationCompleteListener.CompletedStatus.ERROR, response.soaperror);
        }
        // Failed maps to bad credentials; any status other than Registered or AlreadyRegistered
        // falls through to the generic ERROR below.
        if (response.getRegisterAppStatus() == com.adyen.services.posregistration.RegisterAppResponse.RegisterAppStatus.Failed) {
            return new Pair<RegistrationCompleteListener.CompletedStatus, String>(RegistrationCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS, context.getString(R.string.error_bad_credentials));
        }
        // AlreadyRegistered counts as success, but only with a token; for example, Registered with
        // an empty token still gives ERROR and stores nothing.
        if ((response.getRegisterAppStatus() != com.adyen.services.posregistration.RegisterAppResponse.RegisterAppStatus.Registered
                && response.getRegisterAppStatus() != com.adyen.services.posregistration.RegisterAppResponse.RegisterAppStatus.AlreadyRegistered)
                || Text.isEmptyOrNull(response.getToken())) {
            return new Pair<RegistrationCompleteListener.CompletedStatus, String>(RegistrationCompleteListener.CompletedStatus.ERROR, context.getString(R.string.fail));
        }

        // Nothing is stored until every check passes, so a failed attempt keeps the previous token
        // and key, although the merchant account and user written above stay overwritten.
        prefs.setToken(response.getToken());
        prefs.setClientSideEncryptionKey(response.getClientSideEncryptionKey());
        // A null currency list leaves the stored currencies unchanged; any non-null list, even an
        // empty one, clears them first.
        if (response.getCurrencies() != null) {
            // Mode 0 is Context.MODE_PRIVATE; each currency code is stored as both key and value,
            // so the set of keys is the currency list.
            SharedPreferences.Editor editor = context.getSharedPreferences("currencies", 0).edit().clear();
            for (String currency : response.getCurrencies()) {
                editor.putString(currency, currency);
            }
            // commit writes synchronously on this background thread, so the currencies are saved
            // before onPostExecute reports OK.
            editor.commit();
        }
        return new Pair<RegistrationCompleteListener.CompletedStatus, String>(RegistrationCompleteListener.CompletedStatus.OK, context.getString(R.string.success));
    }

    @Override
    protected void onPostExecute(Pair<RegistrationCompleteListener.CompletedStatus, String> result) {
        LogDiagnose.d(tag, String.format("registrationCompleteListener.onRegistrationComplete: %s, %s", result.first, result.second), DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, false);
        // With a null listener, the result is only logged.
        if (listener != null) {
            AppInfo appInfo = new AppInfo();
            appInfo.setDevicePlatform("Android");
            appInfo.setDeviceName(Build.MODEL);
            appInfo.setDeviceVersion(Build.VERSION.RELEASE);
            // If the app name cannot be read, it is left unset and the rest of AppInfo is still
            // sent.
            try {
                appInfo.setAppName(LibraryReal.getLib().getAppName());
            } catch (NotYetRegisteredException ignored) {}
            appInfo.setLibVersion(AdyenLibraryInterface.VERSION);
            listener.onRegistrationComplete(result.first, appInfo, result.second);
        }
    }
}
