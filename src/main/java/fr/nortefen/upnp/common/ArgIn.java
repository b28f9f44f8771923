package fr.nortefen.upnp.common;

import fr.nortefen.upnp.StateVariable;

/**
 * An "in" argument of an action.
 */
public class ArgIn extends MutableArgument {

	public ArgIn(String name, StateVariable related) {
		super(name, related, true, false);
	}
}
