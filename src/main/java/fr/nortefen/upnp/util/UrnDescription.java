/*
 * Holds a URN as its colon-separated fields, with "urn" at index 0; the string form, equals and is
 * all rejoin the fields with colons.
 */
package fr.nortefen.upnp.util;

public abstract class UrnDescription {
	protected String[] _fields;

	/**
	 * Prepends "urn" so the given fields start at index 1.
	 */
	public UrnDescription(String[] fields) {
		_fields = new String[fields.length + 1];
		_fields[0] = "urn";
		for (int i = 0; i < fields.length; i++)
			_fields[i + 1] = fields[i];
	}

	public UrnDescription(String urn, String errMsg) throws FormatException {
		// Only the leading "urn" is checked here; subclasses verify the field count and content.
		_fields = urn.split(":");
		if (!_fields[0].equals("urn"))
			throw new FormatException(errMsg);
	}

	public StringBuffer toStringBuffer() {
		StringBuffer sb = new StringBuffer();
		sb.append("urn");
		for (int i = 1; i < _fields.length; i++)
			sb.append(":").append(_fields[i]);
		return sb;
	}

	public String toString() {
		return toStringBuffer().toString();
	}

	public boolean equals(Object o) {
		if (o instanceof UrnDescription)
			return toString().equals(o.toString());
		return false;
	}

	public boolean is(String urn) {
		return toString().equals(urn);
	}
}
