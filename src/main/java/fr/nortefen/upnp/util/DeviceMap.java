package fr.nortefen.upnp.util;

import fr.nortefen.upnp.Device;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
* HashMap implementation specific to Device class
* Only Device objects can be added in this HashMap.
*/
public class DeviceMap extends HashMap {

	/**
	 * Change this only if serialized maps from the old layout should stop loading.
	 */
	private static final long serialVersionUID = -5111835595726366623L;

	/**
	 * New empty Map.
	 */
	public DeviceMap() {
		super();
	}
	/**
	 * New Map using given Map Devices.
	 */
	public DeviceMap(Map map) {
		super(map);
	}
	/**
	* Devices which has given friendly name are selected.
	*/
	public DeviceMap filterFriendlyName(String friendlyName) {
		DeviceMap filtered = new DeviceMap();
		for(Iterator itDev = values().iterator(); itDev.hasNext();) {
			Device currentDevice = (Device)itDev.next();
			// Exact, case-sensitive match on the friendly name.
			if(currentDevice.getFriendlyName().equals(friendlyName)) {
				filtered.put(currentDevice);
			}
		}
		return filtered;
	}
	/**
	 * Add the given Device in this Map.
	 * @param device Key is Device UDN.
	 */
	public void put(Device device) {
		// A null device is ignored. Otherwise it is keyed by UDN, so a device with a known UDN
		// replaces the stored one.
		if(device == null) {
			return;
		}
		super.put(device.getUDN(), device);
	}
	/**
	* Remove given Device from this Map.
	* @return <B>true</B> if Device has been removed.
	*/
	public boolean remove(Device device) {
		// The device must not be null. Removal goes by its UDN, not by identity.
		return this.remove(device.getUDN());
	}
	/**
	* Remove Device with given UDN from this Map.
	* @return <B>true</B> if Device has been removed.
	*/
	public boolean remove(String udn) {
		return (super.remove(udn) != null);
	}
	/**
	* Get Device with given UDN.
	*/
	public Device get(String udn) {
		return (Device)super.get(udn);
	}
	/**
	* Get Device with given UUID.
	*/
	public Device getUUID(String uuid) {
		// UDN keys carry the "uuid:" prefix, so uuid "abc" looks up key "uuid:abc".
		return (Device)super.get("uuid:" + uuid);
	}
	/**
	* Get the Devices of this Map and their embedded Devices.
	*/
	public DeviceMap expand() {
		DeviceMap expandedDevices = new DeviceMap();
		for(Iterator itDev = this.values().iterator(); itDev.hasNext();) {
			Device rootDevice = (Device)itDev.next();
			expandedDevices.put(rootDevice);
			// Embedded devices are keyed by UDN too, so one seen twice appears once.
			expandedDevices.putAll(rootDevice.getDeviceMap(true));
		}
		return expandedDevices;
	}
	/**
	* Returns the Devices of this Map of the given type.
	* @param domain Name of UPnP device domain.
	* @param type Type of UPnP device.
	* @param version UPnP device version.
	*/
	public DeviceMap filter(String domain, String type, int version) {
		DeviceMap filtered = new DeviceMap();
		for(Iterator itDev = this.values().iterator(); itDev.hasNext();) {
			Device currentDevice = (Device)itDev.next();
			DeviceType devType = currentDevice.getDeviceType();
			if(devType.isType(domain, type, version)) {
				filtered.put(currentDevice);
			}
		}
		return filtered;
	}
	/**
	* Build a new ServiceList containing the service list for all Devices in this Map.
	* @return Empty List if no service is available.
	*/
	public ServiceList getServiceList() {
		return getServiceList(false);
	}
	/**
	* Build a new ServiceList containing the service list for all Devices in this Map.
	* @return Empty List if no service is available.
	*/
	public ServiceList getServiceList(boolean deep) {
		// The deep flag is passed to each device unchanged. Services from all devices are appended
		// in map order.
		ServiceList serviceList = new ServiceList();
		Device currentDevice = null;
		for(Iterator deviceIt = this.values().iterator(); deviceIt.hasNext(); ) {
			currentDevice = (Device)deviceIt.next();
			serviceList.addAll(currentDevice.getServiceList(deep));
		}
		return serviceList;
	}
}
