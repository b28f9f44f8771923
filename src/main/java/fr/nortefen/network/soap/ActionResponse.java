/*
 * Builds and reads the SOAP answer to an action. A device calls setResponse, which puts each out
 * argument's value in an <actionName>Response element inside an envelope. A control point reads
 * the values back with getResponse, or the outcome with getUPnPStatus, which looks into the fault
 * detail whenever the HTTP status is not 200.
 */
package fr.nortefen.network.soap;

import fr.nortefen.network.http.HTTPResponse;
import fr.nortefen.network.http.HTTPStatus;
import fr.nortefen.upnp.Action;
import fr.nortefen.upnp.Argument;
import fr.nortefen.upnp.constants.SOAP;
import fr.nortefen.upnp.util.ArgMap;
import fr.nortefen.upnp.util.UPnPStatus;
import fr.nortefen.upnp.util.VarMap;
import fr.nortefen.util.StringUtils;
import fr.nortefen.xml.Node;

import java.util.Iterator;

/**
 * The answer to an action: its out arguments, or a fault
 */
public class ActionResponse extends ControlResponse
{
	public ActionResponse()
	{
	}

	public ActionResponse(HTTPResponse response)
	{
		super(response);
	}

	public void setResponse(Action action, ArgMap args)
	{
		setStatusCode(HTTPStatus.OK);
		Node responseNode = SOAP.createNode(action.getName() + SOAP.RESPONSE, action.getService().getServiceType().toString());
		// Only the out arguments of args are written; any in arguments held in the same map are
		// left out.
		for (Iterator it = args.getOut().values().iterator(); it.hasNext();) {
			Argument arg = (Argument) it.next();
			responseNode.setNode(arg.getName(), arg.getValueAsString());
		}
		setContent(SOAP.createEnvelope(responseNode));
	}

	/** @return the returned values */
	public VarMap getResponse()
	{
		return SOAP.getVariables(getBodyContent());
	}

	/**
	 * @return 200, the error of the UPnPError fault, or the HTTP status when
	 *         there is no fault
	 */
	public UPnPStatus getUPnPStatus()
	{
		if (getStatusCode() == HTTPStatus.OK)
			return new UPnPStatus();
		// SOAP.getNode returns null for a null parent. A missing body, detail or UPnPError element
		// therefore leads to code == null, and the HTTP status is reported instead.
		Node error = SOAP.getNode(SOAP.getNode(getBodyContent(), "detail"), SOAP.UPNP_ERROR);
		Node code = SOAP.getNode(error, SOAP.ERROR_CODE);
		if (code == null)
			return new UPnPStatus(getStatusCode());
		Node description = SOAP.getNode(error, SOAP.ERROR_DESCRIPTION);
		return new UPnPStatus(StringUtils.toInteger(code.getValue()), description == null ? "" : description.getValue());
	}
}
