package fr.nortefen.upnp.util;

import fr.nortefen.network.ssdp.SSDPPacket;

/**
 * The Interface to listen to messages 
 * 
 */
public interface SSDPListener {
	/**
	 * SSDP discovery alive received.
	 * 
	 * @param ssdpPacket
	 *            SSDP notify packet
	 */
	public void ssdpAliveReceived(SSDPPacket ssdpPacket);

	/**
	 * SSDP discovery byebye received.
	 * 
	 * @param ssdpPacket
	 *            SSDP notify packet
	 */
	public void ssdpByebyeReceived(SSDPPacket ssdpPacket);

	/**
	 * SSDP discovery update received.
	 * 
	 * @param ssdpPacket
	 *            SSDP notify packet
	 */
	public void ssdpUpdateReceived(SSDPPacket ssdpPacket);
	
	/**
	 * received a M-Search
	 * @param p
	 *            SSDP M-Search packet
	 */
	public void ssdpMSearchReceived(SSDPPacket p);
	
	/**
	 * Search response received.
	 * 
	 * @param ssdpPacket
	 *            SSDP response for search packet
	 */
	public void ssdpSearchResponseReceived(SSDPPacket ssdpPacket);

}
