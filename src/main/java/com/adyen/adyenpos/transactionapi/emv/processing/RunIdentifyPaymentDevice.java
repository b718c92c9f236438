package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.text.TextUtils;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.IdentifyPaymentDeviceRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.IdentifyPaymentDeviceResponse;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.DeviceInfo;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregister.PaymentDeviceOption;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to execute IdentifyPaymentDevice xml message
 */
public class RunIdentifyPaymentDevice {

    private static final String tag = "adyen-lib-" + RunIdentifyPaymentDevice.class.getSimpleName();

    /**
     * Main run method
     *
     * @param deviceInfo object containing terminal information
     * @param context Android context
     * @param forceauth override isAuthenticated check only used for new pairings
     * @return IdentifyPaymentDeviceResponse
     */
    public static IdentifyPaymentDeviceResponse run(DeviceInfo deviceInfo, Context context, boolean forceauth) {
        IdentifyPaymentDeviceRequest request = createIdentifyPaymentDeviceRequest(context);
        return run(request, deviceInfo, context, forceauth);
    }

    /**
     * Handle upgrade with update now request
     *
     * @param deviceInfo object containing terminal information
     * @param context Android context
     * @param synchroniseNow flag indicating to do synchronize (send reports)
     * @param installUpdateWhenAvailable flag indicating to install upgrade
     * @param forceauth override isAuthenticated check, only needed for new pairings
     * @return IdentifyPaymentDeviceResponse the response
     */
    public static IdentifyPaymentDeviceResponse run(DeviceInfo deviceInfo, Context context,
                                                    boolean synchroniseNow, boolean installUpdateWhenAvailable,
                                                    boolean forceauth) {
        IdentifyPaymentDeviceRequest request = createIdentifyPaymentDeviceRequest(context);
        if (synchroniseNow || installUpdateWhenAvailable) {
            List<PaymentDeviceOption> options = new ArrayList<>();
            if (synchroniseNow) {
                options.add(PaymentDeviceOption.SynchroniseNow);
            }
            if (installUpdateWhenAvailable) {
                options.add(PaymentDeviceOption.InstallUpdateWhenAvailable);
            }
            request.setOptions(options);
        }

        IdentifyPaymentDeviceResponse response = run(request, deviceInfo, context, forceauth);

        // Update sdk about the latest version
        if (response != null && response.getTerminalApiVersion() != null) {
            ApplicationVersionPaymentDevice version = new ApplicationVersionPaymentDevice(response.getTerminalApiVersion());
            version.setBrandModel(String.format("%s%s", response.getTerminalBrand(), response.getTerminalType()));
            version.setTerminalId(response.getTerminalId());
            SyncActionDAO.getInstance().storeTerminalVersion(version);
        }

        return response;
    }

    /**
     * @param request IdentifyPaymentDeviceRequest
     * @param context Android context
     * @param forceauth override isAuthenticated check, only needed for new pairings
     * @return IdentifyPaymentDeviceResponse
     */
    private static IdentifyPaymentDeviceResponse run(IdentifyPaymentDeviceRequest request, DeviceInfo deviceInfo,
                                                     Context context, boolean forceauth) {
        IdentifyPaymentDeviceResponse response = new IdentifyPaymentDeviceResponse();
        String responseXml = null;

        try {
            // Build and execute SOAP config request
            responseXml = (String) RunSoapRequest.exchangeWithDevice("identifyPaymentDevice", request.getXmlMessage(context), deviceInfo, context, forceauth);

            // Create response object
            response = IdentifyPaymentDeviceResponse.parseXml(responseXml);
            if (response != null && response.getStatus() != null) {
                processResults(response, context);
            } else {
                if (response == null) {
                    response = new IdentifyPaymentDeviceResponse();
                }
                checkErrors(response, responseXml, null);
            }
        } catch (Exception e) {
            LogDiagnose.e(tag, "ERROR: ", e, true);
            checkErrors(response, responseXml, e.getMessage());
        }

        return response;
    }

    /**
     * Creates an IdentifyPaymentDevice xml message
     * @return IdentifyPaymentDeviceRequest
     */
    private static IdentifyPaymentDeviceRequest createIdentifyPaymentDeviceRequest(Context context){
        DevicePreferences devicePreferences = new DevicePreferences(context);
        IdentifyPaymentDeviceRequest req = new IdentifyPaymentDeviceRequest();

        req.setMerchantAccount(new Preferences(context).getMerchantAccount());
        // New MAC address
        req.setPosRegisterMacAddress(devicePreferences.getMacAddress());
        // New configuration information, e.g. hostname for a Pos device
        req.setPosRegisterConfiguredName(devicePreferences.getConfiguredName());
        return req;
    }

