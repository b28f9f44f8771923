package fr.nortefen.xml;

import fr.nortefen.upnp.util.ParserException;

import java.io.InputStream;

/**
 * Reads an XML document into a tree of Nodes.
 */
public interface Parser {
	/** @return the root element of the document */
	public Node parse(InputStream is) throws ParserException;
}
