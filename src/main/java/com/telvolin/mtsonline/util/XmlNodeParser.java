/*
 * Builds an XmlNode tree from an XML stream with a SAX parser. Each parse call uses a fresh
 * handler, whose nodeStack holds the chain of open elements. startElement pushes a node, and
 * endElement attaches the top node to the one below it and pops it, so after a well-formed
 * document only the root remains. Any parse error, or a stack that does not hold exactly one node,
 * yields null.
 */
package com.telvolin.mtsonline.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.telvolin.mtsonline.paper.XmlNode;

public class XmlNodeParser extends DefaultHandler {
	List<XmlNode> nodeStack = null;

	public static XmlNode parse(InputStream inputStream) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes localName carry the name without its prefix, and nodes and
			// attributes are keyed by that name.
			spf.setNamespaceAware(true);

			SAXParser saxParser = spf.newSAXParser();
			XmlNodeParser xmlNode = new XmlNodeParser();
			saxParser.parse(inputStream, xmlNode);
			if (xmlNode.nodeStack != null && xmlNode.nodeStack.size() == 1) {
				return xmlNode.nodeStack.get(0);
			}
		} catch (Exception e) {
		}
		return null;
	}

	// External entities are never loaded; they resolve to empty content.
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws IOException, SAXException {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startDocument() throws SAXException {
		nodeStack = new ArrayList<>();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		XmlNode xmlNode = new XmlNode(localName);
		nodeStack.add(xmlNode);

		for (int i = 0; i < attributes.getLength(); i++) {
			String attrName = attributes.getLocalName(i);
			String attrValue = attributes.getValue(i);
			xmlNode.setAttribute(attrName, attrValue);
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (nodeStack.size() > 1) {
			XmlNode parentNode = nodeStack.get(nodeStack.size() - 2);
			XmlNode myself = nodeStack.get(nodeStack.size() - 1);
			parentNode.addChild(myself);
			nodeStack.remove(myself);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String text = new String(ch, start, length);
		// text is never null here. Skipping zero-length calls keeps a null value from turning into
		// an empty string.
		if (text == null || text.equals(""))
			return;
		// SAX may split one text run across several calls, so the pieces are appended. Whitespace
		// between child elements also ends up in the parent's value.
		if (nodeStack.get(nodeStack.size() - 1).getValue() == null) {
			nodeStack.get(nodeStack.size() - 1).setValue(text);
		} else {
			nodeStack.get(nodeStack.size() - 1).setValue(
					nodeStack.get(nodeStack.size() - 1).getValue() + text);
		}
	}
}
