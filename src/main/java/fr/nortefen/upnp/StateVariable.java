package fr.nortefen.upnp;

import java.util.List;

/**
 * Represents a UPnP state variable of a service.
 */
public interface StateVariable extends Variable {
	public Service getService();

	public boolean isEvented();

	public boolean isMulticast();

	public boolean hasDefaultValue();

	public String getDefaultValue();

	public boolean hasAllowedValueList();

	/** @return List of the allowed values (String) */
	public List/*String*/ getAllowedValueList();

	public boolean hasAllowedValueRange();

	public double getMinimum();

	public double getMaximum();

	public double getStep();

	public boolean structuralEquals(StateVariable statVar);
}
