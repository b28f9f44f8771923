/*
 * Represents a UPnP unique service name: a device UDN alone, or the UDN followed by "::" and then
 * upnp:rootdevice, a device type URN or a service type URN. Instances come from parseUSN or the
 * create factories, which set a UsnCategory value and, for the type kinds, the matching DeviceType
 * or ServiceType. toString rebuilds the text from these parts, and equals and hashCode both use
 * that text.
 */
package fr.nortefen.upnp.util;

public class USN {
	public static final String UDNPREFIX = "uuid";
	public static final String URNPREFIX = "urn";
	public static final String ROOTDEVICE = "upnp:rootdevice";
	public static final String USN_SEPARATOR = "::";
	public static final String URN_SEPARATOR = ":";

	public static final String ERR_MESG = "The format of an USN is\n"
				+ "uuid:identifier-of-device::" + ROOTDEVICE + "\n"
				+ "uuid:identifier-of-" + "device::urn:domain_name:device:type:version\n"
				+ "uuid:identifier-of-" + "device::urn:domain_name:service:type:version";

	
	public static class UsnCategory {
		public static final int ROOTDEVICE = 0;
		public static final int DEVICE = 1;
		public static final int DEVICE_TYPE = 2;
		public static final int SERVICE_TYPE = 3;
	}

	private String _udn = "uuid:";
	/**
	 * Stays -1 only on an object from the bare constructor; the parser and every factory overwrite
	 * it.
	 */
	private int _category = -1;
	private DeviceType _devType = null;
	private ServiceType _servType = null;

	private USN(String name) throws FormatException {
		this();
		// Example: "uuid:abc::urn:schemas-upnp-org:service:SwitchPower:1" splits into two parts.
		// With no "::" the whole string is one part and the USN names the device itself, while two
		// "::" give three parts and fail.
		String[] args = name.split(USN_SEPARATOR);
		if (args.length < 1 || args.length > 2)
			throw new FormatException(ERR_MESG);
		if (!args[0].startsWith(UDNPREFIX))
			throw new FormatException(ERR_MESG);
		_udn = args[0];
		if (args.length == 1) {
			_category = UsnCategory.DEVICE;
			return;
		}
		if (args[1].equals(ROOTDEVICE)) {
			_category = UsnCategory.ROOTDEVICE;
			return;
		}
		// The device type parse runs first, and only its FormatException leads to the service type
		// parse; if both fail, the general USN format message is thrown.
		try {
			_devType = new DeviceType(args[1]);
			_category = UsnCategory.DEVICE_TYPE;
			return;
		} catch (FormatException e) {
			try {
				_servType = new ServiceType(args[1]);
				_category = UsnCategory.SERVICE_TYPE;
				return;
			} catch (FormatException ee) {
				throw new FormatException(ERR_MESG);
			}
		}
	}

	private USN() {
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append(_udn);
		switch (_category) {
		case UsnCategory.ROOTDEVICE:
			sb.append(USN_SEPARATOR).append(ROOTDEVICE);
			return sb.toString();
		case UsnCategory.DEVICE:
			return sb.toString();
		case UsnCategory.DEVICE_TYPE:
			sb.append(USN_SEPARATOR).append(_devType.toStringBuffer());
			return sb.toString();
		case UsnCategory.SERVICE_TYPE:
			sb.append(USN_SEPARATOR).append(_servType.toStringBuffer());
			return sb.toString();
		}
		// Reached only when the category is -1, which no parse result or factory leaves.
		return null;
	}
	
	public int hashCode() {
		return this.toString().hashCode();
	}
	
	/**
	 * Compares the rebuilt text, which also feeds hashCode, so the two agree inside hash sets such
	 * as UsnSet.
	 */
	public boolean equals(Object o) {
		if (o instanceof USN)
			return this.toString().equals(o.toString());
		return false;
	}

	public String getUUID() {
		return getUUID(_udn);
	}

	public String getUDN() {
		return _udn;
	}

	public boolean hasUDN(String udn) {
		return _udn.equals(udn);
	}

	public int getCategory() {
		return _category;
	}

	public boolean isRootDevice() {
		return _category == UsnCategory.ROOTDEVICE;
	}

	public boolean isDevice() {
		return _category == UsnCategory.DEVICE;
	}

	public boolean isDeviceType() {
		return _category == UsnCategory.DEVICE_TYPE;
	}

	public boolean isServiceType() {
		return _category == UsnCategory.SERVICE_TYPE;
	}
	
	public USN getRootDeviceUSN() {
		return createRootDeviceUSN(_udn);
	}
	
	public USN getDeviceUSN() {
		return createDeviceUSN(_udn);
	}


	public DeviceType getDeviceType() {
		return _devType;
	}
	
	public ServiceType getServiceType() {
		return _servType;
	}

	/**
	 * Adds the "uuid:" prefix only when it is missing, so "abc" and "uuid:abc" give the same UDN.
	 */
	public static USN createRootDeviceUSN(String udn) {
		USN usn = new USN();
		usn._category = UsnCategory.ROOTDEVICE;
		if (!udn.startsWith("uuid:"))
			udn = "uuid:"+udn;
		usn._udn = udn;
		return usn;
	}

	public static USN createDeviceUSN(String udn) {
		USN usn = new USN();
		usn._category = UsnCategory.DEVICE;
		if (!udn.startsWith("uuid:"))
			udn = "uuid:"+udn;
		usn._udn = udn;
		return usn;
	}

	public static USN createDeviceTypeUSN(String udn, DeviceType dt) {
		USN usn = new USN();
		usn._category = UsnCategory.DEVICE_TYPE;
		if (!udn.startsWith("uuid:"))
			udn = "uuid:"+udn;
		usn._udn = udn;
		usn._devType = dt;
		return usn;
	}

	public static USN createServiceTypeUSN(String udn, ServiceType st) {
		USN usn = new USN();
		usn._category = UsnCategory.SERVICE_TYPE;
		if (!udn.startsWith("uuid:"))
			udn = "uuid:"+udn;
		usn._udn = udn;
		usn._servType = st;
		return usn;
	}
	
	public static USN parseUSN(String usn) throws FormatException {
		return new USN(usn);
	}
	
	/**
	 * Checks only the suffix; the text is not parsed.
	 */
	public static boolean isRootDevice(String usn) {
		return usn.endsWith(ROOTDEVICE);
	}
	
	/**
	 * Removes the first "uuid:" found, so "uuid:abc" gives "abc"; text without that prefix comes
	 * back unchanged.
	 */
	public static String getUUID(String udn) {
		return udn.replaceFirst("uuid:", "");
	}

}
