/*
 * Turns a createTender reply into a posregister CreateTenderResponse. Each enum or number
 * conversion falls back to a default instead of failing.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import com.adyen.library.util.Util;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregister.PosResultCode;
import com.adyen.util.Text;

import org.w3c.dom.Document;

public class CreateTenderResponse extends com.adyen.services.posregister.CreateTenderResponse {

    final private static String tag = "adyen-lib-"+CreateTenderResponse.class.getSimpleName();

    /**
     * The status is read from status or, in SOAP v6 and later, createStatus. A reply without
     * either (a SOAP fault, an HTML error page) gives Error with the fault text as message.
     */
    public static CreateTenderResponse parseXml(String message) {
        CreateTenderResponse response = new CreateTenderResponse();
        Document document = (Document) XmlUtil.parseXml(message);

        String status = XmlUtil.getElementValue(document, "status");
        if (Text.isEmptyOrNull(status))
            status = XmlUtil.getElementValue(document, "createStatus");
        try {
            // valueOf throws for a null, empty or unknown name, and the catch maps all of these to
            // Error.
            response.setStatus(Status.valueOf(status));
        } catch (Exception ex) {
            response.setStatus(Status.Error);
        }

        response.setTenderReference(XmlUtil.getElementValue(document, "tenderReference"));
        response.setErrorCode(XmlUtil.getElementValue(document, "errorCode"));
        response.setErrorMessage(XmlUtil.getElementValue(document, "errorMessage"));
        // The SOAP fault text is preferred; the HTML error text is used only when no fault text
        // was found.
        if (response.getStatus() == Status.Error && Text.isEmptyOrNull(response.getErrorMessage())) {
            String error = Util.getSoapError(message);
            response.setErrorMessage(Text.isEmptyOrNull(error) ? Util.getHtmlError(message) : error);
        }

        try {
            // An absent or non-numeric value makes valueOf throw NumberFormatException, so the
            // next poll defaults to 1 second.
            response.setNextTenderStatusPollSeconds(Long.valueOf(XmlUtil.getElementValue(document, "nextTenderStatusPollSeconds")));
        } catch (Exception ex) {
            response.setNextTenderStatusPollSeconds(1L);
        }

        try {
            // An absent resultCode leaves the result code unset; only a present but unknown name
            // becomes ERROR.
            if (!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "resultCode")))
                response.setResultCode(PosResultCode.valueOf(XmlUtil.getElementValue(document, "resultCode")));
        } catch (Exception ex) {
            response.setResultCode(PosResultCode.ERROR);
        }

        response.debug();
        return response;
    }
}
