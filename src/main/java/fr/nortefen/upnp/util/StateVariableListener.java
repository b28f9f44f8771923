/*
 * Callback told, with a timestamp, when a state variable changes.
 */
package fr.nortefen.upnp.util;

import fr.nortefen.upnp.StateVariable;

public interface StateVariableListener {
	void stateVariableChanged(long timestamp, StateVariable variable);
}
