/*
 * Parses or builds a five-field URN, urn:domain:keyword:type:version, and keeps the version as a
 * float so matching can compare versions numerically.
 */
package fr.nortefen.upnp.util;

import fr.nortefen.util.StringUtils;

abstract class TypeDescription extends UrnDescription {

	private float _version;

	public TypeDescription(String domain, String keyword, String type, float version) {
		super(new String[] { domain, keyword, type, StringUtils.toString(version) });
		_version = version;
	}

	public TypeDescription(String urn, String errmsg) throws FormatException {
		super(urn, errmsg);
		// Example: "urn:schemas-upnp-org:service:SwitchPower:1" splits into urn, schemas-upnp-org,
		// service, SwitchPower, 1; any other field count or keyword at index 2 is rejected.
		if (_fields.length != 5 || !_fields[2].equals(getKeyword()))
			throw new FormatException(errmsg);
		if (_fields[3].length() > 64)
			throw new FormatException("Size of the type must be < 64");
		try {
			_version = Float.parseFloat(_fields[4]);
			// Rewrites the version text in StringUtils' float format, so toString shows the same
			// form whichever constructor built the object.
			_fields[4] = StringUtils.toString(_version);
		} catch (NumberFormatException e) {
			throw new FormatException(errmsg);
		}
	}

	protected abstract String getKeyword();

	public boolean isType(String domain, String type, float version) {
		return _fields[1].equals(domain) && _fields[3].equals(type) && _version >= version;
	}

	public String getDomain() {
		return _fields[1];
	}

	public String getType() {
		return _fields[3];
	}

	public float getVersion() {
		return _version;
	}
}
