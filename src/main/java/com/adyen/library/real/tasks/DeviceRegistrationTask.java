/*
 * Boards a payment terminal in the background as a chain of steps, stopping at the first one that
 * fails. The steps are: check network and register-endpoint reachability, connect to the device,
 * identify it, register with the payment service, fetch the terminal's sync action, sync the
 * device, then poll until the terminal identifies again, and finally store it as the default
 * device. Each step calls publishProgress, and onProgressUpdate forwards that to the listener on
 * the UI thread. The failing step (or success) yields one status/message pair, which onPostExecute
 * hands to the listener together with deviceData.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.adyen.adyenpos.DAO.KnownDevicesDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunIdentifyPaymentDevice;
import com.adyen.adyenpos.transactionapi.emv.processing.RunRegisterDevice;
import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncAction;
import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncDevice;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.IdentifyPaymentDeviceResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.SyncDeviceResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.RegisterDeviceResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncActionResponse;
import com.adyen.library.AddDeviceListener;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.DeviceData;
import com.adyen.library.DeviceInfo;
import com.adyen.library.R;
import com.adyen.library.exceptions.UnknownDeviceIdException;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregister.SynchroniseResponse;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.io.IOException;

public class DeviceRegistrationTask extends AsyncTask<TransactionData, Pair<AddDeviceListener.ProcessStatus, String>, Pair<AddDeviceListener.CompletedStatus, String > > {

    /**
     * Log tag shared by every LogDiagnose call in this task.
     */
    private static final String tag = "adyen-lib-" + DeviceRegistrationTask.class.getSimpleName();

    private Context context;
    /**
     * May be null; both callbacks check it before use, so progress and results are then only
     * logged.
     */
    private AddDeviceListener addDeviceListener;
    private DeviceInfo deviceInfo;
    private AdyenLibraryInterface lib;
    /**
     * Set only after the first identify succeeds, from that response. It supplies the version and
     * model values stored with the device. It stays null on earlier failures, so the listener can
     * receive null data.
     */
    private DeviceData deviceData;

    /**
     * Only stores collaborators; the device to board comes from di here, not from the execute
     * arguments.
     */
    public DeviceRegistrationTask(Context context, AddDeviceListener addDeviceListener, AdyenLibraryInterface lib, DeviceInfo di)
    {
        this.deviceInfo = di;
        this.context = context;
        this.addDeviceListener = addDeviceListener;
        this.lib = lib;
    }

    @Override
    protected Pair<AddDeviceListener.CompletedStatus , String > doInBackground(TransactionData... transactionDatas) {

        LogDiagnose.d(tag, "Device registration task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, true);

        Pair<AddDeviceListener.CompletedStatus , String > addDeviceResponseViewModel;

        // Published before any network check, so the listener sees PREPARING even when the task
        // ends at once with a network error.
        publishProgress(new Pair<AddDeviceListener.ProcessStatus, String>(AddDeviceListener.ProcessStatus.PREPARING, context.getString(R.string.transaction_state_device_registration_preparing)));

        // Offline ends the task with ERROR_NONETWORK without touching the device; the register URL
        // is only probed when online.
        if (!UrlPostClient.isOnLine(context)) {
            addDeviceResponseViewModel = new Pair<AddDeviceListener.CompletedStatus , String >(AddDeviceListener.CompletedStatus.ERROR_NONETWORK, context.getString(R.string.transaction_state_device_registration_error_nonetwork));

        } else if ((!UrlPostClient.isReachable(Constants.getPspRegisterUrl(), false))) {
            // Online but the register endpoint cannot be reached gives ERROR_NOROUTE, again before
            // any device contact.
            addDeviceResponseViewModel = new Pair<AddDeviceListener.CompletedStatus , String >(AddDeviceListener.CompletedStatus.ERROR_NOROUTE, context.getString(R.string.transaction_state_device_registration_error_noroute));
        } else {
            if (deviceInfo != null) {
                // Cleared before connecting so that any failure below leaves the device marked
                // unregistered; only the full success path sets it back to true.
                deviceInfo.setRegistered(false);
            }

            try {
                // An IOException here skips every later step and reports the Bluetooth error text
                // as a plain ERROR.
                lib.connectDevice(deviceInfo, true, true);
            } catch (IOException e) {
                return new Pair<AddDeviceListener.CompletedStatus , String >(AddDeviceListener.CompletedStatus.ERROR, context.getString(R.string.transaction_state_error_bluetooth));
            }

            publishProgress(new Pair<AddDeviceListener.ProcessStatus, String>(AddDeviceListener.ProcessStatus.IDENTIFY, context.getString(R.string.transaction_state_device_registration_identify)));

            // The response is checked in order: null gives ERROR_IDENTIFY, a SOAP error gives
            // ERROR, and any status other than IdentityProvided gives ERROR_IDENTIFY. Only after
            // all three checks is the device data read.
            IdentifyPaymentDeviceResponse identifyPaymentDeviceResponse = RunIdentifyPaymentDevice.run(deviceInfo, context,false);

            if (identifyPaymentDeviceResponse == null)
            {
                LogDiagnose.i(tag, "identifyPaymentDeviceResponse = null", DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);

                addDeviceResponseViewModel = new Pair<AddDeviceListener.CompletedStatus , String >(AddDeviceListener.CompletedStatus.ERROR_IDENTIFY, context.getString(R.string.transaction_state_device_registration_error_identify));
            }
            else if (identifyPaymentDeviceResponse.soaperror != null) {
                // The SOAP error text itself becomes the user message; here only null counts as no
                // error.
                addDeviceResponseViewModel = new Pair<AddDeviceListener.CompletedStatus , String >(AddDeviceListener.CompletedStatus.ERROR, identifyPaymentDeviceResponse.soaperror);
            }
            else if (com.adyen.services.posregister.IdentifyPaymentDeviceResponse.Status.IdentityProvided != identifyPaymentDeviceResponse.getStatus())
            {
                LogDiagnose.i(tag, "status returned by the identify payment device request was "+identifyPaymentDeviceResponse.getStatus(), DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);

                // The message comes from the response rather than a resource string, so it may
                // differ from the other identify failure.
                addDeviceResponseViewModel = new Pair<AddDeviceListener.CompletedStatus , String >(AddDeviceListener.CompletedStatus.ERROR_IDENTIFY, identifyPaymentDeviceResponse.getErrorMessage());
            }
            else {
                //identify payment device was succesfull
                deviceData = identifyPaymentDeviceResponse.toDeviceData();

                //start registerDevice
                publishProgress(new Pair<AddDeviceListener.ProcessStatus, String>(AddDeviceListener.ProcessStatus.REGISTER, context.getString(R.string.transaction_state_device_registration_register)));

                // Registration is called with the context only. Both AlreadyRegistered and
                // Registered are accepted below, so a terminal the service already knows can still
                // be boarded again.
                RegisterDeviceResponse registerDeviceResponse = RunRegisterDevice.run(context);

                if (registerDeviceResponse == null)
                {
                    LogDiagnose.i(tag, "registerDeviceResponse = null", DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);

                    addDeviceResponseViewModel = new Pair<AddDeviceListener.CompletedStatus , String >(AddDeviceListener.CompletedStatus.ERROR_REGISTER, context.getString(R.string.transaction_state_device_registration_error_register));
                }
                else if (!Text.isEmptyOrNull(registerDeviceResponse.soaperror)) {
                    // Unlike the identify checks, an empty SOAP error string counts as no error
                    // here.
                    addDeviceResponseViewModel = new Pair<AddDeviceListener.CompletedStatus , String >(AddDeviceListener.CompletedStatus.ERROR, registerDeviceResponse.soaperror);
                }
                else if (com.adyen.services.posregistration.RegisterDeviceResponse.RegisterDeviceStatus.AlreadyRegistered != registerDeviceResponse.getRegisterDeviceStatus()
                        && com.adyen.services.posregistration.RegisterDeviceResponse.RegisterDeviceStatus.Registered != registerDeviceResponse.getRegisterDeviceStatus()) {

                    // Any other registration status is logged and reported with the generic
                    // register error text.
                    LogDiagnose.i(tag, "status returned by the register device request was "+ registerDeviceResponse.getRegisterDeviceStatus(), DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);

                    addDeviceResponseViewModel = new Pair<AddDeviceListener.CompletedStatus , String >(AddDeviceListener.CompletedStatus.ERROR_REGISTER, context.getString(R.string.transaction_state_device_registration_error_register));
                }
                else {

                    publishProgress(new Pair<AddDeviceListener.ProcessStatus, String>(AddDeviceListener.ProcessStatus.SYNCACTION, context.getString(R.string.transaction_state_device_registration_sync_adyen)));

                    //get the synchronise action for this terminal
                    SyncActionResponse syncActionResponse = RunSyncAction.run(context, (new DevicePreferences(context)).getTerminalId());

                    // Proceeds only when a response exists and its error message is null or empty;
                    // otherwise the task ends with ERROR_SYNCACTION.
                    if (syncActionResponse != null && Text.isEmptyOrNull(syncActionResponse.getErrorMessage())) {

                        //synchronise device
                        publishProgress(new Pair<AddDeviceListener.ProcessStatus, String>(AddDeviceListener.ProcessStatus.SYNCDEVICE, context.getString(R.string.transaction_state_device_registration_sync_device)));

                        // Only a Successful sync status moves on to verification; a null response
                        // or any other status gives ERROR_SYNCDEVICE.
                        SyncDeviceResponse syncDeviceResponse = RunSyncDevice.run(deviceInfo, context);

                        if (syncDeviceResponse != null && SynchroniseResponse.SynchroniseStatus.Successful == syncDeviceResponse.getStatus()) {

                            publishProgress(new Pair<AddDeviceListener.ProcessStatus, String>(AddDeviceListener.ProcessStatus.VERIFY, context.getString(R.string.transaction_state_device_registration_verify)));

                            // The terminal is polled until it identifies again. There are at most
                            // 10 tries with a 10 s sleep after each failed one, so the wait is
                            // about 100 s at most. A try that throws also sleeps before the next
                            // try, and an interruption ends the loop.
                            int counter = 0;
                            // True only when the loop broke on an identify that returned
                            // IdentityProvided.
                            boolean devicefound = false;
                            // Holds the result of the latest try that returned without throwing; a
                            // throwing try leaves the previous value in place. It stays null if no
                            // try returned or every try returned null.
                            IdentifyPaymentDeviceResponse identifyPaymentDeviceResponse2 = null;

                            //identifypaymentdevice to see if it is available
                            while (counter++ < 10) {
                                try {
                                    // This identify call uses a different overload from the first
                                    // identify call.
                                    identifyPaymentDeviceResponse2 = RunIdentifyPaymentDevice.run(deviceInfo, context, false, false, true);

                                    // A try succeeds only with a non-null response whose status is
                                    // IdentityProvided; any other result sleeps and retries.
                                    if (identifyPaymentDeviceResponse2 != null && com.adyen.services.posregister.IdentifyPaymentDeviceResponse.Status.IdentityProvided == identifyPaymentDeviceResponse2.getStatus()) {
                                        LogDiagnose.i(tag, "device has succesfully restarted and has been found status returned by the identify payment device request was "+identifyPaymentDeviceResponse.getStatus(), DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);
                                        devicefound = true;
                                        break;
                                    }
                                    else {
                                        Thread.sleep(10000);
                                    }
                                }
                                catch (InterruptedException ie) {
                                    // Restores the interrupt flag before leaving the loop; the
                                    // checks after the loop still run on whatever response was
                                    // last kept.
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                                catch (Throwable t) {
                                    // Any other failure is logged and counted as one used try
                                    // rather than ending the task.
                                    LogDiagnose.e(tag, "error while searching for device ", t, true);
                                    try {
                                        Thread.sleep(10000);
                                    } catch (InterruptedException ie) {
                                        Thread.currentThread().interrupt();
                                        break;
                                    }
                                }

                                // Logged after every failed try, including the tenth; a successful
                                // try breaks out before reaching it.
                                LogDiagnose.i(tag, "device has not yet been restarted", DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);
                            }

                            // After the loop the outcome is decided in order: no response, SOAP
                            // error, wrong status, then devicefound. For example, if tries 1 to 9
                            // return a non-IdentityProvided status and try 10 throws, try 9's
                            // response is kept and the result is ERROR_VERIFY with its error
                            // message.
                            if (identifyPaymentDeviceResponse2 == null) {
                                LogDiagnose.i(tag, "identifyPaymentDeviceResponse2 = null", DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);

                                addDeviceResponseViewModel = new Pair<AddDeviceListener.CompletedStatus , String >(AddDeviceListener.CompletedStatus.ERROR_VERIFY, context.getString(R.string.transaction_state_device_registration_error_identify));
                            }
                            else
                            {
                                if (identifyPaymentDeviceResponse2.soaperror != null) {
                                    addDeviceResponseViewModel = new Pair<AddDeviceListener.CompletedStatus , String >(AddDeviceListener.CompletedStatus.ERROR, identifyPaymentDeviceResponse2.soaperror);

                                } else {
                                    if (com.adyen.services.posregister.IdentifyPaymentDeviceResponse.Status.IdentityProvided != identifyPaymentDeviceResponse2.getStatus()) {

                                        LogDiagnose.i(tag, "status returned by the identify payment device request was "+identifyPaymentDeviceResponse2.getStatus(), DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);

                                        addDeviceResponseViewModel = new Pair<AddDeviceListener.CompletedStatus , String >(AddDeviceListener.CompletedStatus.ERROR_VERIFY, identifyPaymentDeviceResponse2.getErrorMessage());
                                    } else {
                                        if (!devicefound) {
                                            LogDiagnose.i(tag, "device not found!", DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);

                                            addDeviceResponseViewModel = new Pair<AddDeviceListener.CompletedStatus , String >(AddDeviceListener.CompletedStatus.ERROR_VERIFY, context.getString(R.string.transaction_state_device_registration_error_verify));

                                        } else {

                                            if (lib != null) {
                                                // Asks the library to check for a configuration
                                                // update once the terminal has identified again,
                                                // before it is stored.
                                                lib.checkConfigUpdateAvailable();
                                            }

                                            //save device in database
                                            try {
                                                // Stores the device with the version and model
                                                // values taken from the first identify. The
                                                // registered and connected flags and the default
                                                // device are set only if storeDevice returns
                                                // normally.
                                                KnownDevicesDAO.getInstance().storeDevice(deviceInfo, deviceData.getTerminalApiVersion(),deviceData.getTerminalOsVersion(),deviceData.getTerminalBrandModel());
                                                deviceInfo.setRegistered(true);
                                                deviceInfo.setConnected(true);
                                                lib.setDefaultDeviceInfo(deviceInfo);
                                            }
                                            catch (UnknownDeviceIdException udie) {
                                                // When storing throws, the flags and default device
                                                // stay as they were, yet the result below is still
                                                // OK.
                                                LogDiagnose.e(tag, "Should not have gotten here", udie, true);
                                            }
                                            addDeviceResponseViewModel = new Pair<AddDeviceListener.CompletedStatus , String >(AddDeviceListener.CompletedStatus.OK, context.getString(R.string.transaction_state_device_registration_ok));
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            LogDiagnose.i(tag, "syncActionResponse status null or not successful", DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);
                            addDeviceResponseViewModel = new Pair<AddDeviceListener.CompletedStatus , String >(AddDeviceListener.CompletedStatus.ERROR_SYNCDEVICE, context.getString(R.string.transaction_state_device_registration_error_syncdevice));
                        }
                    }
                    else {
                        LogDiagnose.i(tag, "syncActionResponse has error code or is null", DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);
                        addDeviceResponseViewModel = new Pair<AddDeviceListener.CompletedStatus , String >(AddDeviceListener.CompletedStatus.ERROR_SYNCACTION, context.getString(R.string.transaction_state_device_registration_error_syncaction));
                    }
                }
            }
        }
        // Every path except the connect failure reaches this single return.
        return addDeviceResponseViewModel;
    }

    @Override
    protected void onPostExecute(Pair<AddDeviceListener.CompletedStatus, String> addDeviceResponse) {

        LogDiagnose.d(tag, "Device registration task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, true);

        // Logs status, message and device data before the listener is called, so the outcome is
        // logged even without a listener.
        LogDiagnose.d(tag, String.format("addDeviceListener.onAddDeviceComplete: %s, %s, %s", addDeviceResponse.first, addDeviceResponse.second, deviceData), DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);

        switch (addDeviceResponse.first) {
            case OK:
                if (addDeviceListener != null)
                    addDeviceListener.onAddDeviceComplete(AddDeviceListener.CompletedStatus.OK, context.getString(R.string.transaction_state_device_registration_ok), deviceData);
                break;
            default:
                if (addDeviceListener != null)
                    addDeviceListener.onAddDeviceComplete(addDeviceResponse.first, addDeviceResponse.second, deviceData);
                break;
        }
    }

    @Override
    protected void onProgressUpdate(Pair<AddDeviceListener.ProcessStatus, String>... values)
    {
        if (addDeviceListener != null) {
            Pair<AddDeviceListener.ProcessStatus, String> v = values[0];
            addDeviceListener.onProgress(v.first, v.second);
        }
    }
}
