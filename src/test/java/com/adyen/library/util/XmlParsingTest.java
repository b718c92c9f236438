/*
 * Feeds hand-built SOAP envelopes to the three parseXml methods and checks which fields each
 * fills, which defaults it gives for missing elements, and how it reports a soap:Fault in place of
 * a normal body. Each test wraps a body between ENV and END, so every parser gets a complete
 * envelope. No network or terminal is involved. The tests run under the Robolectric runner.
 */
package com.adyen.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adyen.adyenpos.payment.MotoPaymentResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.StatusTenderResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncActionResponse;
import com.adyen.services.posregister.PosResultCode;
import com.adyen.services.posregister.ReceiptLine;
import com.adyen.services.posregister.TenderStates;
import com.adyen.services.posregistersync.SyncActionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The SOAP replies job 10 reads: the terminal's statusTender and the PSP's authorise and syncAction. */
@RunWith(RobolectricTestRunner.class)
public class XmlParsingTest {

    /**
     * The soap prefix is bound here, once for all bodies, so a fault body can use soap:Fault
     * without declaring the namespace again.
     */
    private static final String ENV = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
    private static final String END = "</soap:Body></soap:Envelope>";

    @Test
    public void statusTenderReadsReceiptsAndAdditionalDataWithDefaults() {
        // The body mixes present, empty and missing elements to pin each case. Three
        // additionalData entries go in, but the one with an empty key is dropped, which leaves a
        // map of two. The entry with an empty value is kept as an empty string.
        StatusTenderResponse r = StatusTenderResponse.parseXml(ENV
                + "<ns1:statusTenderResponse xmlns:ns1=\"http://posregister.services.adyen.com\"><ns1:response>"
                + "<ns1:tenderReference>T1</ns1:tenderReference><ns1:state>APPROVED</ns1:state>"
                + "<ns1:resultCode>APPROVED</ns1:resultCode>"
                + "<ns1:additionalData><entry><key>cardSummary</key><value>1111</value></entry>"
                + "<entry><key>posEntryMode</key><value/></entry><entry><key></key><value>x</value></entry></ns1:additionalData>"
                + "<ns1:merchantReceipt><ns1:header><ns1:ReceiptLine><ns1:name>Shop</ns1:name><ns1:value>Rome</ns1:value>"
                + "<ns1:position>2</ns1:position><ns1:mustPrint>true</ns1:mustPrint><ns1:format>Emphasis</ns1:format>"
                + "</ns1:ReceiptLine></ns1:header><ns1:content><ns1:ReceiptLine><ns1:name>Total</ns1:name></ns1:ReceiptLine>"
                + "<ns1:ReceiptLine><ns1:value>EUR 12.50</ns1:value></ns1:ReceiptLine></ns1:content></ns1:merchantReceipt>"
                + "</ns1:response></ns1:statusTenderResponse>" + END);

        assertEquals("T1", r.getTenderReference());
        assertEquals(TenderStates.APPROVED, r.getState());
        assertEquals(PosResultCode.APPROVED, r.getResultCode());
        // A missing authCode reads as an empty string, not null, while a missing poll interval
        // falls back to 1 rather than 0.
        assertEquals("", r.getAuthCode());
        assertEquals(1L, r.getNextTenderStatusPollSeconds());
        assertEquals(2, r.getAdditionalData().size());
        assertEquals("1111", r.getAdditionalData().get("cardSummary"));
        assertEquals("", r.getAdditionalData().get("posEntryMode"));
        // A missing receipt element gives null, not an empty receipt. Inside a receipt that is
        // present, a missing footer is null too.
        assertNull(r.getCardHolderReceipt());
        assertNull(r.getMerchantReceipt().getFooter());
        ReceiptLine head = r.getMerchantReceipt().getHeader().get(0);
        assertEquals("Shop Rome 2 true Emphasis", head.getName() + " " + head.getValue() + " " + head.getPosition()
                + " " + head.getMustPrint() + " " + head.getFormat());
        List<ReceiptLine> content = r.getMerchantReceipt().getContent();
        assertEquals(2, content.size());
        // The first content line has only a name. The joined string shows the defaults of a
        // ReceiptLine: an empty value (nothing after the bar), position 0, mustPrint false and
        // format Normal.
        assertEquals("Total| 0 false Normal", content.get(0).getName() + "|" + content.get(0).getValue() + " "
                + content.get(0).getPosition() + " " + content.get(0).getMustPrint() + " " + content.get(0).getFormat());
        assertEquals("EUR 12.50", content.get(1).getValue());
    }

