package fr.nortefen.xml;

import fr.nortefen.upnp.constants.UPnPXml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element: name, attributes and either child elements or a text value.
 * Attributes and children keep their insertion order.
 */
public class Node {

	private final String _name;

	private String _value;

	private final Map/*<String, String>*/ _attributes;

	private final List/*<Node>*/ _nodes;

	public Node(String name) {
		_name = name;
		_value = "";
		_attributes = new LinkedHashMap();
		_nodes = new ArrayList();
	}

	public String getName() {
		return _name;
	}

	/** @return the text of the element, "" if none */
	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		_value = value == null ? "" : value;
	}

	public void addAttribute(String name, String value) {
		_attributes.put(name, value == null ? "" : value);
	}

	/** @return the value of the attribute, "" when absent */
	public String getAttributeValue(String name) {
		String value = (String) _attributes.get(name);
		return value == null ? "" : value;
	}

	public void addNode(Node node) {
		_nodes.add(node);
	}

	public int getNNodes() {
		return _nodes.size();
	}

	public Node getNode(int index) {
		return (Node) _nodes.get(index);
	}

	/** @return the first child of that name, or null */
	public Node getNode(String name) {
		for (int i = 0; i < _nodes.size(); i++) {
			Node node = (Node) _nodes.get(i);
			if (node.getName().equals(name)) {
				return node;
			}
		}
		return null;
	}

	/** @return the value of the first child of that name, "" when absent */
	public String getNodeValue(String name) {
		Node node = getNode(name);
		return node == null ? "" : node.getValue();
	}

	/** Always adds a new child holding that value */
	public void setNode(String name, String value) {
		Node node = new Node(name);
		node.setValue(value);
		addNode(node);
	}

	/** @return the element as an XML document, starting with the XML header */
	public String toString() {
		StringBuffer buffer = new StringBuffer(UPnPXml.XML_HEADER);
		append(buffer);
		return buffer.toString();
	}

	private void append(StringBuffer buffer) {
		buffer.append('<').append(_name);
		for (Iterator it = _attributes.entrySet().iterator(); it.hasNext();) {
			Map.Entry attribute = (Map.Entry) it.next();
			buffer.append(' ').append(attribute.getKey()).append("=\"");
			buffer.append(escape((String) attribute.getValue())).append('"');
		}
		if (_nodes.isEmpty() && _value.length() == 0) {
			buffer.append("/>");
			return;
		}
		buffer.append('>');
		if (_nodes.isEmpty()) {
			buffer.append(escape(_value));
		} else {
			for (int i = 0; i < _nodes.size(); i++) {
				((Node) _nodes.get(i)).append(buffer);
			}
		}
		buffer.append("</").append(_name).append('>');
	}

	private static String escape(String text) {
		StringBuffer buffer = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				buffer.append("&amp;");
				break;
			case '<':
				buffer.append("&lt;");
				break;
			case '>':
				buffer.append("&gt;");
				break;
			case '"':
				buffer.append("&quot;");
				break;
			default:
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
