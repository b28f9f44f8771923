package fr.nortefen.network.soap;

import fr.nortefen.upnp.Action;
import fr.nortefen.upnp.Argument;
import fr.nortefen.upnp.Service;
import fr.nortefen.upnp.constants.SOAP;
import fr.nortefen.upnp.util.ArgMap;
import fr.nortefen.upnp.util.VarMap;
import fr.nortefen.xml.Node;

import java.util.Iterator;

/**
 * The invocation of an action: posted by a control point, read by a device
 */
public class ActionRequest extends ControlRequest
{
	public ActionRequest()
	{
	}

	public ActionRequest(ControlRequest request)
	{
		super(request);
	}

	/** Builds the POST of the in arguments to the control URL of the action's service */
	public void setRequest(Action action, ArgMap inArgs)
	{
		Service service = action.getService();
		setRequest("POST", service, service.getControlURL());
		setHeader(CONTENT_TYPE, SOAP.CONTENT_TYPE);
		setHeader(SOAP.SOAPACTION, "\"" + service.getServiceType() + "#" + action.getName() + "\"");
		Node actionNode = SOAP.createNode(action.getName(), service.getServiceType().toString());
		for (Iterator it = inArgs.values().iterator(); it.hasNext();) {
			Argument arg = (Argument) it.next();
			actionNode.setNode(arg.getName(), arg.getValueAsString());
		}
		setContent(SOAP.createEnvelope(actionNode));
	}

	public ActionResponse post()
	{
		return new ActionResponse(super.post());
	}

	public String getActionName()
	{
		Node actionNode = getBodyContent();
		return actionNode == null ? "" : SOAP.getLocalName(actionNode.getName());
	}

	public VarMap getArguments()
	{
		return SOAP.getVariables(getBodyContent());
	}
}
