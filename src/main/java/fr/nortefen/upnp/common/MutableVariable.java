/*
 * Holds a named variable whose value is kept as a string checked against a UPnP data type code.
 * Each constructor derives the missing form of the type (the name from the code, or the code from
 * the name) and passes the initial value through setValue, so even the first value is validated.
 */
package fr.nortefen.upnp.common;

import fr.nortefen.upnp.Variable;
import fr.nortefen.upnp.constants.UPnPDataType;
import fr.nortefen.util.StringUtils;

import java.net.URI;

/**
 *         Représentation of a mutable object containing a typed value.
 *         Intended to contain both StateVariable and Argument (action argument,
 *         not to be confused with argument of the main).
 */
public class MutableVariable
		implements Variable {

	/** Variable name */
	private final String _name;

	/** Variable type name */
	private final String _dataTypeName;

	/** Variable data type ( see UPnPDataType constants) */
	private final int _dataType;

	/** Variable mutable value */
	private String _value;

	public MutableVariable(int dataType, String name, String value) {
		_dataTypeName = UPnPDataType.toString(dataType);
		_dataType = dataType;
		_name = name;
		setValue(value);
	}

	public MutableVariable(String dataTypeName, String name, String value) {
		_dataTypeName = dataTypeName;
		// An unrecognised type name maps to the extended type, whose string values are stored
		// without checks.
		_dataType = UPnPDataType.getDataType(dataTypeName);
		_name = name;
		setValue(value);
	}

	public MutableVariable(String name, String value) {
		// The type defaults to string, which stores any text unchanged.
		this(UPnPDataType.string, name, value);
	}

	public String getName() {
		return _name;
	}

	public String getDataTypeName() {
		return _dataTypeName;
	}

	public int getDataType() {
		return _dataType;
	}

	public String getValue() {
		return _value;
	}

	public String getValueAsString() {
		return _value;
	}

	public int getValueAsInt() {
		return StringUtils.toInteger(_value);
	}

	public long getValueAsLong() {
		return StringUtils.toLong(_value);
	}

	public double getValueAsDouble() {
		return StringUtils.toDouble(_value);
	}

	public float getValueAsFloat() {
		return StringUtils.toFloat(_value);
	}

	public boolean getValueAsBoolean() {
		return StringUtils.toBoolean(_value);
	}

	public char getValueAsChar() {
		return StringUtils.toChar(_value);
	}

	public URI getValueAsURI() {
		return StringUtils.toURI(_value);
	}

	public void setValue(String value) {
		// A null value becomes an empty string before checking, and an integer outside its type's
		// range is replaced; for example, 300 for ui1 fails the 0–255 check, so "0" is stored.
		_value = UPnPDataType.validate(_dataType, value);
	}

	public void setValue(char value) {
		_value = UPnPDataType.validate(_dataType, value);
	}

	public void setValue(URI value) {
		_value = UPnPDataType.validate(_dataType, value);
	}

	public void setValue(boolean value) {
		// Only the boolean, string and extended types accept a boolean, stored as "1" or "0"; any
		// other type stores its default value.
		_value = UPnPDataType.toString(_dataType, value);
	}

	public void setValue(double value) {
		_value = UPnPDataType.toString(_dataType, value);
	}

	public void setValue(float value) {
		_value = UPnPDataType.toString(_dataType, value);
	}

	public void setValue(long value) {
		_value = UPnPDataType.toString(_dataType, value);
	}

	public void setValue(int value) {
		// The int widens to the long overload, so the same range check applies and out-of-range
		// values fall back to the type's default.
		_value = UPnPDataType.toString(_dataType, value);
	}

}
