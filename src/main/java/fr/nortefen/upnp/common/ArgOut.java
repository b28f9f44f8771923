package fr.nortefen.upnp.common;

import fr.nortefen.upnp.StateVariable;

/**
 * An "out" argument of an action, possibly its return value.
 */
public class ArgOut extends MutableArgument {

	public ArgOut(String name, StateVariable related, boolean isReturn) {
		super(name, related, false, isReturn);
	}
}
