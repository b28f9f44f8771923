package fr.nortefen.upnp;

/**
 * A named and typed value (state variable or argument).
 */
public interface Variable {
	public String getName();

	public String getValue();

	public String getValueAsString();

	/** @return one of the UPnPDataType constants */
	public int getDataType();

	public String getDataTypeName();
}
