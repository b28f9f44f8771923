/*
 * Describes a service state variable: a typed, validated value inherited from MutableVariable,
 * plus eventing and multicast flags, an optional list of allowed strings or numeric range, and a
 * link to the owning service. The list and range constructors first chain to the five-argument
 * one, which clears both, and then fill in their own part. equals and hashCode identify a variable
 * by name and service, while structuralEquals compares its whole declared shape.
 */
package fr.nortefen.upnp.common;

import fr.nortefen.upnp.Service;
import fr.nortefen.upnp.StateVariable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MutableStateVariable extends MutableVariable implements StateVariable {
	/**
	 * No constructor sets this, so it stays null until setService is called; equals handles that
	 * null case separately.
	 */
	private Service _parentService;

	private final boolean _evented;

	private final boolean _multicast;

	public final String _defaultValue;
	
	private List/*String*/ _allowedValues;
	
	/**
	 * True only after the range constructor; the range getters check it because minimum, maximum
	 * and step stay 0.0 otherwise.
	 */
	private boolean _hasAllowedValueRange;
	
	private double _minimum;
	
	private double _maximum;
	
	private double _step;
	
	public MutableStateVariable(String dataTypeName, String name, String value, boolean evented, boolean multicast) {
		super(dataTypeName, name, value);
		_evented = evented;
		_multicast = multicast;
		_defaultValue = null;
		_allowedValues = null;
		_hasAllowedValueRange = false;
	}

	public MutableStateVariable(String dataTypeName, String name, String value, boolean evented, boolean multicast, List allowedValues) {
		this(dataTypeName, name, value, evented, multicast);
		_allowedValues = allowedValues;
	}

	public MutableStateVariable(String dataTypeName, String name, String value, boolean evented, boolean multicast, double minimum, double maximum, double step) {
		this(dataTypeName, name, value, evented, multicast);
		_hasAllowedValueRange = true;
		_minimum = minimum;
		_maximum = maximum;
		_step = step;
	}

	
	public String getTypeName() {
		return getDataTypeName();
	}

	  public Service getService() {
		    return _parentService;
	  }

	  public void setService(Service service) {
		    _parentService=service;
	  }
	
	public boolean isEvented() {
		return _evented;
	}

	public boolean isMulticast() {
		return _multicast;
	}
	

	public boolean hasDefaultValue() {
		return _defaultValue != null;
	}

	public String getDefaultValue() {
		return _defaultValue;
	}

	public boolean hasAllowedValueList() {
		// A null list and an empty list both count as having no allowed values.
		return _allowedValues != null && !_allowedValues.isEmpty();
	}
		
	public List/*String*/ getAllowedValueList() {
		// Returns a new list on each call, so changes made by the caller never reach the stored
		// list; a null list gives an empty one.
		return _allowedValues == null ? new ArrayList/*String*/() : new ArrayList/*String*/(_allowedValues);
	}
	
	public boolean hasAllowedValueRange() {
		return _hasAllowedValueRange;
	}

	public double getMinimum() {
		return hasAllowedValueRange() ? _minimum : Double.NaN;
	}
	
	public double getMaximum() {
		return hasAllowedValueRange() ? _maximum : Double.NaN;
	}
	
	public double getStep() {
		return hasAllowedValueRange() ? _step : Double.NaN;
	}
	
	
	/**
	 * Instances are equal if they have same name and parent service.
	 * Note that this is lighter than checking structural equality...
	 */
	public boolean equals(Object object) {
		if (object instanceof StateVariable) {
			StateVariable sv = (StateVariable) object;
			// With no parent service, the other variable must also have none; otherwise the names
			// and the services must both be equal. hashCode uses only the name, which stays
			// consistent because equal variables share a name.
			if(getService() != null)
			return sv != null &&
			sv.getName().equals(getName()) &&
			getService().equals(sv.getService());
			else 	return sv != null && sv.getName().equals(getName()) && sv.getService()==null;
		}
		return false;
	}
	
	public int hashCode() {
		return getName().hashCode();
	}
	
	
	/* Checks structural equality: has same name, dataType, etc. */
	public boolean structuralEquals(StateVariable statVar) {
		if (statVar == null) {
			return false;
		}
		if (statVar == this) {
			return true;
		}
		// The single & evaluates every comparison even after one fails; all flags must agree
		// before range or list values can make the result true.
		boolean structEquals = true &
			getName().equals(statVar.getName()) &
			getDataTypeName().equals(statVar.getDataTypeName()) &
			isEvented() == statVar.isEvented() &
			isMulticast() == statVar.isMulticast() &
			hasAllowedValueRange() == statVar.hasAllowedValueRange() &
			hasAllowedValueList() == statVar.hasAllowedValueList() &
			hasDefaultValue() == statVar.hasDefaultValue();
		if (hasAllowedValueRange()) {
			structEquals &= 
				getMaximum() == statVar.getMaximum() &
				getMinimum() == statVar.getMinimum() &
				getStep() == statVar.getStep();
		}
		// If we get already results at this stage, no need to compare allowedValueLists
		if (!structEquals) {
			return false;
		}
		if (hasAllowedValueList()) {
			List/*String*/ myAllowedValues = getAllowedValueList(),
				itsAllowedValues = statVar.getAllowedValueList();
			// Lists match when they have the same size and each of this list's values appears in
			// the other, in any order; for example [a, b] matches [b, a].
			if (myAllowedValues.size() != itsAllowedValues.size()) {
				return false;
			}
			 for (Iterator it = myAllowedValues.iterator(); it.hasNext(); ) {
			 		String value = (String) it.next();
					structEquals &= itsAllowedValues.contains(value);
			}
		
		}
		return structEquals;
	}
	
	
}
