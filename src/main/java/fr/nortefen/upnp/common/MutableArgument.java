package fr.nortefen.upnp.common;

import fr.nortefen.upnp.Argument;
import fr.nortefen.upnp.StateVariable;
import fr.nortefen.upnp.constants.UPnPXml;

/**
 * Common part of ArgIn and ArgOut: an argument typed as its related state variable.
 */
abstract class MutableArgument extends MutableVariable implements Argument {

	private final StateVariable _relatedStateVariable;

	private final boolean _in;

	private final boolean _returnVal;

	MutableArgument(String name, StateVariable related, boolean in, boolean returnVal) {
		super(related.getDataTypeName(), name, null);
		_relatedStateVariable = related;
		_in = in;
		_returnVal = returnVal;
	}

	public StateVariable getRelatedStateVariable() {
		return _relatedStateVariable;
	}

	public boolean isReturnVal() {
		return _returnVal;
	}

	public boolean isIn() {
		return _in;
	}

	public boolean isOut() {
		return !_in;
	}

	public String getDirection() {
		return _in ? UPnPXml.DIRECTIONIN : UPnPXml.DIRECTIONOUT;
	}

	/** Copy holding its own value; the related state variable is shared */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/** Same name, direction, retval flag and related state variable name */
	public boolean structuralEquals(Argument arg) {
		if (arg == null) {
			return false;
		}
		if (arg == this) {
			return true;
		}
		return getName().equals(arg.getName()) &&
			isIn() == arg.isIn() &&
			isReturnVal() == arg.isReturnVal() &&
			arg.getRelatedStateVariable() != null &&
			_relatedStateVariable.getName().equals(arg.getRelatedStateVariable().getName());
	}
}
