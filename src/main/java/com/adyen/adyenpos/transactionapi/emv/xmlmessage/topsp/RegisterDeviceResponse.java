/*
 * Turns a device-registration reply into a response object whose status is never null. When the
 * registerDeviceStatus element has text, it becomes the status. Otherwise the status is Failed and
 * soaperror takes the SOAP fault text, or HTML error text when no fault is found.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.text.TextUtils;

import com.adyen.library.util.Util;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Document;

public class RegisterDeviceResponse extends com.adyen.services.posregistration.RegisterDeviceResponse {

    private static final String tag = "adyen-lib-" + RegisterDeviceResponse.class.getSimpleName();

    /**
     * Set only on the Failed path, when the status element is missing or empty.
     */
    public String soaperror;

    public static RegisterDeviceResponse parseXml(String xml) {
        RegisterDeviceResponse registerDeviceResponse = new RegisterDeviceResponse();

        Document doc = ((Document) XmlUtil.parseXml(xml));

        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "registerDeviceStatus"))) {
            // Enum.valueOf needs an exact constant name and throws IllegalArgumentException
            // otherwise; nothing here catches it.
            registerDeviceResponse.setRegisterDeviceStatus(RegisterDeviceStatus.valueOf(XmlUtil.getElementValue(doc, "registerDeviceStatus")));
        } else {
            String errorMessage = Util.getSoapError(xml);
            if (TextUtils.isEmpty(errorMessage)) {// no SOAP fault found, fall back to an HTML error
                errorMessage = Util.getHtmlError(xml);
            }
            registerDeviceResponse.soaperror = errorMessage;
            // A reply without a status, such as an HTML error page, is reported as Failed rather
            // than leaving the status unset.
            registerDeviceResponse.setRegisterDeviceStatus(RegisterDeviceStatus.Failed);
        }

        registerDeviceResponse.debug();

        return registerDeviceResponse;
    }

    /**
     * fleetCode is printed here but is not read from the XML by parseXml.
     */
    public String debug() {
        String s = "";
        s += "\n\n--------------------";
        s += "\nRegisterDeviceResponse";
        s += "\n--------------------\n";

        s += "registerdevicestatus : " + getRegisterDeviceStatus() + "\n";
		s += "fleetCode : " + getFleetCode() + "\n";

        s += "--------------------\n";
        return s;
    }
}
