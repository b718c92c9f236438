package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Document;

/**
 * Parses the logSync reply. A missing status stays null.
 */
public class LogSyncResponse extends com.adyen.services.posregistersync.LogSyncResponse {

    private static final String tag = "adyen-lib-" + LogSyncResponse.class.getSimpleName();

    public static LogSyncResponse parseXml(String xml) {
        LogSyncResponse response = new LogSyncResponse();

        Document doc = (Document) XmlUtil.parseXml(xml);

        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "status"))) {
            // valueOf needs an exact LogSyncStatus constant name; any other text throws
            // IllegalArgumentException out of parseXml.
            response.setStatus(LogSyncStatus.valueOf(XmlUtil.getElementValue(doc, "status")));
        } else {
            response.setStatus(null);
        }

        response.debug();
        return response;
    }

    public String debug() {
        return "\n\nLogSyncResponse\nstatus : " + getStatus() + "\n";
    }
}
