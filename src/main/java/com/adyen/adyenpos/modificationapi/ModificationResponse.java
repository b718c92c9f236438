/*
 * Turns a SOAP modification reply into a ModificationResponse by reading the pspReference and
 * response element values from the parsed document. Input that is null or empty yields null.
 * Otherwise a new object is returned, and each field stays unset when its element is empty or
 * missing. The error field changes only through setError, and debug returns a short two-line
 * summary.
 */
package com.adyen.adyenpos.modificationapi;

import com.adyen.library.util.XmlUtil;
import com.adyen.services.payment.ModificationResult;
import com.adyen.util.Text;

import org.w3c.dom.Document;

public class ModificationResponse extends ModificationResult 
{
	private static final String tag = "adyen-lib-" + ModificationResponse.class.getSimpleName();
	
	private String error;
	
	/*
	 * parseXml
	 */
	public static ModificationResponse parseXml(String xml)
	{	
		// A null result means no XML was supplied.
		ModificationResponse res = null;
		
		if (!Text.isEmptyOrNull(xml))
		{
			res = new ModificationResponse();

			// xml object
			Document xmlDoc = (Document) XmlUtil.parseXml(xml);

            String pspReference = XmlUtil.getElementValue(xmlDoc, "pspReference");
            // Only non-empty values are stored, so a missing element leaves the inherited field at
            // its default.
            if(!Text.isEmptyOrNull(pspReference)){
                res.setPspReference(pspReference);
            }

            String response = XmlUtil.getElementValue(xmlDoc, "response");
            if(!Text.isEmptyOrNull(response)){
                res.setResponse(response);
            }
            
			// Debug output
			res.debug();
		}
		
		return res;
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
        String returnedPspReference = "Psp reference          : " + getPspReference() + "\n";
        String authValue = "response               : " + getResponse() + "\n";

        String s = "\n\nModificationResponse\n--------------------\n" + returnedPspReference + authValue;

        return s;
	}
}
