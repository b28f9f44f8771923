package fr.nortefen.upnp;

import fr.nortefen.upnp.util.ArgMap;

/**
 * Represents a UPnP action.
 * 
 * This interface can be used to create a model for each services.
 * Such a model can then be used to create a skeleton class ready
 * for implementation, check the preprocessor and integrate with
 * a UPnP implementation (jupnp_local for example) seamlessly.
 * 
 * @see	StateVariable
 */
public interface Action {
	/**
	 * @return Service to which this action belongs
	 */
	public Service getService();
	/**
	 * @return Action's UpnP name
	 */
	public String getName();
	/**
	 * @return Argument returned by this method, or null
	 */
	public Argument getReturnArgument();
	/**
	 * @return Set of arguments
	 */
	public ArgMap	getArguments();
	/**
	 * @return Map of arguments that are IN only
	 */
	public ArgMap	getInArguments();
	/**
	 * @return Map of arguments that are OUT only
	 */
	public ArgMap	getOutArguments();
	/**
	 * @param name the argument name
	 * @return the argument
	 */
	public Argument getArgument(String name);
	/**
	 * Checks whether two Actions are structurally equal, i.e. equal
	 * in structure even if internal data is different.
	 * 
	 * @param arg the 2nd object for the test
	 * @return a boolean indicating structural equality
	 */
	public boolean structuralEquals(Action arg);
}
