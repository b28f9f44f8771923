/*
 * Maps variable names to Variable objects: put(Variable) keys each entry by getName, so a later
 * variable with the same name replaces the earlier one, which put returns.
 */
package fr.nortefen.upnp.util;

import fr.nortefen.upnp.Argument;
import fr.nortefen.upnp.Variable;
import fr.nortefen.upnp.common.MutableVariable;

import java.util.HashMap;

public class VarMap extends HashMap {
	private static final long serialVersionUID = 4418068854644276514L;

	public VarMap() {
		super();
	}

	public VarMap(int capacity) {
		super(capacity);
	}

	public VarMap(VarMap map) {
		super(map);
	}

	public VarMap(String name, String value) {
		super();
		put(new MutableVariable(name, value));
	}

	public Variable put(String name, String value) {
		return put(new MutableVariable(name, value));
	}

	public Variable put(Variable v) {
		return (Variable) put(v.getName(), v);
	}

	public Variable get(String key) {
		return (Variable) super.get(key);
	}

	public boolean contains(String key) {
		return containsKey(key);
	}

	/**
	 * Searches the stored values with containsValue, so the result depends on how the stored
	 * variables' equals treats the argument.
	 */
	public boolean contains(Argument v) {
		return containsValue(v);
	}

	public Variable remove(String key) {
		return (Variable) super.remove(key);
	}

}
