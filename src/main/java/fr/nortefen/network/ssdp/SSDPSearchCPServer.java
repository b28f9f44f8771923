package fr.nortefen.network.ssdp;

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
		String host = SSDP.getAddress(getBindingAddress()).getHostAddress();
		_socket.post("M-SEARCH * HTTP/1.1\r\n"
				+ "HOST: " + (host.indexOf(':') < 0 ? host : "[" + host + "]") + ":" + SSDP.PORT + "\r\n"
				+ "MAN: \"ssdp:discover\"\r\n"
				+ "MX: " + mx + "\r\n"
				+ "ST: " + st + "\r\n\r\n", ttl);
	}
}
