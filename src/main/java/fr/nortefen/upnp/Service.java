package fr.nortefen.upnp;

import fr.nortefen.upnp.util.ServiceId;
import fr.nortefen.upnp.util.ServiceType;
import fr.nortefen.upnp.util.USN;

import java.util.Map;

/**
 * Represents a UPnP service of a device.
 */
public interface Service {
	public Action getAction(String actionName);

	/** @return Map of the actions, by name */
	public Map/*<String, Action>*/ getActions();

	public String getControlURL();

	public Device getDevice();

	public String getEventSubURL();

	/** @return the multicast event count, -1 until the first one */
	public long getMulticastNotifyCount();

	public Device getRootDevice();

	public String getSCPDURL();

	public ServiceId getServiceID();

	public ServiceType getServiceType();

	public StateVariable getStateVariable(String variableName);

	/** @return Map of the state variables, by name */
	public Map/*<String, StateVariable>*/ getStateVariables();

	public USN getUSN();

	public boolean structuralEquals(Service service);

	/** @return the SCPD document of the service */
	public String toXMLDescription();
}