    @Test
    public void statusTenderMapsUnknownNamesToErrorAndReadsFaults() {
        // This body has no namespace prefix, yet it is read like the prefixed one. Unknown enum
        // names such as LOST_IN_SPACE and MAYBE map to ERROR instead of failing the parse.
        StatusTenderResponse r = StatusTenderResponse.parseXml(ENV + "<statusTenderResponse><tenderReference>T2</tenderReference>"
                + "<state>LOST_IN_SPACE</state><resultCode>MAYBE</resultCode><nextTenderStatusPollSeconds>3"
                + "</nextTenderStatusPollSeconds></statusTenderResponse>" + END);
        assertEquals(TenderStates.ERROR, r.getState());
        assertEquals(PosResultCode.ERROR, r.getResultCode());
        assertEquals(3L, r.getNextTenderStatusPollSeconds());
        // With no additionalData element the map is null. This differs from the empty-string
        // default that a missing authCode gets.
        assertNull(r.getAdditionalData());

        // For statusTender, a fault's faultstring lands in refusalReason, and the fields of a
        // normal reply stay null.
        StatusTenderResponse fault = StatusTenderResponse.parseXml(ENV + "<soap:Fault><faultcode>soap:Server</faultcode>"
                + "<faultstring>Tender not found</faultstring></soap:Fault>" + END);
        assertEquals("Tender not found", fault.getRefusalReason());
        assertNull(fault.getTenderReference());
        assertNull(fault.getState());
    }

    @Test
    public void pspRepliesReadResultsAndFaults() {
        MotoPaymentResponse paid = MotoPaymentResponse.parseXml(ENV + "<ns1:authoriseResponse xmlns:ns1=\"http://payment.services.adyen.com\">"
                + "<ns1:paymentResult><additionalData><entry><key>cardBin</key><value>411111</value></entry></additionalData>"
                + "<authCode>0123</authCode><pspReference>8812</pspReference><refusalReason/><resultCode>Authorised</resultCode>"
                + "</ns1:paymentResult></ns1:authoriseResponse>" + END);
        // The empty refusalReason element becomes an empty string, which is why the expected text
        // ends in a space after the auth code.
        assertEquals("8812 Authorised 0123 ", paid.getPspReference() + " " + paid.getResultCode() + " "
                + paid.getAuthCode() + " " + paid.getRefusalReason());
        assertEquals("411111", paid.getAdditionalData().get("cardBin"));

        // For the authorise reply a fault is reported through getError instead, and pspReference
        // stays null.
        MotoPaymentResponse fault = MotoPaymentResponse.parseXml(ENV + "<soap:Fault><faultcode>soap:Server</faultcode>"
                + "<faultstring>security 010 Not allowed</faultstring></soap:Fault>" + END);
        assertNull(fault.getPspReference());
        assertEquals("security 010 Not allowed", fault.getError());

        SyncActionResponse sync = SyncActionResponse.parseXml(ENV + "<ns1:syncActionResponse xmlns:ns1=\"http://posregistersync.services.adyen.com\">"
                + "<ns1:response><ns1:batchActionList><ns1:SyncActionItem><ns1:terminalId>P400-1</ns1:terminalId>"
                + "<ns1:batchId>7</ns1:batchId><ns1:action>DELETE</ns1:action></ns1:SyncActionItem></ns1:batchActionList>"
                + "<ns1:pspReference>9913</ns1:pspReference></ns1:response></ns1:syncActionResponse>" + END);
        assertEquals("9913", sync.getPspReference());
        // A missing errorCode reads as an empty string, and a missing updateList reads as null.
        assertEquals("", sync.getErrorCode());
        SyncActionItem item = sync.getBatchActionList().get(0);
        assertEquals("P400-1/7/DELETE", item.getTerminalId() + "/" + item.getBatchId() + "/" + item.getAction());
        assertNull(sync.getUpdateList());

        SyncActionResponse refused = SyncActionResponse.parseXml(ENV + "<soap:Fault><faultcode>soap:Client</faultcode>"
                + "<faultstring>Unknown terminal</faultstring></soap:Fault>" + END);
        // For syncAction the fault text goes to errorMessage, and pspReference becomes empty
        // rather than null, unlike the other two reply types.
        assertEquals("Unknown terminal", refused.getErrorMessage());
        assertTrue(refused.getPspReference().isEmpty());
    }
}
