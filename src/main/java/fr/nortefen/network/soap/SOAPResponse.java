package fr.nortefen.network.soap;

import fr.nortefen.network.http.HTTPResponse;
import fr.nortefen.upnp.constants.SOAP;
import fr.nortefen.xml.Node;

/**
 * An HTTP answer carrying a SOAP envelope
 */
public class SOAPResponse extends HTTPResponse
{
	public SOAPResponse()
	{
		setContentType(SOAP.CONTENT_TYPE);
	}

	public SOAPResponse(HTTPResponse response)
	{
		super(response);
	}

	/** @return the first element of the SOAP body, or null */
	protected Node getBodyContent()
	{
		return SOAP.getBodyContent(getContent());
	}
}
