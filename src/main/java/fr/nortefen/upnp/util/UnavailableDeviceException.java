/*
 * Checked exception signalling that a device cannot be used, carrying either a cause or a message.
 */
package fr.nortefen.upnp.util;

public class UnavailableDeviceException extends Exception {
	private static final long serialVersionUID = -4004642031754513966L;

	public UnavailableDeviceException(Exception e) {
		super(e);
	}

	public UnavailableDeviceException(String msg) {
		super(msg);
	}

}
