/*
 * Parses a SOAP authorise reply into a MotoPaymentResponse. Input that is null or empty yields
 * null. If the reply has a non-empty pspReference, that value and the auth, DCC, 3-D Secure,
 * refusal and result fields are copied, along with additionalData as a map. Otherwise, if the
 * soap:Fault element has text, only error is set, from faultstring. If neither applies, an object
 * with no fields set is returned.
 */
package com.adyen.adyenpos.payment;

import com.adyen.library.util.XmlMap;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.payment.PaymentResult;
import com.adyen.util.Text;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MotoPaymentResponse extends PaymentResult
{
	private static final String tag = "adyen-lib-" + MotoPaymentResponse.class.getSimpleName();
	
	private String error;
	
	/*
	 * parseXml
	 */
	public static MotoPaymentResponse parseXml(String xml)
	{	
	    // Null is returned when no XML is supplied.
	    MotoPaymentResponse motoPaymentResponse = null;
		
		if (!Text.isEmptyOrNull(xml))
        {
        	motoPaymentResponse = new MotoPaymentResponse();
        
        	// xml object
            Document xmlDoc = (Document) XmlUtil.parseXml(xml);
            
            //
            // First try psp reference
            //
            String returnedPspReference = XmlUtil.getElementValue(xmlDoc, "pspReference");
            // A non-empty pspReference selects the success branch. The fields below are copied as
            // returned, even when empty or null, unlike pspReference itself.
            if (!Text.isEmptyOrNull(returnedPspReference))
            {
            	motoPaymentResponse.setPspReference(returnedPspReference);
            
	            String authValue = XmlUtil.getElementValue(xmlDoc, "authCode");
	            motoPaymentResponse.setAuthCode(authValue);
	            
	            String dccSignature = XmlUtil.getElementValue(xmlDoc, "dccSignature");
	            motoPaymentResponse.setDccSignature(dccSignature);
	            
	            String error = XmlUtil.getElementValue(xmlDoc, "error");
	            motoPaymentResponse.setError(error);
            
	            String issuerUrl = XmlUtil.getElementValue(xmlDoc, "issuerUrl");
	            motoPaymentResponse.setIssuerUrl(issuerUrl);
	            
	            String md = XmlUtil.getElementValue(xmlDoc, "md");
	            motoPaymentResponse.setMd(md);
	           
	            String paRequest = XmlUtil.getElementValue(xmlDoc, "paRequest");
	            motoPaymentResponse.setPaRequest(paRequest);
            
	            String refusalReason = XmlUtil.getElementValue(xmlDoc, "refusalReason");
	            motoPaymentResponse.setRefusalReason(refusalReason);
            
	            String resultCode = XmlUtil.getElementValue(xmlDoc, "resultCode");
	            motoPaymentResponse.setResultCode(resultCode);
	            
	            // additionalData is converted to a key/value map only when the node exists;
	            // otherwise the inherited field is left unset.
	            Node addDNode = XmlUtil.getNode(xmlDoc, "additionalData");
	            if (addDNode != null)
	            {
		            Map<String, String> additionalData = XmlMap.parseXml(addDNode);
		            motoPaymentResponse.setAdditionalData(additionalData);
	            }
            
	            // Debug output
	            motoPaymentResponse.debug();
            }
            // If there is anything in soap:Fault then we must have an error response
            else if (!Text.isEmptyOrNull(XmlUtil.getElementValue(xmlDoc, "soap:Fault")))
            {
            	// The fault branch writes the field directly; no other field is set in this case.
            	motoPaymentResponse.error = XmlUtil.getElementValue(xmlDoc, "faultstring");
            }
        }
		
		return motoPaymentResponse;
	}
	
	/*
	 * error
	 */
	public String getError()
	{
		return this.error;
	}
	
	public void setError(String error)
	{
		this.error = error;
	}
	
	/*
	 * Debug
	 */
	public String debug()
	{	
		// The summary includes only the PSP reference.
		String returnedPspReference = "Psp reference          : " + getPspReference() + "\n";
		
		String s = "\nMotoPaymentResponse\n" +
				returnedPspReference;  
		
		return s;
	}
}
