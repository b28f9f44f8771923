package fr.nortefen.upnp.util;

import fr.nortefen.upnp.DeviceServer;
import fr.nortefen.upnp.StateVariable;

/**
* Listens to any changed in embedded server structure or variable.
*/
public interface DeviceServerListener {
	/**
	* Called when server is started and connected to network.
	*/
	public void serverStarted(DeviceServer server);
	/**
	* Called when server is stopped and disconnected from network.
	*/
	public void serverStopped(DeviceServer server);
	/**
	* Called when services or devices have been added or removed.
	*/
	public void structureChanged(DeviceServer server);
	/**
	* Called when one variable has been changed.
	*/
	public void varChanged(DeviceServer server, StateVariable var);
	/**
	* Called when the server configuration has changed.
	*/
	public void configChanged(DeviceServer server);
}
