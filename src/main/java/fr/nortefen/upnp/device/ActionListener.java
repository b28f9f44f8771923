package fr.nortefen.upnp.device;

import fr.nortefen.upnp.Action;
import fr.nortefen.upnp.util.ArgMap;
import fr.nortefen.upnp.util.UPnPStatus;

/**
 * Interface to dynamically bind an action.
 * 
 */
public interface ActionListener {
	
	/**
	 * Callback method for a received action invocation.
	 * Be sure to return the appropriate UPnPStatus.
	 */
	public UPnPStatus actionInvoked(Action ac, ArgMap am); 
}
