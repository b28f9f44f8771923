/*
 * Builds and reads GENA NOTIFY messages on top of HTTPRequest. A device builds one with
 * setUnicastRequest for a subscriber's callback URL, SID and sequence, or with setMulticastRequest
 * carrying the service's USN, SVCID and its own multicast count. Both paths end in setNotify,
 * which writes the event headers and an e:propertyset body. A receiver rebuilds one from a
 * datagram or a received request, tells multicast from unicast by the SVCID header, and reads the
 * body back as Property objects.
 */
package fr.nortefen.network.gena;

import fr.nortefen.network.http.HTTPRequest;
import fr.nortefen.upnp.StateVariable;
import fr.nortefen.upnp.common.MutableService;
import fr.nortefen.upnp.constants.GENA;
import fr.nortefen.upnp.constants.SOAP;
import fr.nortefen.upnp.constants.UPnP;
import fr.nortefen.upnp.util.ParserException;
import fr.nortefen.xml.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

/**
 * A GENA NOTIFY carrying a property set: unicast to a subscriber, or
 * multicast with the SVCID of the service
 */
public class GenaRequest extends HTTPRequest
{
	public static final String XMLNS_EVENT = "urn:schemas-upnp-org:event-1-0";

	public GenaRequest()
	{
	}

	public GenaRequest(HTTPRequest request)
	{
		super(request);
	}

	/** Reads a multicast NOTIFY from a datagram */
	public GenaRequest(DatagramPacket packet) throws IOException
	{
		// Only the packet's length bytes from its offset are parsed, not the whole receive buffer.
		read(new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength()));
	}

	public void setMulticastRequest(MutableService service, List vars)
	{
		setFirstLine("NOTIFY * HTTP/1.1");
		setHeader("HOST", "");
		setHeader("USN", service.getUSN().toString());
		setHeader(GENA.SVCID, service.getServiceID().toString());
		setHeader(GENA.LVL, GENA.LVL_GENERAL);
		// The multicast sequence comes from the service's counter, not from any subscriber.
		setNotify(service.getMulticastNotifyCount(), vars);
	}

	public void setUnicastRequest(String callbackURL, String sid, long seq, List vars)
	{
		setRequest("NOTIFY", callbackURL);
		setHeader(GENA.SID, sid);
		setNotify(seq, vars);
	}

	private void setNotify(long seq, List vars)
	{
		setHeader(CONTENT_TYPE, SOAP.CONTENT_TYPE);
		setHeader("NT", "upnp:event");
		setHeader("NTS", "upnp:propchange");
		setHeader(GENA.SEQ, seq);
		Node propertySet = new Node("e:propertyset");
		propertySet.addAttribute("xmlns:e", XMLNS_EVENT);
		for (int i = 0; i < vars.size(); i++) {
			StateVariable var = (StateVariable) vars.get(i);
			Node property = new Node("e:property");
			// Each variable gets its own e:property, with the variable name as the element and its
			// value as text.
			property.setNode(var.getName(), var.getValueAsString());
			propertySet.addNode(property);
		}
		setContent(propertySet.toString());
	}

	public String getSID()
	{
		return getHeaderValue(GENA.SID);
	}

	public long getSEQ()
	{
		// Gives -1 when SEQ is absent or not a number, through the default of getHeaderValue.
		return getHeaderValue(GENA.SEQ, -1);
	}

	public String getSVCID()
	{
		return getHeaderValue(GENA.SVCID);
	}

	public boolean isMulticastNotification()
	{
		// A request counts as multicast on the mere presence of SVCID, whatever its value.
		return hasHeader(GENA.SVCID);
	}

	/** @return the variables of the property set */
	public List getPropertyList()
	{
		List list = new ArrayList();
		Node propertySet;
		try {
			propertySet = UPnP.getXMLParser().parse(new ByteArrayInputStream(getContent()));
		}
		catch (ParserException e) {
			// A body that fails to parse yields an empty list instead of an exception.
			return list;
		}
		for (int n = 0; n < propertySet.getNNodes(); n++) {
			Node property = propertySet.getNode(n);
			// Every child of every e:property becomes a Property, in document order. A set holding
			// Status and Load gives two entries.
			for (int i = 0; i < property.getNNodes(); i++)
				list.add(new Property(SOAP.getLocalName(property.getNode(i).getName()), property.getNode(i).getValue()));
		}
		return list;
	}
}
