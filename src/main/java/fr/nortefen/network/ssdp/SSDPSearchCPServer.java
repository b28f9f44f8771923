package fr.nortefen.network.ssdp;

import fr.nortefen.network.http.HTTPPacket;
import fr.nortefen.upnp.constants.SSDP;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * The socket of a control point that multicasts M-SEARCH and receives the
 * unicast answers, which it hands to the listeners
 */
public class SSDPSearchCPServer extends SSDPNotificationCPServer
{
	/**
	 * @throws IOException when the port cannot be bound
	 */
	public SSDPSearchCPServer(String name, InetAddress bindingAddress, int port, NetworkInterface ni) throws IOException
	{
		super(name, bindingAddress, port);
		if (!_socket.openEmitter(bindingAddress, port, SSDP.getAddress(bindingAddress), SSDP.PORT))
			throw new IOException("Could not open the search socket on " + bindingAddress + ":" + port + " via " + ni.getName());
	}

	public boolean open()
	{
		return true;
	}

	public void postSearch(String st, int mx, int ttl)
	{
		HTTPPacket search = new HTTPPacket();
		search.setFirstLine("M-SEARCH * HTTP/1.1");
		search.setHost(SSDP.getAddress(getBindingAddress()).getHostAddress(), SSDP.PORT);
		search.setHeader("MAN", "\"ssdp:discover\"");
		search.setHeader("MX", mx);
		search.setHeader("ST", st);
		_socket.post(search.toString(), ttl);
	}
}
