package fr.nortefen.network.soap;

import fr.nortefen.network.http.HTTPRequest;
import fr.nortefen.upnp.constants.SOAP;
import fr.nortefen.xml.Node;

/**
 * A SOAP control request: an action, or a QueryStateVariable
 */
public class ControlRequest extends HTTPRequest
{
	public ControlRequest()
	{
	}

	public ControlRequest(HTTPRequest request)
	{
		super(request);
	}

	public boolean isQueryControl()
	{
		return getHeaderValue(SOAP.SOAPACTION).replace("\"", "").equals(SOAP.XMLNS_CONTROL + "#" + SOAP.QUERY_STATE_VARIABLE);
	}

	/** @return the first element of the SOAP body, or null */
	protected Node getBodyContent()
	{
		return SOAP.getBodyContent(getContent());
	}
}
