package com.adyen.adyenpos.registrationapi;

import android.text.TextUtils;

import com.adyen.library.util.Util;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * App registration reply. soaperror holds the fault or HTML error text when no status came back.
 */
public class RegisterAppResponse extends com.adyen.services.posregistration.RegisterAppResponse {

    private static final String tag = "adyen-lib-" + RegisterAppResponse.class.getSimpleName();

    public String soaperror;

    /**
     * Reads registerAppStatus (a RegisterAppStatus name), token, clientSideEncryptionKey and
     * currencies, whose child elements each hold one currency code. A missing status gives Failed
     * with the fault or HTML error in soaperror.
     */
    public static RegisterAppResponse parseXml(String xml) {
        RegisterAppResponse registerAppResponse = new RegisterAppResponse();

        Document doc = ((Document) XmlUtil.parseXml(xml));

        // A present status is converted with valueOf, so it must match a RegisterAppStatus
        // constant name exactly. Any other text throws IllegalArgumentException out of parseXml.
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "registerAppStatus"))) {
            registerAppResponse.setRegisterAppStatus(RegisterAppStatus.valueOf(XmlUtil.getElementValue(doc, "registerAppStatus")));
            registerAppResponse.setToken(XmlUtil.getElementValue(doc, "token"));
            registerAppResponse.setClientSideEncryptionKey(XmlUtil.getElementValue(doc, "clientSideEncryptionKey"));

            List<String> currencies = new ArrayList<String>();
            for (Node currency : XmlUtil.getChildElements(XmlUtil.getNode(doc, "currencies"))) {
                if (!Text.isEmptyOrNull(currency.getTextContent())) {
                    currencies.add(currency.getTextContent());
                }
            }
            registerAppResponse.setCurrencies(currencies);
        } else {
            String errorMessage = Util.getSoapError(xml);
            if (TextUtils.isEmpty(errorMessage)) {// no SOAP fault found, fall back to an HTML error
                errorMessage = Util.getHtmlError(xml);
            }
            registerAppResponse.soaperror = errorMessage;
            registerAppResponse.setRegisterAppStatus(RegisterAppStatus.Failed);
        }

        registerAppResponse.debug();

        return registerAppResponse;
    }

    /**
     * The token and the key are not printed.
     */
    public String debug() {
        String s = "";
        s += "\n\n--------------------";
        s += "\nRegisterAppResponse";
        s += "\n--------------------\n";

        s += "registerappstatus : " + getRegisterAppStatus() + "\n";
        s += "currencies : " + getCurrencies() + "\n";

        s += "--------------------\n";
        return s;
    }
}
