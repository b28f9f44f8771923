package fr.nortefen.upnp;

import fr.nortefen.upnp.constants.UPnP;
import fr.nortefen.upnp.constants.UPnPXml;
import fr.nortefen.xml.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Adds a certificateURL element to the device descriptions served, once the
 * property youpi.certificateURL is set.
 */
public class DeviceDescriptionSignatureAppender {

	public static final Logger log = Logger.getLogger(DeviceDescriptionSignatureAppender.class.getName());

	private static final String CERTIFICATE_URL_PROPERTY = UPnP.YOUPI_PROP_PREFIX + "certificateURL";

	private static final DeviceDescriptionSignatureAppender _instance = new DeviceDescriptionSignatureAppender();

	private DeviceDescriptionSignatureAppender() {
	}

	public static DeviceDescriptionSignatureAppender getInstance() {
		return _instance;
	}

	private static String getCertificateURL() {
		String url = UPnP.getProperty(CERTIFICATE_URL_PROPERTY);
		return (url == null || url.trim().length() == 0) ? null : url.trim();
	}

	public boolean isAppendingEnabled() {
		return getCertificateURL() != null;
	}

	/**
	 * Adds the certificate URL to the device element of that UDN.
	 * @return the new description, or the given one when it does not parse or holds no such device
	 */
	public byte[] appendCertificate(String udn, byte[] description) {
		String url = getCertificateURL();
		if (url == null) {
			return description;
		}
		Node root;
		try {
			root = UPnP.getXMLParser().parse(new ByteArrayInputStream(description));
		} catch (Exception e) {
			log.warning("Could not parse the description of " + udn + ", certificate URL not added: " + e.getMessage());
			return description;
		}
		Node device = findDevice(root, udn);
		if (device == null) {
			log.warning("No device " + udn + " in the description, certificate URL not added");
			return description;
		}
		device.setNode(UPnPXml.CERTIFICATE_URL, url);
		return root.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static Node findDevice(Node node, String udn) {
		if (UPnPXml.DEVICE.equals(node.getName()) && node.getNodeValue(UPnPXml.UDN).equals(udn)) {
			return node;
		}
		for (int i = 0; i < node.getNNodes(); i++) {
			Node found = findDevice(node.getNode(i), udn);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
