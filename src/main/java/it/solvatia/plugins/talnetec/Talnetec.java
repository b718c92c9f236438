/*
 * Cordova plugin that accepts only the startPayment action. It parses the JSON argument with Gson
 * into InputDataModel, copies its fields into intent extras and starts TalnetecMainActivity for a
 * result. The callback context is kept in a static field, so onActivityResult can later answer
 * JavaScript with the ErrorMessage or ObjectJson extra, picked by result code. A new startPayment
 * call replaces the stored context, so only the newest call is answered.
 */
package it.solvatia.plugins.talnetec;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talnetec cordova plugin.
 *
 */
public class Talnetec extends CordovaPlugin {

    /**
     * Static, so every plugin instance shares it and the last startPayment call owns it.
     */
    public static CallbackContext jsCallbackContext;

    /**
     * Gets a json string with an error message.
     *
     * @param errorMessage Error message.
     * @return Json string with an error message.
     */
    private String getErrorJsonString(String errorMessage) {

        // Returned only when put throws; otherwise replaced by a full object such as
        // {"error":"..."}.
        String jsonError = "\"error\":\"JSONException\"";
        JSONObject object = new JSONObject();

        try {
            object.put("error", errorMessage);
            jsonError = object.toString();
        } catch (JSONException ignored) {
        }

        return jsonError;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean success = false;

        if (action.equals("startPayment")) {
            String jsonObjectString = args.getString(0);
            // Stored before startPayment so its catch block can report parse failures through it.
            jsCallbackContext = callbackContext;
            startPayment(jsonObjectString);
            success = true;
        } else {
            callbackContext.error(getErrorJsonString("Talnetec cordova plugin API:Action not found!"));
        }

        return success;
    }

    /**
     * Launch the Talnetec native activity.
     *
     * @param jsonObjectString Object serialized.
     */
    private void startPayment(String jsonObjectString) {

        try {
            Gson g = new Gson();
            // Gson maps JSON keys onto the fields amount, description, email, username and
            // password; keys that are absent leave 0 or null.
            InputDataModel dataModel = g.fromJson(jsonObjectString, InputDataModel.class);

            Context ctx = this.cordova.getActivity().getApplicationContext();
            // The amount travels as the int extra intTotal, which TalnetecMainActivity divides by
            // 100.
            Intent intent = new Intent(ctx, TalnetecMainActivity.class);

            //put extra
            intent.putExtra("intTotal", dataModel.amount);
            intent.putExtra("description", dataModel.description);
            intent.putExtra("email", dataModel.email);
            intent.putExtra("username", dataModel.username);
            intent.putExtra("password", dataModel.password);

            cordova.startActivityForResult(this, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

        } catch (Exception ex) {
            // Any exception from parsing or building the intent lands here, such as a syntax error
            // in the JSON string.
            jsCallbackContext.error(getErrorJsonString("Plugin error when try parse the serialized object."));
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the two codes declared in TalnetecMainActivity produce a callback;
        // CALLBACK_RESULT_ERROR is -1, the same value as Activity.RESULT_OK, and any other code,
        // such as RESULT_CANCELED (0), sends nothing to JavaScript.
        if (resultCode == TalnetecMainActivity.CALLBACK_RESULT_ERROR) {
            jsCallbackContext.error(data.getStringExtra("ErrorMessage"));
        }

        if (resultCode == TalnetecMainActivity.CALLBACK_RESULT_SUCCESS) {
            jsCallbackContext.success(data.getStringExtra("ObjectJson"));
        }

    }



}
