/*
 * Builds the answer to a QueryStateVariable: status 200 and an envelope with a
 * QueryStateVariableResponse element in the control namespace. That element's return child carries
 * the variable's current value as a string.
 */
package fr.nortefen.network.soap;

import fr.nortefen.network.http.HTTPStatus;
import fr.nortefen.upnp.StateVariable;
import fr.nortefen.upnp.constants.SOAP;
import fr.nortefen.xml.Node;

/**
 * The answer to a QueryStateVariable: the variable's current value
 */
public class QueryResponse extends ControlResponse
{
	public void setResponse(StateVariable var)
	{
		setStatusCode(HTTPStatus.OK);
		Node responseNode = SOAP.createNode(SOAP.QUERY_STATE_VARIABLE + SOAP.RESPONSE, SOAP.XMLNS_CONTROL);
		responseNode.setNode(SOAP.RETURN, var.getValueAsString());
		setContent(SOAP.createEnvelope(responseNode));
	}
}
