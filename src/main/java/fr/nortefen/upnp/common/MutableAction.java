/*
 * Holds an action's name and its declared arguments in declaration order, checked once at
 * construction. Each must be an ArgIn or ArgOut, names must differ, and at most one may be the
 * return value. Lookups walk the list linearly. The ArgMap views are built fresh on each call,
 * with clones everywhere except the out view and the return argument. The service link is set
 * later through setService and stays null until then.
 */
package fr.nortefen.upnp.common;

import fr.nortefen.upnp.Action;
import fr.nortefen.upnp.Argument;
import fr.nortefen.upnp.Service;
import fr.nortefen.upnp.util.ArgMap;

import java.util.ArrayList;
import java.util.List;

/**
 * An action and its declared arguments.
 * getArguments(), getInArguments() and getArgument(String) hand out copies,
 * so that two invocations never share values. getOutArguments() and
 * getReturnArgument() hand out the declared arguments themselves (read them,
 * do not set them), so that the return argument is found among the out ones
 * by identity.
 */
public class MutableAction implements Action {

	private final String _name;

	/** Declared arguments, in their declaration order */
	private final List/*<Argument>*/ _arguments;

	private MutableService _service;

	public MutableAction(String name, List/*<ArgIn|ArgOut>*/ arguments) {
		_name = name;
		_arguments = new ArrayList();
		// A null list gives an action with no arguments rather than an error.
		if (arguments == null) {
			return;
		}
		boolean hasReturn = false;
		for (int i = 0; i < arguments.size(); i++) {
			Object o = arguments.get(i);
			if (!(o instanceof MutableArgument)) {
				throw new IllegalArgumentException("Arguments must be ArgIn or ArgOut: " + o);
			}
			Argument arg = (Argument) o;
			// Checked against the arguments already added, so a repeated name is caught at its
			// second occurrence.
			if (findArgument(arg.getName()) != null) {
				throw new IllegalArgumentException("Two arguments are named \"" + arg.getName() + "\"");
			}
			if (arg.isReturnVal()) {
				if (hasReturn) {
					throw new IllegalArgumentException("More than one argument is tagged as <retval/>");
				}
				hasReturn = true;
			}
			_arguments.add(arg);
		}
	}

	public Service getService() {
		return _service;
	}

	public void setService(MutableService service) {
		_service = service;
	}

	public String getName() {
		return _name;
	}

	public Argument getReturnArgument() {
		for (int i = 0; i < _arguments.size(); i++) {
			Argument arg = (Argument) _arguments.get(i);
			if (arg.isReturnVal()) {
				return arg;
			}
		}
		return null;
	}

	public ArgMap getArguments() {
		return toArgMap(true, true, true);
	}

	public ArgMap getInArguments() {
		return toArgMap(true, false, true);
	}

	public ArgMap getOutArguments() {
		return toArgMap(false, true, false);
	}

	public Argument getArgument(String name) {
		Argument arg = findArgument(name);
		return arg == null ? null : copy(arg);
	}

	public boolean structuralEquals(Action action) {
		if (action == null) {
			return false;
		}
		if (action == this) {
			return true;
		}
		// The other action's getArguments holds both in and out arguments, so this compares
		// whole-list sizes before matching each argument by name.
		if (!_name.equals(action.getName()) || _arguments.size() != action.getArguments().size()) {
			return false;
		}
		for (int i = 0; i < _arguments.size(); i++) {
			Argument arg = (Argument) _arguments.get(i);
			// getArgument returns null for a name the other action lacks, and
			// MutableArgument.structuralEquals then returns false.
			if (!arg.structuralEquals(action.getArgument(arg.getName()))) {
				return false;
			}
		}
		return true;
	}

	private Argument findArgument(String name) {
		for (int i = 0; i < _arguments.size(); i++) {
			Argument arg = (Argument) _arguments.get(i);
			if (arg.getName().equals(name)) {
				return arg;
			}
		}
		return null;
	}

	private ArgMap toArgMap(boolean in, boolean out, boolean copies) {
		ArgMap map = new ArgMap();
		for (int i = 0; i < _arguments.size(); i++) {
			Argument arg = (Argument) _arguments.get(i);
			if ((in && arg.isIn()) || (out && arg.isOut())) {
				map.put(copies ? copy(arg) : arg);
			}
		}
		return map;
	}

	private static Argument copy(Argument arg) {
		// The constructor admits only MutableArgument instances, so this cast holds for every
		// stored argument.
		return (Argument) ((MutableArgument) arg).clone();
	}
}
