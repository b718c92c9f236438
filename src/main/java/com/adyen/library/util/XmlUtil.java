package com.adyen.library.util;

import com.adyen.library.AdyenBuildConfig;
import com.adyen.util.Text;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtil {

	private static final String tag = "adyen-lib-" + XmlUtil.class.getSimpleName();

	public static void logPrettyXml(String string) {
		// Does nothing unless this is a debug build.
		if (AdyenBuildConfig.DEBUG) {
			if (!Text.isEmptyOrNull(string)) {
				String formattedXML = "xml";
				try {
					Source xmlInput = new StreamSource(new StringReader(string));
					StringWriter stringWriter = new StringWriter();
					StreamResult xmlOutput = new StreamResult(stringWriter);
					TransformerFactory transformerFactory = TransformerFactory.newInstance();
					Transformer transformer = transformerFactory.newTransformer();
					// Sets a two-space indent through the Apache xslt property, while INDENT turns
					// on line breaks.
					transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
					transformer.setOutputProperty(OutputKeys.INDENT, "yes");
					transformer.transform(xmlInput, xmlOutput);
					formattedXML = xmlOutput.getWriter().toString();
				} catch (Exception e) {

					LogDiagnose.e(tag, "XML could not be formatted: ", e, false);

				}
				new StringBuilder("XML formatted\n").append(formattedXML);
			}
		}
	}


	/*
	 * Method to parse the string into a valid XML object
	 */
	public static Object parseXml(String raw) {
		// Returns a Document, or null for null or empty input and for a parse failure, which is
		// logged.
		Object xmlObject = null;
		/**
		 * Create a new XML Document Factory
		 */
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		/**
		 * Test if there is a soap string to be converted
		 */
		if (raw != null && !"".equals(raw)) {
			try {
				/**
				 * Create a new XML document builder
				 */
				DocumentBuilder db = dbf.newDocumentBuilder();
				/**
				 * Do not load external entities
				 */
				db.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				/**
				 * Create a object for the input source
				 */
				InputSource is = new InputSource();
				/**
				 * Load the string to the char input source stream
				 */
				is.setCharacterStream(new StringReader(raw));

				/**
				 * Parse the source and create a document
				 */
				xmlObject = db.parse(is);
			} catch (ParserConfigurationException e) {
				LogDiagnose.e(tag, "", e, false);
			} catch (SAXException e) {
				LogDiagnose.e(tag, "", e, false);
			} catch (IOException e) {
				LogDiagnose.e(tag, "", e, false);
			}
		}
		return xmlObject;
	}

	/**
	 * We are looking into an XML Node structure to detect the <...> IMPORTANT: Not optimized or numbers of nestings !
	 * @param doc  XML structure document
	 * @param nodeName name of the node to be looked for
	 * @return XML Node structure
	 */
	public static Node getNode(Document doc, String nodeName) {

		/**
		 * Inits
		 */
		Node nd = null;
		NodeList n = null;

		if (doc != null) {
			/**
			 * Get the children elements of the document.
			 */
			n = doc.getChildNodes();
			/**
			 * Search below the first child of the document
			 */
			if (n != null && n.getLength() != 0) {

				// Only the document's first child is searched, starting with that child's own
				// children rather than the child itself.
				nd = getNode(n.item(0), nodeName);

			}
		}
		/**
		 * Return the found node
		 */
		return nd;
	}

	public static Node getNode(Node parent, String nodeName) {

		/**
		 * Inits
		 */
		Node nd = null;
		NodeList n = null;

		if (parent != null) {

			/**
			 * Get the children elements of the document.
			 */
			n = parent.getChildNodes();
			/**
			 * Depth first search over the children
			 */
			if (n != null && n.getLength() != 0) {

				for (int i = 0; i < n.getLength(); i++) {

					nd = n.item(i);

					// Depth-first, and the first match in document order wins. Names are compared
					// after removePrefix, so two- or three-character namespace prefixes are
					// ignored.
					if (nodeName.equals(XmlUtil.removePrefix(nd.getNodeName()))) {
						break;
					} else {
						if (nd.hasChildNodes()) {
							Node f = getNode(nd, nodeName);
							if (f != null) {
								nd = f;
								break;
							}
						}
						// Cleared so that a non-matching last child is not returned as if it had
						// been found.
						nd = null;
					}
				}
			}
		}
		/**
		 * Return the found node
		 */
		return nd;
	}

	/**
	 * We are looking into an XML Node structure to detect the <...> and return the value between the start and end tag
	 * like <response>Refused<response> will return the "Refused" IMPORTANT: Not optimized or numbers of nestings !
	 * @param doc  XML structure document
	 * @param nodeName name of the node to be looked for
	 * @return text represented by the node
	 */
	public static String getElementValue(Document doc, String nodeName) {

		/**
		 * Inits
		 */
		String value = "";
		NodeList n = null;

		if (doc != null) {
			/**
			 * Get the children elements of the document.
			 */
			n = doc.getChildNodes();
			/**
			 * Search below the first child of the document
			 */
			if (n != null && n.getLength() != 0) {

				value = getElementValue(n.item(0), nodeName);

			}
		}
		/**
		 * Return the found value
		 */
		return value;
	}

	public static String getElementValue(Node parent, String nodeName) {

		/**
		 * Inits
		 */

		String result = "";
		NodeList n = null;

		if (parent != null) {

			/**
			 * Get the children elements of the document.
			 */
			n = parent.getChildNodes();

			/**
			 * Depth first search over the children
			 */
			if (n != null && n.getLength() != 0) {

				for (int i = 0; i < n.getLength(); i++) {

					Node node = n.item(i);

					if (nodeName.equals(XmlUtil.removePrefix(node.getNodeName()))) {
						// getTextContent includes the text of all descendants, not only direct
						// text.
						result = node.getTextContent();
						break;
					} else {
						if (node.hasChildNodes()) {
							result = getElementValue(node, nodeName);
							// A match with empty text looks the same as no match, so the search
							// carries on to later siblings. A missing node gives "" rather than
							// null.
							if (!"".equals(result)) {
								break;
							}
						}
					}

				}
			}
		}
		/**
		 * Return the found value
		 */
		return result;
	}

	
	
	/**
	 * We remove the namespace prefix of two or three characters
	 * like  <abc:elementName>value</abc:elementName> will result in <elementName>value</elementName> 
	 * @param xmlString the element name as described above
	 * @return elementName like the example above
	 */
	public static String removePrefix (String xmlString){
		int  i=0;
		String response =xmlString;
		
		if(response != null){
			i = response.indexOf(":");// Find the separator like :
			/*
			 * If the separator is on a specific location, remove the prefix
			 */
			if(i==2){
				response = response.substring(3,response.length());// remove the chars when there where only two
			} else {
				if(i==3){
					response = response.substring(4,response.length());// when there where three chars
				}
	
			}
		}
		return response;
		
	}

	/**
	 * The element children of a node, in document order; none for a null node.
	 */
	public static List<Node> getChildElements(Node parent) {
		List<Node> elements = new ArrayList<Node>();
		if (parent != null) {
			NodeList n = parent.getChildNodes();
			for (int i = 0; i < n.getLength(); i++) {
				if (n.item(i).getNodeType() == Node.ELEMENT_NODE) {
					elements.add(n.item(i));
				}
			}
		}
		return elements;
	}

}
