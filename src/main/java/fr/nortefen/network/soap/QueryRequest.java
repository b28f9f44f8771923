/*
 * Reads the variable name out of a QueryStateVariable body received by a device; a missing body or
 * varName element gives an empty string.
 */
package fr.nortefen.network.soap;

import fr.nortefen.upnp.constants.SOAP;
import fr.nortefen.xml.Node;

/**
 * A QueryStateVariable request read by a device
 */
public class QueryRequest extends ControlRequest
{
	public QueryRequest(ControlRequest request)
	{
		super(request);
	}

	public String getVarName()
	{
		Node varName = SOAP.getNode(getBodyContent(), SOAP.VAR_NAME);
		return varName == null ? "" : varName.getValue();
	}
}
