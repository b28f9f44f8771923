/*
 * Receives SSDP multicast for a control point. open joins the SSDP group that matches the binding
 * address family on port 1900. Each readRequest call then takes one packet off the shared socket
 * and passes it to the request listeners of Server.
 */
package fr.nortefen.network.ssdp;

import fr.nortefen.network.Server;
import fr.nortefen.network.UDPSocketMU;
import fr.nortefen.upnp.constants.SSDP;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Listens on the SSDP group for a control point and hands every packet to
 * the listeners
 */
public class SSDPNotificationCPServer extends Server
{
	/**
	 * Shared with subclasses, which may open the same socket in a different mode.
	 */
	protected final UDPSocketMU _socket = new UDPSocketMU();

	public SSDPNotificationCPServer(String name, InetAddress bindingAddress)
	{
		this(name, bindingAddress, SSDP.PORT);
	}

	protected SSDPNotificationCPServer(String name, InetAddress bindingAddress, int port)
	{
		super(name, bindingAddress, port);
	}

	public boolean open()
	{
		return _socket.openReceiver(getBindingAddress(), SSDP.getAddress(getBindingAddress()), SSDP.PORT);
	}

	protected boolean close()
	{
		return _socket.close();
	}

	protected void readRequest()
	{
		try {
			SSDPPacket packet = _socket.receiveSSDP();
			if (packet != null)
				performRequestListener(packet);
		}
		catch (IOException e) {
			// A receive error is logged at fine level and swallowed, so the method returns
			// normally.
			log.fine(e.getMessage());
		}
	}
}
