/*
 * Runs as an Android AsyncTask: doInBackground connects the device and sends the identify request
 * with the three constructor flags. When the device reports IdentityProvided, it keeps the
 * returned DeviceData. Each step is announced with publishProgress, which Android delivers to
 * onProgressUpdate on the main thread. The Pair returned by doInBackground reaches onPostExecute,
 * which passes status, message and deviceData to the listener. deviceData is the only state the
 * background step writes and the completion callback reads.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.adyen.adyenpos.DAO.KnownDevicesDAO;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunIdentifyPaymentDevice;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.IdentifyPaymentDeviceResponse;
import com.adyen.library.AddDeviceListener;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.DeviceData;
import com.adyen.library.DeviceInfo;
import com.adyen.library.R;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;

import java.io.IOException;

/**
 * Reads the identity of a device that is already added: connects it (without a device sync),
 * identifies it with the given options, and stores the versions it reports with the known device.
 * Progress and result go to the AddDeviceListener, as in DeviceRegistrationTask.
 */
public class DeviceInfoTask extends AsyncTask<TransactionData, Pair<AddDeviceListener.ProcessStatus, String>, Pair<AddDeviceListener.CompletedStatus, String>> {

    /**
     * The simple class name is appended to a fixed prefix, so log lines from this task can be told
     * apart from those of other library tasks.
     */
    private static final String tag = "adyen-lib-" + DeviceInfoTask.class.getSimpleName();

    private Context context;
    private AddDeviceListener addDeviceListener;
    private AdyenLibraryInterface lib;
    private DeviceInfo deviceInfo;
    /**
     * This flag and the two below are only forwarded, in this order, to
     * RunIdentifyPaymentDevice.run; this class gives them no other meaning.
     */
    private boolean synchroniseNow;
    private boolean installUpdateWhenAvailable;
    private boolean forceAuth;
    /**
     * Set only when the identify succeeds; null is passed to the listener otherwise.
     */
    private DeviceData deviceData;

    /**
     * Only stores its arguments; nothing is connected or sent until execute runs doInBackground.
     * The listener may be null, since both callbacks check it before use.
     */
    public DeviceInfoTask(Context context, AddDeviceListener addDeviceListener, AdyenLibraryInterface lib, DeviceInfo deviceInfo,
                          boolean synchroniseNow, boolean installUpdateWhenAvailable, boolean forceAuth) {
        this.context = context;
        this.addDeviceListener = addDeviceListener;
        this.lib = lib;
        this.deviceInfo = deviceInfo;
        this.synchroniseNow = synchroniseNow;
        this.installUpdateWhenAvailable = installUpdateWhenAvailable;
        this.forceAuth = forceAuth;
    }

    @Override
    protected Pair<AddDeviceListener.CompletedStatus, String> doInBackground(TransactionData... transactionDatas) {
        LogDiagnose.d(tag, "Device info task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, true);

        // Announced before connectDevice so the connect step is shown while that call blocks.
        publishProgress(new Pair<AddDeviceListener.ProcessStatus, String>(AddDeviceListener.ProcessStatus.PREPARING, context.getString(R.string.transaction_state_device_connect)));
        try {
            lib.connectDevice(deviceInfo, true, false);
        } catch (IOException e) {
            // A failed connection ends the task at once with ERROR; identify is not tried and
            // deviceData stays null.
            return new Pair<AddDeviceListener.CompletedStatus, String>(AddDeviceListener.CompletedStatus.ERROR, context.getString(R.string.transaction_state_error_bluetooth));
        }

        publishProgress(new Pair<AddDeviceListener.ProcessStatus, String>(AddDeviceListener.ProcessStatus.IDENTIFY, context.getString(R.string.transaction_state_device_identify)));

        IdentifyPaymentDeviceResponse response = RunIdentifyPaymentDevice.run(deviceInfo, context, synchroniseNow, installUpdateWhenAvailable, forceAuth);

        // The checks run in this order because the later two read fields of response. Null gives
        // ERROR_IDENTIFY with a fixed text. A SOAP error gives ERROR with that error text as the
        // message. Any status other than IdentityProvided gives ERROR_IDENTIFY with the device's
        // own error message.
        if (response == null) {
            return new Pair<AddDeviceListener.CompletedStatus, String>(AddDeviceListener.CompletedStatus.ERROR_IDENTIFY, context.getString(R.string.transaction_state_device_registration_error_identify));
        } else if (response.soaperror != null) {
            return new Pair<AddDeviceListener.CompletedStatus, String>(AddDeviceListener.CompletedStatus.ERROR, response.soaperror);
        } else if (com.adyen.services.posregister.IdentifyPaymentDeviceResponse.Status.IdentityProvided != response.getStatus()) {
            LogDiagnose.i(tag, "status returned by the identify payment device request was " + response.getStatus(), DiagnoseSyncRequest.EventType.BOARDING_DEVICE, true);
            return new Pair<AddDeviceListener.CompletedStatus, String>(AddDeviceListener.CompletedStatus.ERROR_IDENTIFY, response.getErrorMessage());
        }

        deviceData = response.toDeviceData();

        // Only an added device is stored again, with the versions it reports now.
        if (deviceInfo.isRegistered()) {
            KnownDevicesDAO.getInstance().storeDevice(deviceInfo, deviceData.getTerminalApiVersion(), deviceData.getTerminalOsVersion(), deviceData.getTerminalBrandModel());
            // The in-memory deviceInfo is updated to match what was just stored; the brand model
            // is stored but not copied onto it.
            deviceInfo.setApiVersion(deviceData.getTerminalApiVersion());
            deviceInfo.setOsVersion(deviceData.getTerminalOsVersion());
        }
        return new Pair<AddDeviceListener.CompletedStatus, String>(AddDeviceListener.CompletedStatus.OK, context.getString(R.string.success));
    }

    @Override
    protected void onPostExecute(Pair<AddDeviceListener.CompletedStatus, String> result) {
        // Logged before the listener is called; on every error path deviceData prints as null.
        LogDiagnose.d(tag, String.format("addDeviceListener.onAddDeviceComplete: %s, %s, %s", result.first, result.second, deviceData), DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, true);
        if (addDeviceListener != null) {
            addDeviceListener.onAddDeviceComplete(result.first, result.second, deviceData);
        }
    }

    @Override
    protected void onProgressUpdate(Pair<AddDeviceListener.ProcessStatus, String>... values) {
        if (addDeviceListener != null) {
            // Only the first value is read; each publishProgress call in this task passes exactly
            // one pair.
            addDeviceListener.onProgress(values[0].first, values[0].second);
        }
    }
}
