/*
 * Sends UDP datagrams from one local address, on a port chosen by the system because port 0 is
 * bound. open must succeed before send. send encodes the message as UTF-8, and open and send log a
 * failure and return false instead of throwing.
 */
package fr.nortefen.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.logging.Logger;

/**
 * A unicast UDP socket that sends messages
 */
public class UDPSocketU {

	public static final Logger log = Logger.getLogger(UDPSocketU.class.getName());

	private DatagramSocket _socket;

	public boolean open(InetAddress bindAddress) {
		try {
			_socket = new DatagramSocket(new InetSocketAddress(bindAddress, 0));
			return true;
		}
		catch (IOException e) {
			log.warning("Could not open a UDP socket on " + bindAddress + "\n" + e.getMessage());
			return false;
		}
	}

	public boolean send(InetAddress address, int port, String message) {
		try {
			byte[] data = message.getBytes("UTF-8");
			_socket.send(new DatagramPacket(data, data.length, address, port));
			return true;
		}
		catch (IOException e) {
			log.warning("Could not send to " + address + ":" + port + "\n" + e.getMessage());
			return false;
		}
	}

	public boolean close() {
		// Returns false when no socket was ever opened.
		if (_socket == null)
			return false;
		_socket.close();
		return true;
	}
}
