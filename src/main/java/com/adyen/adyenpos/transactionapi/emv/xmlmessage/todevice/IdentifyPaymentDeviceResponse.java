/*
 * Parses an identifyPaymentDevice reply into the posregister response, tolerating absent or
 * malformed values, and reshapes it as DeviceData for listeners. parseXml reads the status, the
 * terminal's identity and version fields, the upgrade progress counters, an optional
 * additionalData map and a currency list kept in this class. toDeviceData then copies those
 * values. It derives the unconfirmed batch count and the allowed merchant accounts from entries of
 * additionalData.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import com.adyen.library.DeviceData;
import com.adyen.library.util.XmlMap;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class IdentifyPaymentDeviceResponse extends com.adyen.services.posregister.IdentifyPaymentDeviceResponse {

    final private static String tag = "adyen-lib-"+IdentifyPaymentDeviceResponse.class.getSimpleName();

    /** The fault or HTML error text, set by the caller when no status came back. */
    public String soaperror;

    /**
     * Starts empty and only grows in parseXml, so getCurrencies never returns null.
     */
    private List<String> currencies = new ArrayList<String>();

    /**
     * The status is read from status or, in SOAP v6 and later, identifyStatus; a missing or
     * unknown name leaves it null, which the caller treats as an error reply.
     */
    public static IdentifyPaymentDeviceResponse parseXml(String message) {
        IdentifyPaymentDeviceResponse response = new IdentifyPaymentDeviceResponse();
        Document document = (Document) XmlUtil.parseXml(message);

        String status = XmlUtil.getElementValue(document, "status");
        if (Text.isEmptyOrNull(status))
            status = XmlUtil.getElementValue(document, "identifyStatus");
        // An empty status skips the assignment entirely; only a non-empty name that matches no
        // Status constant reaches the catch.
        try {
            if (!Text.isEmptyOrNull(status))
                response.setStatus(Status.valueOf(status));
        } catch (Exception ex) {
            response.setStatus(null);
        }

        response.setErrorMessage(XmlUtil.getElementValue(document, "errorMessage"));
        response.setTerminalConfiguredName(XmlUtil.getElementValue(document, "terminalConfiguredName"));
        response.setTerminalMacAddress(XmlUtil.getElementValue(document, "terminalMacAddress"));
        response.setTerminalId(XmlUtil.getElementValue(document, "terminalId"));
        response.setTerminalBrand(XmlUtil.getElementValue(document, "terminalBrand"));
        response.setTerminalType(XmlUtil.getElementValue(document, "terminalType"));
        response.setTerminalSerialNumber(XmlUtil.getElementValue(document, "terminalSerialNumber"));
        response.setTerminalApiVersion(XmlUtil.getElementValue(document, "terminalApiVersion"));
        response.setTerminalApiVersionUpgrade(XmlUtil.getElementValue(document, "terminalApiVersionUpgrade"));
        response.setTerminalOsVersion(XmlUtil.getElementValue(document, "terminalOsVersion"));
        response.setTerminalHardwareVersion(XmlUtil.getElementValue(document, "terminalHardwareVersion"));
        try {
            // Integer.parseInt throws NumberFormatException on a missing or non-numeric value, and
            // the catch turns that into 0; the install order below works the same way.
            response.setUpgradeBytesReceived(Integer.parseInt(XmlUtil.getElementValue(document, "upgradeBytesReceived")));
        } catch (Exception ex) {
            response.setUpgradeBytesReceived(0);
        }
        try {
            response.setUpgradeLastReceivedInstallOrder(Integer.parseInt(XmlUtil.getElementValue(document, "upgradeLastReceivedInstallOrder")));
        } catch (Exception ex) {
            response.setUpgradeLastReceivedInstallOrder(0);
        }

        // additionalData stays unset when the element is missing, which is why
        // getUnconfirmedBatches and getDeviceAllowedMerchantAccounts must cope with a null map.
        Node nAdditionalData = XmlUtil.getNode(document, "additionalData");
        if (nAdditionalData != null)
            response.setAdditionalData(XmlMap.parseXml(nAdditionalData));

        // Each currency is a child of the currencies node.
        for (Node nCurrency : XmlUtil.getChildElements(XmlUtil.getNode(document, "currencies"))) {
            // Blank entries are dropped; for example, a currencies element holding EUR, an empty
            // child and USD gives the list [EUR, USD].
            if (!Text.isEmptyOrNull(nCurrency.getTextContent()))
                response.currencies.add(nCurrency.getTextContent());
        }

        response.debug();
        return response;
    }

    /** The terminal's identity as the boarding and device-info listeners receive it. */
    public DeviceData toDeviceData() {
        DeviceData deviceData = new DeviceData();
        deviceData.setTerminalId(getTerminalId());
        deviceData.setTerminalApiVersion(getTerminalApiVersion());
        // DeviceData's brand model is taken from the terminal type, not the brand.
        deviceData.setTerminalBrandModel(getTerminalType());
        deviceData.setTerminalBrand(getTerminalBrand());
        deviceData.setTerminalConfiguredName(getTerminalConfiguredName());
        deviceData.setTerminalMacAddress(getTerminalMacAddress());
        deviceData.setTerminalSerialNumber(getTerminalSerialNumber());
        deviceData.setTerminalApiVersionUpgrade(getTerminalApiVersionUpgrade());
        deviceData.setTerminalUpgradeBytesReceived(getUpgradeBytesReceived());
        deviceData.setTerminalUpgradeLastReceivedInstallOrder(getUpgradeLastReceivedInstallOrder());
        deviceData.setTerminalOsVersion(getTerminalOsVersion());
        deviceData.setTerminalHardwareVersion(getTerminalHardwareVersion());
        deviceData.setSupportedCurrencies(getCurrencies());
        // Both values come from additionalData through the helpers below, so a reply without that
        // map gives 0 batches and an empty account list.
        deviceData.setUnconfirmedBatches(getUnconfirmedBatches());
        deviceData.setTerminalMerchantAccounts(getDeviceAllowedMerchantAccounts());
        return deviceData;
    }

    public List<String> getCurrencies() {
        return currencies;
    }

    /** The UnconfirmedBatches entry of additionalData; 0 when absent or not a number. */
    public int getUnconfirmedBatches() {
        try {
            // Failures are caught rather than checked. A null map raises NullPointerException and
            // a missing or malformed entry raises NumberFormatException; for example, an entry of
            // 3 returns 3 while abc returns 0.
            return Integer.parseInt(getAdditionalData().get("UnconfirmedBatches"));
        } catch (Exception ex) {
            return 0;
        }
    }

    /** The comma separated DeviceAllowedMerchantAccounts entry of additionalData. */
    public List<String> getDeviceAllowedMerchantAccounts() {
        // A new list on every call, empty when the map or the entry is missing.
        List<String> accounts = new ArrayList<String>();
        if (getAdditionalData() != null && !Text.isEmptyOrNull(getAdditionalData().get("DeviceAllowedMerchantAccounts"))) {
            // Each piece is trimmed and split drops trailing empty pieces, so "accA, accB," gives
            // [accA, accB]; an empty piece in the middle, as in a,,b, stays as an empty string.
            for (String account : getAdditionalData().get("DeviceAllowedMerchantAccounts").split(",")) {
                accounts.add(account.trim());
            }
        }
        return accounts;
    }
}
