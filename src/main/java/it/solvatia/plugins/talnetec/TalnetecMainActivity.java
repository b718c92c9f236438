/*
 * Runs one payment end to end as a chain of asynchronous callbacks. onCreate reads the extras,
 * turns the cent amount into a two-decimal BigDecimal and registers with the SDK. After
 * registration, fillDeviceListView picks the device itself or lets the user choose.
 * prepareDeviceAndStartPayment then asks MyLocation for a fix and calls startPayment, whose
 * listener turns the PaymentResult into JSON. One ProgressDialog is hidden and re-shown with new
 * text at each stage, and every end path leaves through finishWithSuccess or finishWithError.
 */
package it.solvatia.plugins.talnetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.talnetec.payment.Device;
import de.talnetec.payment.DevicePreparationListener;
import de.talnetec.payment.GeoLocation;
import de.talnetec.payment.PairedDevice;
import de.talnetec.payment.TalnetecError;
import de.talnetec.payment.TalnetecFactory;
import de.talnetec.payment.TalnetecRegistrationListener;
import de.talnetec.payment.PaymentListener;
import de.talnetec.payment.PaymentRequest;
import de.talnetec.payment.PaymentResult;
import de.talnetec.payment.PaymentState;
import de.talnetec.payment.PaymentTask;
import de.talnetec.payment.SignatureResponseHandler;

import it.solvatia.scontrinosemplice.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers with the talnetec SDK, picks a paired device, fetches a location and runs the payment.
 * The outcome goes back to the Talnetec plugin through setResult.
 */
public class TalnetecMainActivity extends Activity {

    //region UTILITY DELEGATES

    private void showProgressDialog(String title, String message, boolean isCancelable) {
        // Reuses the single ProgressDialog made in onCreate, so each stage retitles the same
        // dialog and must not run before onCreate creates it.
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(isCancelable);
        mProgressDialog.show();
    }

    private void hideProcessDialog() {
        // Only dismisses; the same dialog can be shown again by the next stage.
        mProgressDialog.dismiss();
    }

    //endregion


    //region VARIABLES

    private de.talnetec.payment.Talnetec mTalnetec;
    private PaymentTask mPaymentTask;
    private AlertDialog.Builder mAlertDialog;
    /**
     * Amount in units with two decimals, e.g. an intTotal of 1999 becomes 19.99.
     */
    private BigDecimal mTotal;
    /**
     * Start at 0.0 in onCreate and are replaced by the location fix before startPayment reads
     * them.
     */
    private Double currLongitude;
    private Double currLatitude;

    private ListView mAddedDevicesListView;
    private ProgressDialog mProgressDialog;

    private String mSignatureBase64;
    private SignatureResponseHandler mSignatureResponseHandler;

    private static final String API_KEY = "YOUR_TALNETEC_API_KEY";
    private static final int SIGNATURE_REQUEST_CODE = 105;


    private String mUsername;
    private String mPassword;

    private String mTransactionDescription = "";
    private String mCustomerEmail = "";

    //endregion

    //region CALLBACK RESULT
    //codici callback
    public static final int CALLBACK_RESULT_ERROR = -1;
    /**
     * -1 equals Activity.RESULT_OK and 1 equals Activity.RESULT_FIRST_USER;
     * Talnetec.onActivityResult compares against these constants.
     */
    public static final int CALLBACK_RESULT_SUCCESS = 1;

    //endregion

    //region TALNETEC EVENTS

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currLongitude = 0.0;
        currLatitude = 0.0;

        mProgressDialog = new ProgressDialog(this);
        mAlertDialog = new AlertDialog.Builder(this);

        // Expects the extras set by Talnetec.startPayment; without extras getExtras returns null
        // and the next line throws.
        Bundle intentBundle = getIntent().getExtras();
        // getInt yields 0 when intTotal is absent.
        int intTotal = intentBundle.getInt("intTotal");
        mTransactionDescription = intentBundle.getString("description");
        mCustomerEmail = intentBundle.getString("email");
        mUsername = intentBundle.getString("username");
        mPassword = intentBundle.getString("password");
        mSignatureBase64 = "";

        // calculate total to be sent to talnetec
        try {
            // intTotal is in cents: 1999 / 100f is the float nearest 19.99, which widens to about
            // 19.9899997711, and setScale(2, HALF_EVEN) rounds it back to 19.99.
            mTotal = new BigDecimal(intTotal / 100f);
            mTotal = mTotal.setScale(2, RoundingMode.HALF_EVEN);
        } catch (NumberFormatException ignored) {
            Toast.makeText(getApplicationContext(), R.string.invalid_amount, Toast.LENGTH_LONG).show();
            mTotal = new BigDecimal(0);
        }


        // Not cancelable, so the user waits until onRegistered or onError resolves registration.
        showProgressDialog(getString(R.string.finding_pairing_devices_title), getString(R.string.finding_pairing_devices_message), false);

