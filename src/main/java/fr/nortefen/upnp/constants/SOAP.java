/*
 * Builds and picks apart SOAP envelopes for UPnP control. Writers create u:-prefixed elements and
 * wrap a single body element in an s:Envelope that carries the encoding style. Readers parse
 * content with the parser given to setXMLParser, which must be set before getBodyContent is
 * called. Children are matched by local name, so any prefix is accepted.
 */
package fr.nortefen.upnp.constants;

import fr.nortefen.upnp.common.MutableVariable;
import fr.nortefen.upnp.util.ParserException;
import fr.nortefen.upnp.util.VarMap;
import fr.nortefen.xml.Node;
import fr.nortefen.xml.Parser;

import java.io.ByteArrayInputStream;

public class SOAP {

    public static final String SOAPACTION = "SOAPACTION";
    public static final String CONTENT_TYPE = "text/xml; charset=\"utf-8\"";

    public static final String XMLNS_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String ENVELOPE = "Envelope";
    public static final String BODY = "Body";
    public static final String FAULT = "Fault";

    public static final String XMLNS_CONTROL = "urn:schemas-upnp-org:control-1-0";
    public static final String QUERY_STATE_VARIABLE = "QueryStateVariable";
    public static final String VAR_NAME = "varName";
    public static final String RETURN = "return";
    public static final String RESPONSE = "Response";
    public static final String UPNP_ERROR = "UPnPError";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_DESCRIPTION = "errorDescription";

    private static Parser xmlParser;

    public static final void setXMLParser(Parser parser) {
        xmlParser = parser;
    }

    /** @return the name without its namespace prefix */
    public static final String getLocalName(String name) {
        // Without a colon, indexOf gives -1 and the whole name is kept: "s:Body" becomes "Body",
        // and "Body" stays "Body".
        return name.substring(name.indexOf(':') + 1);
    }

    /** @return the first child of that local name, or null */
    public static final Node getNode(Node node, String localName) {
        // A null node yields null, so lookups can be nested, as in getNode(getNode(x, "detail"),
        // ...).
        for (int n = 0; node != null && n < node.getNNodes(); n++) {
            if (getLocalName(node.getNode(n).getName()).equals(localName)) {
                return node.getNode(n);
            }
        }
        return null;
    }

    /** @return an element of that name in the u: namespace */
    public static final Node createNode(String name, String namespace) {
        Node node = new Node("u:" + name);
        // Declaring xmlns:u on the element itself binds the prefix for that element and its
        // children.
        node.addAttribute("xmlns:u", namespace);
        return node;
    }

    /** @return the envelope holding this body */
    public static final String createEnvelope(Node bodyContent) {
        Node envelope = new Node("s:" + ENVELOPE);
        envelope.addAttribute("xmlns:s", XMLNS_ENVELOPE);
        envelope.addAttribute("s:encodingStyle", ENCODING);
        Node body = new Node("s:" + BODY);
        body.addNode(bodyContent);
        envelope.addNode(body);
        return envelope.toString();
    }

    /** @return the first element of the envelope's body, or null */
    public static final Node getBodyContent(byte[] envelope) {
        try {
            // The root is not checked to be an Envelope; Body is searched for among its direct
            // children. A parse failure is reported as null, the same as an empty Body.
            Node body = getNode(xmlParser.parse(new ByteArrayInputStream(envelope)), BODY);
            return body == null || body.getNNodes() == 0 ? null : body.getNode(0);
        } catch (ParserException e) {
            return null;
        }
    }

    /** @return the children of the element as variables */
    public static final VarMap getVariables(Node node) {
        VarMap vars = new VarMap();
        for (int n = 0; node != null && n < node.getNNodes(); n++) {
            // Each direct child becomes one variable named by its local name, so u:Result and
            // Result both give "Result".
            vars.put(new MutableVariable(getLocalName(node.getNode(n).getName()), node.getNode(n).getValue()));
        }
        return vars;
    }
}
