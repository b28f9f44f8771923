/*
 * Builds a device's unicast answer to an M-SEARCH. The constructor sets the 200 status line, an
 * empty EXT header and the server name. Each setter adds one header: the lease time is written as
 * a CACHE-CONTROL max-age, and numbers go straight to setHeader.
 */
package fr.nortefen.network.ssdp;

import fr.nortefen.network.http.HTTPPacket;
import fr.nortefen.upnp.constants.UPnP;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The unicast answer of a device to an M-SEARCH
 */
public class SSDPSearchResponse extends HTTPPacket
{
	public SSDPSearchResponse()
	{
		setFirstLine("HTTP/1.1 200 OK");
		setHeader("EXT", "");
		setHeader("SERVER", UPnP.getServerName());
	}

	public void setST(String st)
	{
		setHeader("ST", st);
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

	public void setDate(Calendar date)
	{
		// The fixed US locale and GMT zone keep day and month names in English and the hour in
		// GMT, whatever the host's settings.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		setHeader("DATE", format.format(date.getTime()));
	}

	public void setBootId(int bootId)
	{
		setHeader("BOOTID.UPNP.ORG", bootId);
	}

	public void setConfigId(int configId)
	{
		setHeader("CONFIGID.UPNP.ORG", configId);
	}

	public void setSearchPort(int port)
	{
		setHeader("SEARCHPORT.UPNP.ORG", port);
	}

	public void setMYNAME(String name)
	{
		setHeader("MYNAME.UPNP.ORG", name);
	}
}
