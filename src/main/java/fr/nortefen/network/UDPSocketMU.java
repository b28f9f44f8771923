package fr.nortefen.network;

import fr.nortefen.network.ssdp.SSDPNotifyRequest;
import fr.nortefen.network.ssdp.SSDPPacket;
import fr.nortefen.upnp.constants.UPnP;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.logging.Logger;

/**
 * A multicast UDP socket: either a receiver that joined a group, or an
 * emitter that posts to a group
 */
public class UDPSocketMU {

	public static final Logger log = Logger.getLogger(UDPSocketMU.class.getName());

	private MulticastSocket _socket;
	private InetSocketAddress _group;

	/**
	 * Listens on the given port and joins the group on the interface of
	 * bindAddress
	 */
	public boolean openReceiver(InetAddress bindAddress, InetAddress group, int port) {
		try {
			_socket = new MulticastSocket(null);
			_socket.setReuseAddress(true);
			_socket.bind(new InetSocketAddress(port));
			_group = new InetSocketAddress(group, port);
			_socket.joinGroup(_group, NetworkInterface.getByInetAddress(bindAddress));
			return true;
		}
		catch (IOException e) {
			log.warning("Could not join " + group + ":" + port + " on " + bindAddress + "\n" + e.getMessage());
			close();
			return false;
		}
	}

	/**
	 * Binds on bindAddress:localPort (any port for 0) and posts to group:port
	 * through the interface of bindAddress
	 */
	public boolean openEmitter(InetAddress bindAddress, int localPort, InetAddress group, int port) {
		try {
			_socket = new MulticastSocket(new InetSocketAddress(bindAddress, localPort));
			_socket.setInterface(bindAddress);
			_group = new InetSocketAddress(group, port);
			return true;
		}
		catch (IOException e) {
			log.fine("Could not open a multicast emitter on " + bindAddress + ":" + localPort + "\n" + e.getMessage());
			close();
			return false;
		}
	}

	public boolean post(String message, int ttl) {
		try {
			byte[] data = message.getBytes("UTF-8");
			_socket.setTimeToLive(ttl);
			_socket.send(new DatagramPacket(data, data.length, _group));
			return true;
		}
		catch (IOException e) {
			log.warning("Could not post to " + _group + "\n" + e.getMessage());
			return false;
		}
	}

	public boolean post(SSDPNotifyRequest request, int ttl) {
		return post(request.toString(), ttl);
	}

	/**
	 * Blocks until a datagram is received
	 * 
	 * @return the datagram, or null once the socket is closed
	 */
	public DatagramPacket receive() throws IOException {
		byte[] buffer = new byte[UPnP.UDP_MESSAGE_BUFSIZE * 4];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		try {
			_socket.receive(packet);
		}
		catch (SocketException e) {
			if (_socket.isClosed())
				return null;
			throw e;
		}
		return packet;
	}

	public SSDPPacket receiveSSDP() throws IOException {
		DatagramPacket packet = receive();
		return packet == null ? null : new SSDPPacket(packet);
	}

	public boolean close() {
		if (_socket == null)
			return false;
		_socket.close();
		return true;
	}
}
