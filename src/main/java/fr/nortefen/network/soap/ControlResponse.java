/*
 * Turns a control answer into a SOAP fault. Setting a fault forces status 500 and replaces the
 * content with an envelope whose Fault element carries a UPnPError detail with the error code and
 * description.
 */
package fr.nortefen.network.soap;

import fr.nortefen.network.http.HTTPResponse;
import fr.nortefen.network.http.HTTPStatus;
import fr.nortefen.upnp.constants.SOAP;
import fr.nortefen.upnp.constants.UPnPStatusCodes;
import fr.nortefen.xml.Node;

/**
 * The answer to a control request, or its UPnPError fault
 */
public class ControlResponse extends SOAPResponse
{
	public ControlResponse()
	{
	}

	public ControlResponse(HTTPResponse response)
	{
		super(response);
	}

	public void setFaultResponse(int errorCode)
	{
		setFaultResponse(errorCode, UPnPStatusCodes.code2String(errorCode));
	}

	public void setFaultResponse(int errorCode, String description)
	{
		setStatusCode(HTTPStatus.INTERNAL_SERVER_ERROR);
		Node fault = new Node("s:" + SOAP.FAULT);
		fault.setNode("faultcode", "s:Client");
		fault.setNode("faultstring", SOAP.UPNP_ERROR);
		Node detail = new Node("detail");
		Node error = new Node(SOAP.UPNP_ERROR);
		error.addAttribute("xmlns", SOAP.XMLNS_CONTROL);
		error.setNode(SOAP.ERROR_CODE, Integer.toString(errorCode));
		// A null description falls back to the standard text for the code, so both overloads
		// always write a description element.
		error.setNode(SOAP.ERROR_DESCRIPTION, description != null ? description : UPnPStatusCodes.code2String(errorCode));
		detail.addNode(error);
		fault.addNode(detail);
		setContent(SOAP.createEnvelope(fault));
	}
}
