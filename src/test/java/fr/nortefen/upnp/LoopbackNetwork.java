package fr.nortefen.upnp;

import fr.nortefen.upnp.constants.UPnP;
import fr.nortefen.upnp.util.DeviceListListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

/**
 * What the network tests share: the shipped description, the loopback
 * address, and the other side of the network played with plain JDK sockets.
 * The tests run only where loopback is the one interface (a private network
 * namespace), so that nothing leaves the machine.
 */
public class LoopbackNetwork {

	public static final File DESCRIPTION = new File("example/BinaryLight.xml");
	public static final String UDN = "uuid:59c4d7a2-7e2f-4b8e-9d1a-3c5e6f7a8b90";
	public static final String SERVICE_ID = "urn:upnp-org:serviceId:SwitchPower";
	public static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:SwitchPower:1";
	public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:BinaryLight:1";
	/**
	 * In seconds.
	 */
	public static final long TIMEOUT = 15;

	/** Skips the test outside a namespace that holds only loopback, and enables loopback */
	public static void assumeLoopbackOnly() throws IOException {
		// Any interface other than loopback skips the test instead of failing it.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			assumeTrue("runs only in a network namespace that holds only loopback", ni.isLoopback());
		UPnP.setEnable(UPnP.USE_LOOPBACK_ADDR);
	}

	public static InetAddress loopback() throws IOException {
		return InetAddress.getByName("127.0.0.1");
	}

	public static NetworkInterface lo() throws IOException {
		return NetworkInterface.getByInetAddress(loopback());
	}

	/** A socket that joined the group on loopback, and sends through it */
	public static MulticastSocket join(String group, int port) throws IOException {
		// Created unbound so SO_REUSEADDR is set before the bind, letting other sockets share the
		// same port.
		MulticastSocket socket = new MulticastSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(port));
		socket.setInterface(loopback());
		socket.joinGroup(new InetSocketAddress(group, port), lo());
		return socket;
	}

	/** A socket on loopback that sends to a multicast group */
	public static MulticastSocket emitter() throws IOException {
		// Port 0 takes any free port.
		MulticastSocket socket = new MulticastSocket(new InetSocketAddress(loopback(), 0));
		socket.setInterface(loopback());
		return socket;
	}

	public static void send(MulticastSocket socket, String group, int port, String message) throws IOException {
		byte[] data = message.getBytes("UTF-8");
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(group), port));
	}

	/** @return the messages received until nothing came for the given time */
	public static List receive(MulticastSocket socket, int quietMillis) throws IOException {
		List messages = new ArrayList();
		// Longer datagrams are cut to 8192 bytes; the buffer is reused because each message is
		// copied into a String first.
		byte[] buffer = new byte[8192];
		// The timeout holds for each receive, so the loop ends at the first gap of quietMillis; an
		// empty list means nothing came.
		socket.setSoTimeout(quietMillis);
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				messages.add(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
			}
		} catch (SocketTimeoutException e) {
			return messages;
		}
	}

	/** @return the messages holding every one of the given texts */
	public static List having(List messages, String... texts) {
		List found = new ArrayList();
		for (Object message : messages) {
			boolean all = true;
			for (String text : texts)
				all &= ((String) message).contains(text);
			if (all)
				found.add(message);
		}
		return found;
	}

	/** @return the HTTP port of the server's location on loopback */
	public static int port(DeviceServer server) throws IOException {
		// The greedy ".*" keeps the last ":digits/"; a location with no such part stays whole and
		// fails to parse.
		return Integer.parseInt(server.getLocation(lo()).replaceAll(".*:(\\d+)/.*", "$1"));
	}

	/** Sends a raw HTTP request to loopback and returns the whole answer */
	public static String http(int port, String request) throws IOException {
		Socket socket = new Socket(loopback(), port);
		try {
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes("UTF-8"));
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until the server closes the connection; a server that keeps it open makes read
			// throw after the 10 s timeout.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				answer.write(buffer, 0, n);
			// Decoded only once all bytes are in, so a multi-byte character split across reads
			// stays whole.
			return answer.toString("UTF-8");
		} finally {
			socket.close();
		}
	}

	/** Sends a SOAP POST to loopback */
	public static String soap(int port, String path, String soapAction, String body) throws IOException {
		String envelope = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<s:Body>" + body + "</s:Body></s:Envelope>";
		// CONTENT-LENGTH counts UTF-8 bytes, not characters.
		return http(port, "POST " + path + " HTTP/1.1\r\nHOST: 127.0.0.1:" + port + "\r\nSOAPACTION: \"" + soapAction
				+ "\"\r\nCONTENT-TYPE: text/xml\r\nCONTENT-LENGTH: " + envelope.getBytes("UTF-8").length + "\r\n\r\n" + envelope);
	}

	/** Fails if a server still listens on that loopback port */
	public static void assertClosed(int port) throws IOException {
		try {
			// Only a refused connection passes; any other IOException propagates.
			new Socket(loopback(), port).close();
			fail("a server still listens on port " + port);
		} catch (ConnectException e) {
		}
	}

	public static void await(CountDownLatch latch) throws InterruptedException {
		assertTrue("timed out", latch.await(TIMEOUT, TimeUnit.SECONDS));
	}

	/** Starts the control point, and returns the light's service that it found */
	public static Service findLight(ControlPoint cp) throws InterruptedException {
		// MX 1 makes devices answer the search within about a second.
		cp.setSearchMx(1);
		assertTrue(cp.start());
		return find(cp, UDN).getService(SERVICE_ID);
	}

	public static void stop(ControlPoint cp, DeviceServer server) {
		// Either may be null when setup stopped early, e.g. skipped by assumeLoopbackOnly.
		if (cp != null)
			cp.stop();
		if (server != null)
			server.stop();
	}

	/** Searches until the device of that UDN appears, and returns it */
	public static Device find(ControlPoint cp, final String udn) throws InterruptedException {
		// An array, so the anonymous listener can hand back the device.
		final Device[] found = new Device[1];
		final CountDownLatch appeared = new CountDownLatch(1);
		DeviceListListener listener = new DeviceListListener() {
			public void deviceAppeared(Device device) {
				if (device.getUDN().equals(udn)) {
					found[0] = device;
					appeared.countDown();
				}
			}
			public void deviceUpdated(Device device) {
			}
			public void deviceDisappeared(Device device, boolean byebye) {
			}
		};
		// Added before the list is checked, so a device appearing between the check and the search
		// still releases the latch.
		cp.addDeviceChangeListener(listener);
		Device known = cp.getRootDeviceList().get(udn);
		if (known == null) {
			cp.search("upnp:rootdevice");
			await(appeared);
			known = found[0];
		}
		cp.removeDeviceChangeListener(listener);
		return known;
	}
}
