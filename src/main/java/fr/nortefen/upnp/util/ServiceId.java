/*
 * A service identifier URN. The string constructor checks that the third field is "serviceId" and
 * that the id is at most 64 characters long, and isId compares the domain name and the id.
 */
package fr.nortefen.upnp.util;

public class ServiceId extends UrnDescription {

	public static final String	SERVICEID_KEY	= "serviceId";

	public static final String	ERR_MSG			= "The service id must follow the format:   urn:domain_name:serviceId:id_unique_in_the_device";

	public ServiceId(String domainName, String serviceIdS) {
		super(new String[] { domainName, SERVICEID_KEY, serviceIdS });
	}

	public ServiceId(String value) throws FormatException {
		super(value, ERR_MSG);

		if (_fields[2].equals(SERVICEID_KEY) == false)
			throw new FormatException(ERR_MSG);
		// Rejected only when longer than 64 characters; an id of exactly 64 passes.
		if (_fields[3].length() > 64)
			throw new FormatException("Size of the id must be < 64");
	}

	public boolean isId(String domainName, String serviceId) {
		return _fields[1].equals(domainName) && _fields[3].equals(serviceId);
	}

}
