/*
 * Parses a received SSDP datagram as an HTTP-style packet and answers questions about it. The
 * constructor records the arrival time and the sender, then reads the datagram's bytes. The is*
 * tests classify the packet by its first line and NTS header. The getters read headers and fall
 * back to defaults when a value is missing or malformed.
 */
package fr.nortefen.network.ssdp;

import fr.nortefen.network.ServerRequest;
import fr.nortefen.network.http.HTTPPacket;
import fr.nortefen.upnp.constants.UPnP;
import fr.nortefen.upnp.util.FormatException;
import fr.nortefen.upnp.util.USN;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * A received SSDP datagram: a NOTIFY, an M-SEARCH or a search answer
 */
public class SSDPPacket extends HTTPPacket implements ServerRequest
{
	private final InetAddress _remoteAddress;
	private final int _remotePort;
	private final long _timeStamp;

	public SSDPPacket(DatagramPacket packet) throws IOException
	{
		_timeStamp = System.currentTimeMillis();
		_remoteAddress = packet.getAddress();
		_remotePort = packet.getPort();
		// Offset and length bound the read, so bytes in the receive buffer beyond this datagram
		// are ignored.
		read(new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength()));
	}

	private boolean isNotify(String nts)
	{
		return getFirstLine().startsWith("NOTIFY") && getHeaderValue("NTS").equals(nts);
	}

	public boolean isAlive()
	{
		return isNotify("ssdp:alive");
	}

	public boolean isByeBye()
	{
		return isNotify("ssdp:byebye");
	}

	public boolean isUpdate()
	{
		return isNotify("ssdp:update");
	}

	public boolean isDiscover()
	{
		return getFirstLine().startsWith("M-SEARCH");
	}

	public boolean isSearchResponse()
	{
		return getFirstLine().startsWith("HTTP/1.1 200");
	}

	public boolean isRootDevice()
	{
		// A NOTIFY names its target in NT and a search answer in ST, so the root device named in
		// either header counts.
		return USN.ROOTDEVICE.equals(getHeaderValue("NT")) || USN.ROOTDEVICE.equals(getST());
	}

	public String getUSN()
	{
		return getHeaderValue("USN");
	}

	/** @return the USN, or null when it does not parse */
	public USN getInterpretedUSN()
	{
		try {
			return USN.parseUSN(getUSN());
		}
		catch (FormatException e) {
			return null;
		}
	}

	public String getLocation()
	{
		return getHeaderValue("LOCATION");
	}

	public String getST()
	{
		return getHeaderValue("ST");
	}

	public int getMX()
	{
		// The header value comes back wider than int and is narrowed; a missing MX gives 0.
		return (int) getHeaderValue("MX", 0);
	}

	/** @return the max-age of CACHE-CONTROL, in seconds */
	public int getLeaseTime()
	{
		String cacheControl = getHeaderValue("CACHE-CONTROL");
		// Parses whatever follows the first '=', so "max-age=1800" gives 1800. Without '=',
		// indexOf returns -1 and the whole value is parsed. Any non-number, including an empty
		// header, gives the default lease time.
		int equal = cacheControl.indexOf('=');
		try {
			return Integer.parseInt(cacheControl.substring(equal + 1).trim());
		}
		catch (NumberFormatException e) {
			return UPnP.DEFAULT_DEVICE_LEASE_TIME;
		}
	}

	public int getBootId()
	{
		// -1 stands for an absent header, here and in the two getters below.
		return (int) getHeaderValue("BOOTID.UPNP.ORG", -1);
	}

	public int getNextBootId()
	{
		return (int) getHeaderValue("NEXTBOOTID.UPNP.ORG", -1);
	}

	public int getConfigId()
	{
		return (int) getHeaderValue("CONFIGID.UPNP.ORG", -1);
	}

	public long getTimeStamp()
	{
		return _timeStamp;
	}

	public InetAddress getRemoteAddress()
	{
		return _remoteAddress;
	}

	public int getRemotePort()
	{
		return _remotePort;
	}
}