        // Must come before the findViewById calls in the callbacks, which look up
        // added_devices_list and signature_view in this layout.
        setContentView(R.layout.activity_talnetec_main);
        TalnetecFactory.registerAsync(getApplicationContext(), mUsername, mPassword, API_KEY, new TalnetecRegistrationListener() {
            @Override
            public void onRegistered(de.talnetec.payment.Talnetec talnetec) {
                mTalnetec = talnetec;

                mAddedDevicesListView = findViewById(R.id.added_devices_list);
                // fillDeviceListView hides the progress dialog itself.
                fillDeviceListView();
            }

            @Override
            public void onError(TalnetecError talnetecError) {

                hideProcessDialog();

                // The SDK message is appended to the fixed text and reaches JavaScript as the
                // plugin's error value.
                finishWithError("Controllare che il dispositivo talnetec sia attivo e che il bluetooth e la connessione internet siano funzionanti: \r" + talnetecError.getMessage());
            }
        });
    }

    //endregion

    //region DEVICE AND PAYMENTS

    /**
     * Prepare the talnetec device for receiving commands from the app.
     *
     * @param pairedDevice The device to prepare.
     */
    private void prepareDeviceAndStartPayment(final PairedDevice pairedDevice) {
        // Replaces the dialog text for the preparation stage; onDone and onError each hide it
        // again.
        showProgressDialog(getString(R.string.finding_bluetooth_devices_title), getString(R.string.finding_bluetooth_devices_message), false);
        mTalnetec.prepareDevice(pairedDevice, new DevicePreparationListener() {
            @Override
            public void onDone(final Device selectedDevice) {


                //region FETCH LOCATION

                hideProcessDialog();

                showProgressDialog(getString(R.string.finding_gps_location_title), getString(R.string.finding_gps_location_message), false);

                // A null location ends the activity with an error; otherwise the coordinates are
                // stored and the payment starts in EUR with mTotal.
                MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                    @Override
                    public void gotLocation(Location location) {

                        if (location == null) {
                            hideProcessDialog();
                            finishWithError("Impossibile trovare le coordinate GPS, localizzazione fallita.");
                        } else {

                            currLongitude = location.getLongitude();
                            currLatitude = location.getLatitude();

                            //starta il pagamento passando il device, l'importo e la valuta
                            startPayment(selectedDevice, mTotal, Currency.getInstance("EUR"));
                        }
                    }
                };

                MyLocation myLocation = new MyLocation();
                // The fix arrives later through gotLocation, so this method returns while the
                // location dialog is still showing.
                myLocation.getLocation(getApplicationContext(), locationResult);

                //endregion

            }

            @Override
            public void onError(TalnetecError talnetecError) {

                hideProcessDialog();
                finishWithError("Errore durante la preparazione del dispositivo: \n" + talnetecError.getMessage());
            }
        });
    }

    /**
     * Start the payment process on the given device
     *
     * @param device The device to use for the payment
     * @param amount The amount (without currency  symbol)
     */
    private void startPayment(Device device, BigDecimal amount, Currency currency) {

        // A fresh random UUID for each attempt gives every PaymentRequest a distinct id.
        String generatedId = UUID.randomUUID().toString();
        // GeoLocation takes latitude first, then longitude.
        GeoLocation location = new GeoLocation(currLatitude, currLongitude);

        PaymentRequest paymentRequest = new PaymentRequest(amount, currency, generatedId, location);
        mPaymentTask = mTalnetec.createPaymentTask(paymentRequest, device);

        // Swaps the location dialog for the card-insertion dialog before the task starts.
        hideProcessDialog();
        showProgressDialog(getString(R.string.inserting_card_into_device_title), getString(R.string.inserting_card_into_device_message), false);

        mPaymentTask.startAsync(new PaymentListener() {

            @Override
            public void onPaymentComplete(PaymentResult paymentResult) {

                hideProcessDialog();

                // Handling different types of talnetec termial paymentResult statuses.
                JSONObject object = new JSONObject();
                try {
                    object.put("OrderId", paymentResult.getId());
                    object.put("Status", paymentResult.getState().name());

                    if (paymentResult.getState() == PaymentState.APPROVED) {
                        // The amount becomes a cent string with no separator, e.g. 12.5 is scaled
                        // to 12.50 and the dot removed, giving 1250.
                        object.put("amount", paymentResult.getAmount().setScale(2, RoundingMode.HALF_EVEN).toString().replace(".", "").replace(",", ""));
                        object.put("currency", paymentResult.getCurrency());
                        object.put("timestamp", paymentResult.getDate());
                        object.put("auth_code", paymentResult.getAdditionalData().getAuthCode());
                        object.put("pan", paymentResult.getAdditionalData().getPan());
                        object.put("card_brand_name", paymentResult.getAdditionalData().getCardBrandName());
                        object.put("card_brand_id", paymentResult.getAdditionalData().getCardBrandId());

                        TalnetecMainActivity.this.finishWithSuccess(object.toString());

                    } else if (paymentResult.getState() == PaymentState.CANCELED) {
                        // Canceled and declined results still return the JSON object, with OrderId
                        // and Status, as the error message.
                        object.put("error", "Annullata");
                        TalnetecMainActivity.this.finishWithError(object.toString());
                    } else if (paymentResult.getState() == PaymentState.DECLINED) {
                        object.put("error", "Rifiutata");
                        TalnetecMainActivity.this.finishWithError(object.toString());
                    } else {
                        // Any other state returns this plain text instead of JSON, so callers must
                        // accept both forms in the error message.
                        TalnetecMainActivity.this.finishWithError("UNKNOWN STATUS ERROR");
                    }

                } catch (JSONException ex) {
                    TalnetecMainActivity.this.finishWithError("API IMPLEMENTATION ERROR:" + ex.getMessage());
                }
            }

            @Override
            public void onSignatureRequested(SignatureResponseHandler signatureHandler) {

                hideProcessDialog();

                //region CAPTURE SIGNATURE ON NATIVE COMPONENT
                ImageView signatureView = findViewById(R.id.signature_view);

                // Extract signature
                Bitmap signatureBitmap = ((BitmapDrawable) signatureView.getDrawable()).getBitmap();

                // Sends the captured bitmap back to the SDK so the payment can continue to
                // onPaymentComplete or onError.
                signatureHandler.confirmSignature(signatureBitmap);
                //endregion
            }

            @Override
            public void onError(TalnetecError talnetecError) {

                hideProcessDialog();
                TalnetecMainActivity.this.finishWithError("TRANSAZIONE NEGATA! \u001A" + talnetecError.getMessage());
            }
        });
    }

    private void fillDeviceListView() {
        // Called only from onRegistered, after mTalnetec is set.
        if (mTalnetec != null) {
            final List<PairedDevice> devices = mTalnetec.getPairedDevices();

            // Stays null, so TerminalListAdapter renders every row in normal weight.
            PairedDevice defaultDevice = null;

            // Hidden before branching, since each branch either opens its own stage or finishes.
            hideProcessDialog();

            // One paired device is used without asking; none ends with an error; two or more are
            // listed for the user to pick.
            if (devices.size() == 1) {
                prepareDeviceAndStartPayment(devices.get(0));
            } else if (devices.size() == 0) {
                View emptyView = findViewById(R.id.empty_list_view);
                mAddedDevicesListView.setEmptyView(emptyView);
                finishWithError("Nessun dispositivo associato è stato trovato, \n assicurarsi che il bluetooth sia attivo \n e che almeno un dispositivo talnetec sia stato associato.");
            } else {
                TerminalListAdapter listAdapter = new TerminalListAdapter(this, devices, defaultDevice);
                mAddedDevicesListView.setAdapter(listAdapter);
                mAddedDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Returns the PairedDevice at that row from the adapter's list.
                        PairedDevice pairedDevice = (PairedDevice) parent.getItemAtPosition(position);
                        Toast.makeText(getApplicationContext(), "Device " + pairedDevice.getName() + " selected as default", Toast.LENGTH_SHORT).show();
                        prepareDeviceAndStartPayment(pairedDevice);
                    }
                });
            }
        }
    }

    /**
     * Lists paired devices by name and shows the row whose id matches defaultDevice in bold.
     */
    private static class TerminalListAdapter extends ArrayAdapter<PairedDevice> {

        private final PairedDevice defaultDevice;

        private TerminalListAdapter(Context context, List<PairedDevice> objects, PairedDevice defaultDevice) {
            super(context, android.R.layout.simple_list_item_1, objects);
            this.defaultDevice = defaultDevice;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass inflates or recycles the row; the text is then set from getName
            // rather than the item's toString.
            View view = super.getView(position, convertView, parent);
            TextView title = view.findViewById(android.R.id.text1);
            PairedDevice device = getItem(position);
            title.setText(device.getName());

            // Both branches set the typeface because a recycled row keeps the weight from its
            // previous use.
            if (defaultDevice != null && defaultDevice.getId().equals(device.getId())) {
                title.setTypeface(null, Typeface.BOLD);
            } else {
                title.setTypeface(null, Typeface.NORMAL);
            }
            return view;
        }
    }

    //endregion

    //region CALLBACKS

    /**
     * creazione dell'errore
     */
    private String getErrorJsonString(String errorMessage) {

        // Returned only when put throws; otherwise replaced by the built object.
        String jsonError = "{\"error\":\"JSONException\"}";
        JSONObject object = new JSONObject();

        try {
            object.put("error", errorMessage);
            jsonError = object.toString();
        } catch (JSONException ignored) {
        }

        return jsonError;
    }

    /**
     * The result is set before finish so that it reaches Talnetec.onActivityResult.
     */
    private void finishWithError(String message) {
        Intent intent = new Intent();
        // The key must match the ErrorMessage extra read in Talnetec.onActivityResult.
        intent.putExtra("ErrorMessage", message);
        setResult(CALLBACK_RESULT_ERROR, intent);
        finish();
    }

    private void finishWithSuccess(String jsonObjectString) {
        Intent intent = new Intent();
        // The key must match the ObjectJson extra read in Talnetec.onActivityResult.
        intent.putExtra("ObjectJson", jsonObjectString);
        setResult(CALLBACK_RESULT_SUCCESS, intent);
        finish();
    }

    //endregion
}
