package fr.nortefen.upnp;

import fr.nortefen.upnp.util.DeviceMap;
import fr.nortefen.upnp.util.DeviceType;
import fr.nortefen.upnp.util.LocationProxy;
import fr.nortefen.upnp.util.ServiceId;
import fr.nortefen.upnp.util.ServiceList;
import fr.nortefen.upnp.util.USN;
import fr.nortefen.xml.Node;

import java.util.List;

/**
 * A device as read from its description, either root or embedded. ControlPoint casts the root
 * device to MutableDevice to reach its proxy, and from the proxy the owning control point. This
 * check decides whether subscribe accepts a service and which control point sends an action.
 * Unsubscribing a device goes through getRootDevice with a recursive service list, so one call
 * affects the whole tree. Renewal covers every service of every known root device. The recursive
 * getDeviceMap includes the device itself as well as its embedded devices.
 */
public interface Device
{
	/**
	 * Returns the parent device
	 */
	public Device getParentDevice();

	/**
	 * Indicates if this device is a root device
	 */
	public boolean isRootDevice();

	/**
	 * Returns the root device
	 */
	public Device getRootDevice();

	/**
	 * Returns the list of icons attached to this device
	 * @return a list whose size is the number of icons 
	 * @see Icon
	 */
	public List getIconList();

	/**
	 * Format description for user.
	 */
	public String toString();

	/**
	 * Compares this device with the given device.<br/>
	 * The devices with the same UUIDs, the same services or the same icons are not considered.<br/>
	 * Devices must have the same type, the same structure (devices and services) and the same serviceID. 
	 */
	public boolean structuralEquals(Device device);

	/**
	 * For each UPnP device attached to the network there is a unique USN.<br/>
	 * This method returns the USN of this device.
	 */
	public USN getUSN();

	/**
	 * Returns the devices that are embedded in this device.
	 */
	public DeviceMap getDeviceMap();

	/**
	 * Returns all the devices that are embedded in this device. The root device is also added.
	 */
	public DeviceMap getDeviceMap(boolean isRecursive);

	/**
	 * Returns the device embedded in this device whose name is as specified.
	 */
	public Device getDevice(String deviceName);

	/**
	 * Returns the device embedded in this device whose name is as specified.
	 */
	public Device getDevice(String deviceName, boolean isRecursive);

	/**
	 * Returns the services provided by this device.
	 */
	public ServiceList getServiceList();

	/**
	 * Returns the services provided by this device.
	 *
	 * @param isRecursive Also get the services provided by its embedded device.
	 */
	public ServiceList getServiceList(boolean isRecursive);

	/**
	 * Returns the service of this device which is declared with the given name.
	 * @param serviceName the name of the requested service.
	 */
	public Service getService(String serviceName);

	/**
	 * Returns the service of this device which is declared with the given name.
	 * @param serviceName the name of the requested service.
	 */
	public Service getService(String serviceName, boolean isRecursive);

	/**
	 * Returns the service identified by the given id.
	 */
	public Service getService(ServiceId serviceId);

	/**
	 * Returns the service identified by the given id.
	 */
	public Service getService(ServiceId serviceId, boolean isRecursive);

	/**
	 * Dump this device as an xml root node.
	 */
	public Node toXML();

	/**
	 * Dump this device as an xml description.
	 */
	public String toXMLDescription();

	/**
	 * Return the type description of the device
	 */
	public DeviceType getDeviceType();

	/**
	 * Return a short description for this device
	 */
	public String getFriendlyName();

	/**
	 * Return the UDN of this description
	 */
	public String getUDN();

	/**
	 * Return the UUID of this description
	 */
	public String getUUID();

	/**
	 * Return the name of the manufacturer
	 */
	public String getManufacturer();

	/**
	 * Return the URL of the manufacturer
	 */
	public String getManufacturerURL();

	/**
	 * Return the long description of the device
	 */
	public String getModelDescription();

	/**
	 * Return the device name
	 */
	public String getModelName();

	/**
	 * Return the device model number
	 */
	public String getModelNumber();

	/**
	 * Return the URL corresponding to the model
	 */
	public String getModelURL();
	
	/**
	 * Return the digital signature for the device. 
	 * It can be used to validate manufacturer provenance and contents of device and service definition documents.
	 */
	public String getSignature();	
	
	/**
	 * Return the URL from which can be downloaded the certificate used to validate an embedded digital signature
	 */
	public String getCertificateURL();

	/**
	 * Return the serial number of the device
	 */
	public String getSerialNumber();

	/**
	 * Return the Universal Product Code of the device
	 */
	public String getUPC();

	/**
	 * Return the device url
	 */
	public String getPresentationURL();
	
	/**
	 * Get the proxy which gave access to this device
	 */
	public LocationProxy getProxy();
	
	/**
	 * Get the HTTP server exposing the device description and handling the state variable and subscription changes
	 */
	public DeviceServer getServer();
}
