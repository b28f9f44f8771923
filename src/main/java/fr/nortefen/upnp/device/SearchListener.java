/*
 * Callback contract for receiving an SSDP search request packet.
 */
package fr.nortefen.upnp.device;

import fr.nortefen.network.ssdp.SSDPPacket;

public interface SearchListener {
	
	public void deviceSearchReceived(SSDPPacket searchRequest);
}
