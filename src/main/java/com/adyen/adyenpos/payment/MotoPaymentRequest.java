/*
 * Builds a SOAP authorise request from inherited PaymentRequest fields plus an encrypted card
 * payload held by this class. Optional shopper, reference, recurring and amount elements are
 * written only when their values are present. shopperInteraction is always "Moto", and the card
 * payload travels as a single additionalData entry. getXmlMessage returns the text, or an empty
 * string if any step throws, and then logs the XML and calls debug.
 */
package com.adyen.adyenpos.payment;

import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.payment.PaymentRequest;
import com.adyen.util.Text;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class MotoPaymentRequest extends PaymentRequest
{
	private static final String tag = "adyen-lib-" + MotoPaymentRequest.class.getSimpleName();

	/**
	 * Encrypted card payload, written verbatim as the value of the card.encrypted.json
	 * additionalData entry; it is not read or checked here.
	 */
	private String encryptedCardData;
	
	/**
	 * Builds the SOAP authorise message for this payment request.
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
		try
		{
			serializer.setOutput(stringWriter);
			serializer.startDocument("UTF-8", true);
			serializer.setPrefix("soap", NS_SOAP);
			serializer.setPrefix("xsd", NS_XSD);
			serializer.setPrefix("xsi", NS_XSI);
			serializer.setPrefix("ns0", NS_SERVICES);
			serializer.setPrefix("ns1", NS_COMMON);

			serializer.startTag(NS_SOAP, "Envelope");
			serializer.startTag(NS_SOAP, "Body");
			serializer.startTag(NS_SERVICES, "authorise");
			serializer.startTag(NS_SERVICES, "paymentRequest");
			serializer.startTag(NS_SERVICES, "merchantAccount").text(getMerchantAccount()).endTag(NS_SERVICES, "merchantAccount");

			// reference, shopperEmail and shopperReference are each left out when empty or null.
			if (!Text.isEmptyOrNull(getReference()))
			{
				serializer.startTag(NS_SERVICES, "reference").text(getReference()).endTag(NS_SERVICES, "reference");
			}

			if (!Text.isEmptyOrNull(getShopperEmail()))
			{
				serializer.startTag(NS_SERVICES, "shopperEmail").text(getShopperEmail()).endTag(NS_SERVICES, "shopperEmail");
			}

			if (!Text.isEmptyOrNull(getShopperReference()))
			{
				serializer.startTag(NS_SERVICES, "shopperReference").text(getShopperReference()).endTag(NS_SERVICES, "shopperReference");
			}
			
			// When a recurring object is set, its contract is wrapped in a recurring element;
			// otherwise nothing is written.
			if (getRecurring() != null)
			{
				serializer.startTag(NS_SERVICES, "recurring");
				serializer.startTag(NS_SERVICES, "contract").text(getRecurring().getContract()).endTag(NS_SERVICES, "contract");
				serializer.endTag(NS_SERVICES, "recurring");
			}
			
			// Fixed value written for every request built by this class.
			serializer.startTag(NS_SERVICES, "shopperInteraction").text("Moto").endTag(NS_SERVICES, "shopperInteraction");
		
			// Both the amount and its currency must be non-null; an amount with a null currency
			// produces no amount element at all.
			if (getAmount() != null && getAmount().getCurrency() != null)
			{
				serializer.startTag(NS_SERVICES, "amount");
				serializer.startTag(NS_COMMON, "currency").text(getAmount().getCurrency()).endTag(NS_COMMON, "currency");
				
				serializer.startTag(NS_COMMON, "value").text(Long.toString(getAmount().getValue())).endTag(NS_COMMON, "value");
				serializer.endTag(NS_SERVICES, "amount");
			}
			
			// add the encrypted card data as an additionalData entry
			serializer.startTag(NS_SERVICES, "additionalData");
				serializer.startTag(NS_SERVICES, "entry");
				// The attribute value "xsd:string" is literal text, so it relies on the xsd prefix
				// bound to the XML Schema namespace on Envelope.
				serializer.startTag(NS_SERVICES, "key").attribute(NS_XSI, "type", "xsd:string").text("card.encrypted.json").endTag(NS_SERVICES, "key");
				// Written whether or not card data was set, so the entry is always present.
				serializer.startTag(NS_SERVICES, "value").attribute(NS_XSI, "type", "xsd:string").text(getEncryptedCardData()).endTag(NS_SERVICES, "value");
				serializer.endTag(NS_SERVICES, "entry");
			serializer.endTag(NS_SERVICES, "additionalData");
			
			serializer.endTag(NS_SERVICES, "paymentRequest");
			serializer.endTag(NS_SERVICES, "authorise");
			serializer.endTag(NS_SOAP, "Body");
			serializer.endTag(NS_SOAP, "Envelope");
			serializer.endDocument();
			xml = stringWriter.toString();
		}
		catch (Exception e)
		{
			// On failure the exception is logged and xml keeps its empty value.
			LogDiagnose.e(tag, "", e, false);
		}

		// log xml (for development)
		XmlUtil.logPrettyXml(xml);

		// log object (for development)
		debug();

		return xml;
	}

	/**
	 * @return the encryptedCardData
	 */
	public String getEncryptedCardData()
	{
		return encryptedCardData;
	}

	/**
	 * @param encryptedCardData the encryptedCardData to set
	 */
	public void setEncryptedCardData(String encryptedCardData)
	{
		this.encryptedCardData = encryptedCardData;
	}

	@Override
	public String toString()
	{
		return debug();
	}
	
	/*
	 * Debug
	 */
	public String debug()
	{
		// Calls super.toString() rather than this.toString(), which is overridden to call debug,
		// so there is no recursion.
		String s = "\n\nRefundPaymentRequest\n" + super.toString() + "\n----------------------\n";

		return s;
	}


}
