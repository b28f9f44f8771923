package fr.nortefen.upnp;

/**
 * Represents an icon of a device.
 */
public interface Icon {
	public String getMimeType();

	public int getWidth();

	public int getHeight();

	public int getDepth();

	public String getRelativeURL();
}
