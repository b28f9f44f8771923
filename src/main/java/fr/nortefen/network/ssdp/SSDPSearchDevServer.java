package fr.nortefen.network.ssdp;

import fr.nortefen.network.Server;
import fr.nortefen.network.UDPSocketMU;
import fr.nortefen.network.UDPSocketU;
import fr.nortefen.upnp.constants.SSDP;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A Simple Service Discovery Protocol server
 * 
 * @see Server
 * @see SSDPPacket
 */
public class SSDPSearchDevServer extends Server
{
	private UDPSocketMU	_muSocket;
	private UDPSocketU	_uSocket;
	
	/**
	 * Constructor
	 * 
	 * @param name the name used by the log methods
	 * @param ssdpAddr the ip of the interface to be used for ssdp
	 * @throws UnknownHostException 
	 */
	public SSDPSearchDevServer(String name, InetAddress ssdpAddr) throws UnknownHostException
	{
		super(name, ssdpAddr, SSDP.PORT);
		_muSocket = new UDPSocketMU();
		_uSocket = new UDPSocketU();
	}
	/**
	 * Opens the socket listening on the multicast address and the unicast
	 * socket used to send responses. If either fails, both are closed.
	 * 
	 * @return a boolean indicating whether both sockets have been opened
	 * @see Server#open
	 */
	public boolean open ()
	{
		boolean opened = _muSocket.openReceiver (getBindingAddress(), SSDP.getAddress(getBindingAddress()), SSDP.PORT);
		// The unicast socket is only opened if the multicast receiver opened; short-circuit skips
		// it otherwise.
		opened = opened && _uSocket.open(getBindingAddress());
		if (!opened) {
			// Both sockets are closed on failure, even one that was never opened.
			_uSocket.close();
			_muSocket.close();
		}
		return opened;
	}
	/**
	 * Closes the listening socket with the multicast address, and the unicast
	 * socket used to send responses.
	 * 
	 * @return a boolean indicating whether the listening socket has been correctly closed
	 * @see Server#close
	 */
	protected boolean close()
	{
		_uSocket.close();
		// The unicast close result is ignored; only the multicast close is reported.
		return _muSocket.close();
	}
	/**
	 * Reads a packet on the multicast address and BLOCKS until reception or
	 * the socket closes - always calls the handlers with their arguments then
	 * wait for the next packet to be received.
	 * 
	 * @see Server#readRequest
	 */
	protected void readRequest()
	{
		SSDPPacket	packet;
		try {
			packet = _muSocket.receiveSSDP();
			// A null packet returns without calling any listener.
			if (packet == null)
				return;
			// Only discover packets reach the request listener; all others are dropped silently.
			if (packet.isDiscover()) {
				log.fine("received search query from "+packet.getUSN());
				performRequestListener(packet);
			}
		}
		catch (IOException e) {
			// Read errors are logged and swallowed.
			log.fine(e.getMessage());
		}
	}
	public void post(InetAddress host, int port, SSDPSearchResponse response) {
		_uSocket.send(host, port, response.toString());
	}
}
