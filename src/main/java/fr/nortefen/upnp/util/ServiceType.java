/*
 * Service type URN of the form urn:domain:service:type:version; the parent class checks and splits
 * it, and isType compares it against another type.
 */
package fr.nortefen.upnp.util;

public class ServiceType extends TypeDescription {
	public static final String SERVICE_KEY = "service";
	public static final String ERR_MSG = "The service type must follow the format:   urn:domain_name:service:type:version";

	public ServiceType(String domain, String type, float version) {
		super(domain, SERVICE_KEY, type, version);
	}

	public ServiceType(String urn) throws FormatException {
		super(urn, ERR_MSG);

	}

	protected String getKeyword() {
		return SERVICE_KEY;
	}

	/**
	 * True when domain and type match and this version is at least the other's.
	 */
	public boolean isType(ServiceType serviceType) {
		return isType(serviceType.getDomain(), serviceType.getType(), serviceType.getVersion());
	}

}
