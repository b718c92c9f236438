/*
 * Builds an UpdateTenderResponse from the device's XML reply by parsing it once into a DOM
 * Document and copying the tender reference, request reference, result code and next poll interval
 * into a new object, which is then logged through debug before being returned.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregister.UpdateResultCodes;
import com.adyen.util.Text;

import org.w3c.dom.Document;

public class UpdateTenderResponse extends com.adyen.services.posregister.UpdateTenderResponse {

    final private static String tag = "adyen-lib-"+UpdateTenderResponse.class.getSimpleName();

    /**
     * A missing resultCode leaves it null; a name that is not an UpdateResultCodes constant
     * gives UpdateFailed.
     */
    public static UpdateTenderResponse parseXml(String message) {
        UpdateTenderResponse response = new UpdateTenderResponse();
        Document document = (Document) XmlUtil.parseXml(message);

        response.setTenderReference(XmlUtil.getElementValue(document, "tenderReference"));
        response.setRequestReference(XmlUtil.getElementValue(document, "requestReference"));
        try {
            if (!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "resultCode")))
                response.setResultCode(UpdateResultCodes.valueOf(XmlUtil.getElementValue(document, "resultCode")));
        } catch (Exception ex) {
            // Any exception from the result-code block ends up here, including the
            // IllegalArgumentException that valueOf throws for an unknown name.
            response.setResultCode(UpdateResultCodes.UpdateFailed);
        }
        try {
            // A missing or non-numeric value makes Long.valueOf throw, so the interval falls back
            // to 1; for example, "abc" gives 1.
            response.setNextTenderStatusPollSeconds(Long.valueOf(XmlUtil.getElementValue(document, "nextTenderStatusPollSeconds")));
        } catch (Exception ex) {
            response.setNextTenderStatusPollSeconds(1L);
        }

        response.debug();
        return response;
    }
}
