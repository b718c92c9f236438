package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Document;

/**
 * Parses the diagnoseSync reply. A missing status stays null.
 */
public class DiagnoseSyncResponse extends com.adyen.services.posregistersync.DiagnoseSyncResponse {

    private static final String tag = "adyen-lib-" + DiagnoseSyncResponse.class.getSimpleName();

    public static DiagnoseSyncResponse parseXml(String xml) {
        DiagnoseSyncResponse response = new DiagnoseSyncResponse();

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
        return "\n\nDiagnoseSyncResponse\nstatus : " + getStatus() + "\n";
    }
}
