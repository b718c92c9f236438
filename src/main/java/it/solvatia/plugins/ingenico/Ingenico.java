/*
 * Cordova plugin with two actions. startPayment sends an amount to an external payment app through
 * an implicit intent and reports that app's answer to JavaScript from onActivityResult.
 * checkAppInstalled asks the PackageManager whether any activity resolves that same intent. Both
 * paths get the one shared Intent through initIntent, so extras put on it for one payment remain
 * on the object for later calls. The payment callback context is kept in a field and answered
 * later, so only the latest startPayment call receives the result.
 */
package it.solvatia.plugins.ingenico;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ingenico extends CordovaPlugin {

    ///VARIABILI
    private final String TAG = "Start_> MainActivity";
    /**
     * Built once by initIntent and reused by startPayment and checkApp.
     */
    private Intent intent;
    /**
     * Set only by startPayment and read in onActivityResult; checkAppInstalled answers through its
     * own parameter instead.
     */
    private CallbackContext callbackContext;
    private final String ACTION_PAYMENT = "com.ingenico.pos.external.pay";
    /**
     * Sent as the function extra with every payment request.
     */
    private final int INGENICO_PAYMENT = 500;
    /**
     * Value of the result extra that onActivityResult treats as a completed payment.
     */
    private final int INGENICO_PAYMENT_SUCCESS = 190;


    /**
     * Executes the request.
     *
     * @param action          The action to execute.
     * @param args            JSONArry of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return True if the action was valid, false otherwise.
     * @throws org.json.JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        //verifica dell'azione
        if (action.equals("startPayment")) {
            // The amount is forwarded as a string without parsing; getString throws JSONException
            // if index 0 is missing.
            String amount = args.getString(0);
            // Stored before launching because onActivityResult runs only after the other app
            // returns and has no other way to reach this call.
            this.callbackContext = callbackContext;
            startPayment(amount);
            return true;
        }

        // se il check dell'app è installato allora va al callback
        else if (action.equals("checkAppInstalled")) {
            checkAppInstalled(callbackContext);
            return true;
        }

        //caso in cui l'azione non viene trovata
        else {
            // Unknown actions fail the JavaScript call and also return false to Cordova.
            callbackContext.error("Ingenico cordoba API: Action not found!");
            return false;
        }

    }

    /**
     * inizializza l'intent e lo configura
     */
    private void initIntent() {
        //impostazione dell'intenzione
        if (intent == null) {
            // Created only on the first call, so later calls get the same object, still carrying
            // extras from earlier payments.
            intent = new Intent(ACTION_PAYMENT);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
    }

    //conterrà l'importo
    private void startPayment(String amount) {

        initIntent();
        intent.putExtra("com.ingenico.pos.external.pay.amount", amount);
        intent.putExtra("com.ingenico.pos.external.pay.function", INGENICO_PAYMENT);
        // Passing the plugin instance makes Cordova route the returned result to this class's
        // onActivityResult.
        cordova.startActivityForResult(this, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void checkAppInstalled(CallbackContext callbackContext) {

        // A resolvable activity answers success with the string "true"; otherwise error with
        // "false".
        if (checkApp())
            callbackContext.success("true");
        else
            callbackContext.error("false");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //var di risposta
        if (data != null) {
            // A missing result extra defaults to 1, which differs from the success value, so it
            // falls into the invalid-result branch.
            int result = data.getIntExtra("result", 1);
            if (result == INGENICO_PAYMENT_SUCCESS) {
                String timestamp = data.getStringExtra("com.ingenico.pos.external.pay.timestamp");
                String merchant_id = data.getStringExtra("com.ingenico.pos.external.pay.merchant_id");
                String acquirer_id = data.getStringExtra("com.ingenico.pos.external.pay.acquirer_id");
                String operation_number = data.getStringExtra("com.ingenico.pos.external.pay.opration_number");
                String termid = data.getStringExtra("com.ingenico.pos.external.pay.termid");
                // pan and exp are returned in the JSON below but are left out of the log lines.
                String pan = data.getStringExtra("com.ingenico.pos.external.pay.pan");
                String exp = data.getStringExtra("com.ingenico.pos.external.pay.exp");
                String stan = data.getStringExtra("com.ingenico.pos.external.pay.stan");
                String authoritation_number = data.getStringExtra("com.ingenico.pos.external.pay.authoritation_number");
                String trans_type = data.getStringExtra("com.ingenico.pos.external.pay.trans_type");
                String amount = data.getStringExtra("com.ingenico.pos.external.pay.amount");
                String cvm = data.getStringExtra("com.ingenico.pos.external.pay.cvm");

                Log.d(TAG, "timestamp: " + timestamp);
                Log.d(TAG, "merchant_id: " + merchant_id);
                Log.d(TAG, "acquirer_id: " + acquirer_id);
                Log.d(TAG, "opration_number: " + operation_number);
                Log.d(TAG, "termid: " + termid);
                Log.d(TAG, "stan: " + stan);
                Log.d(TAG, "authoritation_number: " + authoritation_number);
                Log.d(TAG, "trans_type: " + trans_type);
                Log.d(TAG, "amount: " + amount);
                Log.d(TAG, "cvm: " + cvm);

                //costruzione del return
                JSONObject object = new JSONObject();
                try {
                    // timestamp is logged above but not put into this object.
                    object.put("result", result);
                    object.put("merchant_id", merchant_id);
                    object.put("acquirer_id", acquirer_id);
                    object.put("operation_number", operation_number);
                    object.put("termid", termid);
                    object.put("pan", pan);
                    object.put("exp", exp);
                    object.put("stan", stan);
                    object.put("authoritation_number", authoritation_number);
                    object.put("trans_type", trans_type);
                    object.put("amount", amount);
                    object.put("cvm", cvm);
                } catch (JSONException e) {
                    callbackContext.error("JSONObject Error: " + e.getMessage());
                }


                // Even with the success value, resultCode decides the outcome: RESULT_OK resolves
                // with the JSON, any other code rejects with the same JSON.
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "Activity.RESULT_OK");
                    callbackContext.success(object.toString());
                } else {
                    Log.d(TAG, "Activity.RESULT_CANCELED");
                    callbackContext.error(object.toString());
                }

                Log.d(TAG, "API ERROR: " + result + "requestCode: " + requestCode + "resultCode: " + resultCode);

            } else {

                Log.d(TAG, "result code invalid: " + Integer.toString(result));
                // The numeric result itself is the error payload, e.g. 1 when the extra was
                // absent.
                callbackContext.error(result);
            }

        } else {
            Log.d(TAG, "data is null");
            // -1 marks a return with no data intent at all.
            callbackContext.error(-1);
        }
    }

    private boolean checkApp() {

        // Ensures the shared intent exists before it is queried.
        initIntent();
        PackageManager pm = cordova.getActivity().getPackageManager();

        try {
            // The list will contain ResolveInfo objects representing all
            // activities that can handle the intent
            List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
            // Any single matching activity counts as installed; an exception from the query is
            // reported as not installed.
            if (apps != null && apps.size() > 0) {
                return true;
            }

        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
