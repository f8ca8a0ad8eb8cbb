// Stand-in for the host platform's XPathHelper: only what the Back end calls.
package com.qualara.util.xml;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XPathHelper {
	private final Document document;

	public XPathHelper(Document document) {
		this.document = document;
	}

	// The text of the first node the expression selects (attribute value, text, or element text); null if none.
	public String getNodeValue(String xpath) {
		try {
			Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODE);
			return node == null ? null : node.getTextContent();
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException(xpath, e);
		}
	}
}
