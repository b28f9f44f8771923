/*
 * Describes a UPnP device type as a URN of the form urn:domain:device:type:version, building on
 * TypeDescription with the fixed keyword device.
 */
package fr.nortefen.upnp.util;

public class DeviceType extends TypeDescription {

	public static final String DEVICE_KEY = "device";
	public static final String ERR_MSG = "The device type must follow the format:   urn:domain_name:device:type:version";

	public DeviceType(String domain, String type, float v) {
		super(domain, DEVICE_KEY, type, v);
	}
	
	public DeviceType(String urn) throws FormatException {
		super(urn, ERR_MSG);
	}
	
	protected String getKeyword() {
		return DEVICE_KEY;
	}
	/**
	 * Matches on the other type's domain, type and version through the inherited check.
	 */
	public boolean isType(DeviceType deviceType) {
		return super.isType(deviceType.getDomain(), deviceType.getType(), deviceType.getVersion());
	}
}
