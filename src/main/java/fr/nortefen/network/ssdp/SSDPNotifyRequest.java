/*
 * Builds an SSDP NOTIFY message for a device server. The constructor writes empty HOST, NT and USN
 * headers, which callers fill with the setters. toString adds the server's boot id and config id,
 * plus the unicast search port when it is positive, at the moment of serialization.
 */
package fr.nortefen.network.ssdp;

import fr.nortefen.network.http.HTTPPacket;
import fr.nortefen.upnp.DeviceServer;
import fr.nortefen.upnp.constants.UPnP;

/**
 * An SSDP NOTIFY (ssdp:alive, ssdp:byebye or ssdp:update) of a device server
 */
public class SSDPNotifyRequest extends HTTPPacket
{
	private final DeviceServer _server;

	public SSDPNotifyRequest(String nts, DeviceServer server)
	{
		_server = server;
		setFirstLine("NOTIFY * HTTP/1.1");
		setHeader("HOST", "");
		setHeader("NT", "");
		setHeader("NTS", nts);
		setHeader("SERVER", UPnP.getServerName());
		setHeader("USN", "");
	}

	public void setNT(String nt)
	{
		setHeader("NT", nt);
	}

	public void setUSN(String usn)
	{
		setHeader("USN", usn);
	}

	public void setLocation(String location)
	{
		setHeader("LOCATION", location);
	}

	public void setLeaseTime(int leaseTime)
	{
		setHeader("CACHE-CONTROL", "max-age=" + leaseTime);
	}

	public String toString()
	{
		setHeader("BOOTID.UPNP.ORG", _server.getBootId());
		setHeader("CONFIGID.UPNP.ORG", _server.getConfigId());
		// A port of 0 or less leaves SEARCHPORT.UPNP.ORG out.
		if (0 < _server.getUnicastSearchPort())
			setHeader("SEARCHPORT.UPNP.ORG", _server.getUnicastSearchPort());
		return super.toString();
	}
}
