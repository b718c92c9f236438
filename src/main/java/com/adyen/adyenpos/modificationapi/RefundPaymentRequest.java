/*
 * Builds the SOAP refund envelope from inherited ModificationRequest fields, with the operation
 * element fixed to refund. Merchant account, amount and original reference are always written, and
 * reference only when non-empty. getXmlMessage returns the text, or an empty string if any step
 * throws, and in both cases then logs the XML and calls debug. toString delegates to debug.
 */
package com.adyen.adyenpos.modificationapi;

import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.payment.ModificationRequest;
import com.adyen.util.Text;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class RefundPaymentRequest extends ModificationRequest
{
	/**
	 * Log tag passed to LogDiagnose when the message cannot be built.
	 */
	private static final String tag = "adyen-lib-" + RefundPaymentRequest.class.getSimpleName();

	/**
	 * Builds the SOAP message for this refund request.
	 * 
	 * @return the XML message, or an empty string if it could not be built
	 */
	public String getXmlMessage()
	{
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
		// Any exception is logged, and an empty string is returned. That
		// includes a null modification amount, which fails on getCurrency().
		try
		{
			serializer.setOutput(stringWriter);
			serializer.startDocument("UTF-8", true);
			serializer.setPrefix("soap", NS_SOAP);
			serializer.setPrefix("xsd", NS_XSD);
			serializer.setPrefix("xsi", NS_XSI);
			// This class uses the prefixes ns1 and ns2 for the services and common namespaces. The
			// namespace URIs, not the prefixes, identify the elements.
			serializer.setPrefix("ns1", NS_SERVICES);
			serializer.setPrefix("ns2", NS_COMMON);
			serializer.startTag(NS_SOAP, "Envelope");
			serializer.startTag(NS_SOAP, "Body");
			serializer.startTag(NS_SERVICES, "refund");
			serializer.startTag(NS_SERVICES, "modificationRequest");
			serializer.startTag(NS_SERVICES, "merchantAccount").text(getMerchantAccount()).endTag(NS_SERVICES, "merchantAccount");
			// Unlike the cancel-or-refund request, the amount is not optional here, because every
			// refund needs a modification amount.
			serializer.startTag(NS_SERVICES, "modificationAmount");
			serializer.startTag(NS_COMMON, "currency").text(getModificationAmount().getCurrency()).endTag(NS_COMMON, "currency");
			serializer.startTag(NS_COMMON, "value").text(Long.toString(getModificationAmount().getValue())).endTag(NS_COMMON, "value");
			serializer.endTag(NS_SERVICES, "modificationAmount");
			// originalReference is written unconditionally and with its text.
			serializer.startTag(NS_SERVICES, "originalReference").text(getOriginalReference()).endTag(NS_SERVICES, "originalReference");
			// Reference is optional: empty or null values leave the element out.
			if (!Text.isEmptyOrNull(getReference()))
			{
				serializer.startTag(NS_SERVICES, "reference").text(getReference()).endTag(NS_SERVICES, "reference");
			}
			serializer.endTag(NS_SERVICES, "modificationRequest");
			serializer.endTag(NS_SERVICES, "refund");
			serializer.endTag(NS_SOAP, "Body");
			serializer.endTag(NS_SOAP, "Envelope");
			serializer.endDocument();
			xml = stringWriter.toString();
		}
		catch (Exception e)
		{
			LogDiagnose.e(tag, "Could not build refund XML message", e, false);
		}

		// log xml (for development)
		XmlUtil.logPrettyXml(xml);

		// log object (for development)
		debug();

		return xml;
	}

	/*
	 * Debug
	 */
	public String debug()
	{
		// Summary of merchant account, amount, original reference and reference, reused by
		// toString.
		String s = "\nRefundPaymentRequest\n" + "merchantAccount=" + getMerchantAccount() + ",modificationAmount=" + getModificationAmount() + ",originalReference=" + getOriginalReference()
				+ ",reference=" + getReference() + "\n----------------------\n";

		return s;
	}
	
	@Override
	public String toString()
	{
		return debug();
	}
	
}
