/*
 * Turns an XML stream into the Node tree that the rest of the stack uses. parse configures a JDK
 * DOM parser and reads the whole document. toNode then copies the root element into a Node and
 * recurses into every descendant element. Any failure, whether in setting up the parser or in
 * malformed input, reaches the caller as a ParserException.
 */
package fr.nortefen.xml;

import fr.nortefen.upnp.util.ParserException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parser built on the JDK's DOM parser (javax.xml.parsers).
 * Namespace-unaware: names are kept as written, prefix included (e.g. "s:Envelope").
 */
public class JaxpParser implements Parser {

	public Node parse(InputStream is) throws ParserException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no external entity nor DTD is fetched, and entity expansion is limited
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// setFeature throws when the parser does not know a feature. That failure is wrapped
			// like a parse error, so no document is read at all.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// fatal errors are thrown, without the default handler's print on stderr
			builder.setErrorHandler(new DefaultHandler());
			return toNode(builder.parse(is).getDocumentElement());
		} catch (Exception e) {
			throw new ParserException(e);
		}
	}

	private static Node toNode(Element element) {
		Node node = new Node(element.getNodeName());
		NamedNodeMap attributes = element.getAttributes();
		// The factory is namespace-unaware, so xmlns declarations come through here as ordinary
		// attributes, with their prefixed names.
		for (int i = 0; i < attributes.getLength(); i++) {
			org.w3c.dom.Node attribute = attributes.item(i);
			node.addAttribute(attribute.getNodeName(), attribute.getNodeValue());
		}
		// Text and CDATA children are joined and then trimmed, so "<a> x <![CDATA[y]]> </a>" gives
		// "x y". Comments and processing instructions are dropped. Node writes this text back out
		// only when the element has no child elements.
		StringBuffer text = new StringBuffer();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			org.w3c.dom.Node child = children.item(i);
			switch (child.getNodeType()) {
			case org.w3c.dom.Node.ELEMENT_NODE:
				node.addNode(toNode((Element) child));
				break;
			case org.w3c.dom.Node.TEXT_NODE:
			case org.w3c.dom.Node.CDATA_SECTION_NODE:
				text.append(child.getNodeValue());
				break;
			default:
				break;
			}
		}
		node.setValue(text.toString().trim());
		return node;
	}
}