    /**
     * Try to extract a relevant error from the soap response
     * @param response IdentifyPaymentDeviceResponse the response to sync
     * @param responseXml String the raw response xml
     * @param message String the exception message
     */
    private static void checkErrors(IdentifyPaymentDeviceResponse response, String responseXml, String message) {
        String error = Util.getSoapError(responseXml);
        if (TextUtils.isEmpty(error)) error = Util.getHtmlError(responseXml);
        if (error == null) {
            error = Util.extractExceptionMessage(message);
            response.setErrorMessage(error);
            response.setStatus(com.adyen.services.posregister.IdentifyPaymentDeviceResponse.Status.Error);
        } else {
            response.soaperror = error;
        }
    }

    /**
     * Processes the response;
     * - stores the terminal details in the device preferences
     * @param response IdentifyPaymentDeviceResponse
     * @param context Android context
     */
    private static void processResults(IdentifyPaymentDeviceResponse response, Context context) {
        DevicePreferences devicePreferences = new DevicePreferences(context);

        if (!Text.isEmptyOrNull(response.getTerminalConfiguredName())) {
            devicePreferences.setConfiguredName(response.getTerminalConfiguredName());
        }
        if (!Text.isEmptyOrNull(response.getTerminalMacAddress())) {
            devicePreferences.setMacAddress(response.getTerminalMacAddress());
        }
        if (!Text.isEmptyOrNull(response.getTerminalId())) {
            devicePreferences.setTerminalId(response.getTerminalId());
        }
        if (!Text.isEmptyOrNull(response.getTerminalBrand())) {
            devicePreferences.setBrand(response.getTerminalBrand());
        }
        if (!Text.isEmptyOrNull(response.getTerminalType())) {
            devicePreferences.setBrandModel(response.getTerminalType());
        }
        if (!Text.isEmptyOrNull(response.getTerminalSerialNumber())) {
            devicePreferences.setSerialNumber(response.getTerminalSerialNumber());
        }
        if (!Text.isEmptyOrNull(response.getTerminalApiVersion())) {
            devicePreferences.setApiVersion(response.getTerminalApiVersion());
        }
        if (!Text.isEmptyOrNull(response.getTerminalApiVersionUpgrade())) {
            devicePreferences.setApiVersionUpgrade(response.getTerminalApiVersionUpgrade());
        }
        if (response.getUpgradeBytesReceived() != 0) {
            devicePreferences.setUpgradeBytesReceived(response.getUpgradeBytesReceived());
        }
        if (response.getUpgradeLastReceivedInstallOrder() != 0) {
            devicePreferences.setUpgradeLastReceivedInstallOrder(response.getUpgradeLastReceivedInstallOrder());
            // Setting last received -> set last sent to zero as it is the latest running sender
            devicePreferences.setUpgradeLastSentInstallOrder(0);
            // And Reset the silentProcessFailureCount
            devicePreferences.setSilentProcessFailureCount(0);

        }
        if (!Text.isEmptyOrNull(response.getTerminalOsVersion())) {
            devicePreferences.setOsVersion(response.getTerminalOsVersion());
        }
        if (!Text.isEmptyOrNull(response.getTerminalHardwareVersion())) {
            devicePreferences.setHardwareVersion(response.getTerminalHardwareVersion());
        }
        if (response.getAdditionalData() != null) {
            // Retrieve the number of batches that the PaymentDevice has not yet confirmed receiving ..
            if (response.getAdditionalData().containsKey("UnconfirmedBatches")) {
                devicePreferences.setUnconfirmedBatches(Integer.parseInt((String)response.getAdditionalData().get("UnconfirmedBatches")));
            }
            //retrieve SoapVersion
            if (response.getAdditionalData().containsKey("SoapVersion")) {
                devicePreferences.setSoapVersion((String)response.getAdditionalData().get("SoapVersion"));
            }
            //retrieve Update Available
            if (response.getAdditionalData().containsKey("UpdateAvailable")) {
                devicePreferences.setPreference("DEVICE_UPDATE_AVAILABLE_KEY",(String)response.getAdditionalData().get("UpdateAvailable"));
            }
            //retrieve Printer Width
            if (response.getAdditionalData().containsKey("PrinterWidthInPixels")) {
                devicePreferences.setPreference("DEVICE_PRINTER_WIDTH_KEY",(String)response.getAdditionalData().get("PrinterWidthInPixels"));
            }
            //retrieve Merchant account info from terminal - when in multiple shopper mode
            if (response.getAdditionalData().containsKey("DeviceAllowedMerchantAccounts")) {
                devicePreferences.setPreference(
                        "DEVICE_TERMINAL_MERCHANT_ACCOUNTS",
                        (String) response.getAdditionalData().get(
                                "DeviceAllowedMerchantAccounts"
                        )
                );
            }
        }
    }
}
