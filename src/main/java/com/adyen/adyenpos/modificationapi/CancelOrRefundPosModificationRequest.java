/*
 * Builds the SOAP request for a point-of-sale modification from fields inherited from the
 * superclass, using an operation element name chosen at construction. getXmlMessage streams the
 * envelope through an XmlPull serializer into a StringWriter and returns the text. If any step
 * throws, it returns an empty string instead. After either outcome it logs the XML and calls
 * debug. toString and debug return the same one-line summary of merchant account, amount and
 * references.
 */
package com.adyen.adyenpos.modificationapi;

import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.payment.PosCancelOrRefundModificationRequest;
import com.adyen.util.Text;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class CancelOrRefundPosModificationRequest extends PosCancelOrRefundModificationRequest
{
	/**
	 * Log tag passed to LogDiagnose when serialization throws.
	 */
	private static final String tag = "adyen-lib-" + CancelOrRefundPosModificationRequest.class.getSimpleName();

    /**
     * Local name of the element that wraps modificationRequest inside the SOAP body; the same
     * value opens and closes that element, and it also decides whether an amount is written.
     */
    private String operation;

    public CancelOrRefundPosModificationRequest(String operation){
        this.operation = operation;
    }

	/**
	 * Builds the SOAP message for this modification request.
	 * 
	 * @return the XML message, or an empty string if it could not be built
	 */
	public String getXmlMessage()
	{
		// Stays empty unless every serializer call succeeds, so callers get either a complete
		// envelope or "" and never partial XML.
		String xml = "";

		// namespaces
		String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
		String NS_XSD = "http://www.w3.org/2001/XMLSchema";
		String NS_XSI = "http://www.w3.org/2001/XMLSchema-instance";

		String NS_SERVICES = "http://payment.services.adyen.com";
		String NS_COMMON = "http://common.services.adyen.com";

		// Outgoing XML ----------------------------
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		try
		{
			serializer.setOutput(stringWriter);
			serializer.startDocument("UTF-8", true);
			// setPrefix binds a prefix for the next element started, so all five prefixes are
			// declared on Envelope and reused by every nested element in those namespaces.
			serializer.setPrefix("soap", NS_SOAP);
			serializer.setPrefix("xsd", NS_XSD);
			serializer.setPrefix("xsi", NS_XSI);
			serializer.setPrefix("ns0", NS_SERVICES);
			serializer.setPrefix("ns1", NS_COMMON);
			serializer.startTag(NS_SOAP, "Envelope");
			serializer.startTag(NS_SOAP, "Body");
			// The wrapper element is named by the constructor argument rather than fixed, so one
			// class serves several operations.
			serializer.startTag(NS_SERVICES, this.operation);
			serializer.startTag(NS_SERVICES, "modificationRequest");
			serializer.startTag(NS_SERVICES, "merchantAccount").text(getMerchantAccount()).endTag(NS_SERVICES, "merchantAccount");
	        // originalReference is always emitted; when the reference is empty or null the element
	        // is written with no text rather than left out.
	        serializer.startTag(NS_SERVICES, "originalReference");

            if (!Text.isEmptyOrNull(getOriginalReference()))
            {
                serializer.text(getOriginalReference());
            }

            serializer.endTag(NS_SERVICES, "originalReference");

			// Unlike originalReference, reference is left out entirely when it is empty or null.
			if (!Text.isEmptyOrNull(getReference()))
			{
				serializer.startTag(NS_SERVICES, "reference").text(getReference()).endTag(NS_SERVICES, "reference");
			}

            // The comparison ignores case, so "CancelOrRefund" or "CANCELORREFUND" also skips the
            // amount; for any other operation the amount is written only when one is set.
            if(!"cancelOrRefund".equalsIgnoreCase(this.operation)){
                if(getModificationAmount() != null){
                    serializer.startTag(NS_SERVICES, "modificationAmount");
                    serializer.startTag(NS_COMMON, "currency").text(getModificationAmount().getCurrency()).endTag(NS_COMMON, "currency");
                    // currency and value are in the common namespace while their wrapper is in the
                    // services namespace; the value is the long printed in decimal, e.g. 1250
                    // becomes "1250".
                    serializer.startTag(NS_COMMON, "value").text(Long.toString(getModificationAmount().getValue())).endTag(NS_COMMON, "value");
                    serializer.endTag(NS_SERVICES, "modificationAmount");
                }
            }

			// When posRequestData is present, all eight child elements are written in this fixed
			// order, each left empty when its value is blank, so the element set never varies.
			if (getPosRequestData() != null)
			{
				serializer.startTag(NS_SERVICES, "posRequestData");
				serializer.startTag(NS_SERVICES, "amountAuthorised");
				if (!Text.isEmptyOrNull(getPosRequestData().getAmountAuthorised()))
				{
					serializer.text(getPosRequestData().getAmountAuthorised());
				}
				serializer.endTag(NS_SERVICES, "amountAuthorised");

				serializer.startTag(NS_SERVICES, "originatorsTransactionReference");
				if (!Text.isEmptyOrNull(getPosRequestData().getOriginatorsTransactionReference()))
				{
					serializer.text(getPosRequestData().getOriginatorsTransactionReference());
				}
				serializer.endTag(NS_SERVICES, "originatorsTransactionReference");

				serializer.startTag(NS_SERVICES, "srcId");
				if (!Text.isEmptyOrNull(getPosRequestData().getSrcId()))
				{
					serializer.text(getPosRequestData().getSrcId());
				}
				serializer.endTag(NS_SERVICES, "srcId");

				serializer.startTag(NS_SERVICES, "tenderReference");
				if (!Text.isEmptyOrNull(getPosRequestData().getTenderReference()))
				{
					serializer.text(getPosRequestData().getTenderReference());
				}
				serializer.endTag(NS_SERVICES, "tenderReference");

				serializer.startTag(NS_SERVICES, "terminalIdentification");
				if (!Text.isEmptyOrNull(getPosRequestData().getTerminalIdentification()))
				{
					serializer.text(getPosRequestData().getTerminalIdentification());
				}
				serializer.endTag(NS_SERVICES, "terminalIdentification");

				serializer.startTag(NS_SERVICES, "transactionType");
				if (!Text.isEmptyOrNull(getPosRequestData().getTransactionType()))
				{
					serializer.text(getPosRequestData().getTransactionType());
				}
				serializer.endTag(NS_SERVICES, "transactionType");

				serializer.startTag(NS_SERVICES, "trxRefNum");
				if (!Text.isEmptyOrNull(getPosRequestData().getTrxRefNum()))
				{
					serializer.text(getPosRequestData().getTrxRefNum());
				}
				serializer.endTag(NS_SERVICES, "trxRefNum");

				serializer.startTag(NS_SERVICES, "uniqueTerminalId");
				if (!Text.isEmptyOrNull(getPosRequestData().getUniqueTerminalId()))
				{
					serializer.text(getPosRequestData().getUniqueTerminalId());
				}
				serializer.endTag(NS_SERVICES, "uniqueTerminalId");

				serializer.endTag(NS_SERVICES, "posRequestData");
			}
			// Tags close in the reverse order they were opened, with the same namespace and name,
			// which the serializer requires.
			serializer.endTag(NS_SERVICES, "modificationRequest");
			serializer.endTag(NS_SERVICES, this.operation);
			serializer.endTag(NS_SOAP, "Body");
			serializer.endTag(NS_SOAP, "Envelope");
			// endDocument flushes the serializer, so the writer is read only after it.
			serializer.endDocument();
			xml = stringWriter.toString();
		}
		catch (Exception e)
		{
			// On any exception the failure is logged and xml keeps its empty value.
			LogDiagnose.e(tag, "", e, false);
		}

		// log xml (for development)
		XmlUtil.logPrettyXml(xml);

		// log object (for development)
		debug();

		// Reached after the logging calls whether or not serialization failed.
		return xml;
	}

	@Override
	public String toString()
	{
		// Delegates to debug so string conversion and debug output match.
		return debug();
	}

	public String debug()
	{
		// The summary covers the merchant account, amount and both references only; the operation
		// and posRequestData are not included, and the amount appears through its own toString.
		String s = "\nCancelOrRefundPosModificationRequest\n" + "merchantAccount=" + getMerchantAccount() + ",modificationAmount=" + getModificationAmount() + ",originalReference="
				+ getOriginalReference() + ",reference=" + getReference() + "\n----------------------\n";

		return s;
	}
}
