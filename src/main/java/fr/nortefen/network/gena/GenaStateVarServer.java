/*
 * Receives multicast GENA notifications. open joins the GENA group for the binding address on
 * GENA.PORT. The run loop of Server then calls readRequest, which blocks on the socket and hands
 * each datagram, parsed as a GenaRequest, to every listener.
 */
package fr.nortefen.network.gena;

import fr.nortefen.network.Server;
import fr.nortefen.network.UDPSocketMU;
import fr.nortefen.upnp.constants.GENA;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Listens on the GENA group and hands each multicast NOTIFY to the listeners
 * as a GenaRequest
 */
public class GenaStateVarServer extends Server
{
	private final UDPSocketMU _socket = new UDPSocketMU();

	public GenaStateVarServer(String name, InetAddress bindingAddress)
	{
		super(name, bindingAddress, GENA.PORT);
	}

	public boolean open()
	{
		return _socket.openReceiver(getBindingAddress(), GENA.getAddress(getBindingAddress()), GENA.PORT);
	}

	protected boolean close()
	{
		return _socket.close();
	}

	protected void readRequest()
	{
		try {
			DatagramPacket packet = _socket.receive();
			// A null packet means stop() closed the socket; the loop then ends because the running
			// flag is false.
			if (packet != null)
				performRequestListener(new GenaRequest(packet));
		}
		catch (IOException e) {
			// Read and parse errors are logged only, and the loop goes on to the next datagram.
			log.fine(e.getMessage());
		}
	}
}
