package fr.nortefen.upnp.util;

import fr.nortefen.upnp.Device;

/**
* Listens to devices adding and removal.
*/
public interface DeviceListListener {
	/**
	* Called when a new device arrives.
	*/
	public void deviceAppeared(Device device);
	/**
	* Called when a device is updated.
	*/
	public void deviceUpdated(Device device);
	/**
	* Called when a device is removed.
	*/
	public void deviceDisappeared(Device device, boolean disappearDueToBYEBYEOrNot);
}
