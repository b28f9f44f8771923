/*
 * Checks discovery and advertisement handling by a ControlPoint. One DeviceServer is shared by the
 * whole class, and every test builds a fresh control point whose listeners turn each event into a
 * text line in heard. hear consumes those lines until the expected one shows up, so events may
 * arrive in any order. Extra servers are made with generateUUIDs(n), using a different n in each
 * test, so their UDNs differ from the shared server's and from each other. notify sends hand-made
 * SSDP NOTIFY datagrams, and serve sets up local hosts that misbehave for the download test.
 */
package fr.nortefen.upnp;

import fr.nortefen.network.ssdp.SSDPPacket;
import fr.nortefen.upnp.control.ControlPointBinding;
import fr.nortefen.upnp.util.DeviceListListener;
import fr.nortefen.upnp.util.LocationProxy;
import fr.nortefen.upnp.util.ProxyListListener;
import fr.nortefen.upnp.util.SSDPListener;
import fr.nortefen.upnp.util.USN;
import fr.nortefen.upnp.util.UnavailableDeviceException;
import fr.nortefen.util.BufferedFile;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static fr.nortefen.upnp.LoopbackNetwork.*;
import static org.junit.Assert.*;

/** A control point that finds devices and follows their advertisements */
public class ControlPointTest {

	private static DeviceServer server;
	private ControlPoint cp;
	/** what the listeners hear, as "event udn-or-location flag" lines */
	private final BlockingQueue heard = new LinkedBlockingQueue();

	@BeforeClass
	public static void startServer() throws Exception {
		assumeLoopbackOnly();
		server = new DeviceServer(DESCRIPTION);
		assertTrue(server.start());
	}

	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.stop();
	}

	/**
	 * The listeners are added before any test calls start, so none of the first events are missed.
	 */
	@Before
	public void createControlPoint() {
		cp = new ControlPoint();
		// A search MX of 1 tells devices to answer within about a second.
		cp.setSearchMx(1);
		cp.addDeviceChangeListener(new DeviceListListener() {
			public void deviceAppeared(Device device) {
				heard.add("appeared " + device.getUDN());
			}
			public void deviceUpdated(Device device) {
				// The trailing number is the size of the device map.
				// aNewConfigIdMakesItDownloadAgain expects it to read 1 once an embedded device
				// has been added.
				heard.add("updated " + device.getUDN() + " " + device.getDeviceMap().size());
			}
			public void deviceDisappeared(Device device, boolean byebye) {
				heard.add("disappeared " + device.getUDN() + " " + byebye);
			}
		});
		cp.addProxyListener(new ProxyListListener() {
			public void proxyAdded(LocationProxy proxy) {
				heard.add("proxyAdded " + proxy.getLocation());
			}
			public void proxyChange(LocationProxy proxy) {
			}
			public void proxyRemoved(LocationProxy proxy, boolean bye) {
				heard.add("proxyRemoved " + proxy.getLocation() + " " + bye);
			}
		});
		cp.addSSDPListener(new SSDPListener() {
			public void ssdpAliveReceived(SSDPPacket packet) {
				heard.add("alive " + packet.getUSN());
			}
			public void ssdpByebyeReceived(SSDPPacket packet) {
				heard.add("byebye " + packet.getUSN());
			}
			public void ssdpUpdateReceived(SSDPPacket packet) {
			}
			public void ssdpMSearchReceived(SSDPPacket packet) {
				heard.add("msearch " + packet.getST());
			}
			public void ssdpSearchResponseReceived(SSDPPacket packet) {
				heard.add("answer " + packet.getUSN());
			}
		});
	}

	@After
	public void stopControlPoint() {
		// Runs after every test, even a failed one, so no binding outlives its test.
		cp.stop();
	}

	/**
	 * Every line polled so far. JUnit builds a new instance for each test, so this set never
	 * carries over between tests.
	 */
	private final Set seen = new HashSet();

	/** Waits until a listener hears this line, unless it was heard already */
	private void hear(String line) throws InterruptedException {
		// Each polled line is kept even when it is not the one awaited. For example, if "appeared
		// X" arrives before "proxyAdded L", waiting for the proxy stores it, and the next
		// hear("appeared X") returns without polling. A line that does not come within TIMEOUT
		// seconds fails the test.
		while (!seen.contains(line)) {
			Object next = heard.poll(TIMEOUT, TimeUnit.SECONDS);
			assertNotNull("never heard " + line, next);
			seen.add(next);
		}
	}

	@Test
	public void startOpensItsBindingAndStopForgetsEveryDevice() throws Exception {
		assertTrue(cp.start());
		// "lo" is the loopback interface, the only one this test binds to.
		ControlPointBinding binding = cp.getNetworkBinding("lo");
		assertTrue(binding.isRunning());
		assertEquals(loopback(), binding.getBindingAddress());
		assertTrue(binding.getGenaPort() >= 8108);
		assertTrue(binding.getSSDPPort() >= 8008);
		// A device must have been found so that the checks after stop show the lists actually
		// emptied.
		find(cp, UDN);

		cp.stop();
		assertFalse(binding.isRunning());
		assertTrue(cp.getNetworkBindings().isEmpty());
		assertTrue(cp.getRootDeviceList().isEmpty());
		assertTrue(cp.getProxyList().isEmpty());
	}

	@Test
	public void searchDownloadsAndParsesTheDevice() throws Exception {
		assertTrue(cp.start());
		// The control point's own M-SEARCH reaches its own SSDP listener, which gives the first
		// expected line.
		cp.multipleSearch("upnp:rootdevice");
		hear("msearch upnp:rootdevice");
		// The answer's USN is the UDN joined to the search target with "::".
		hear("answer " + UDN + "::upnp:rootdevice");
		String location = server.getLocation(lo());
		hear("proxyAdded " + location);
		hear("appeared " + UDN);

		Device light = cp.getRootDeviceList().get(UDN);
		// The downloaded description must match, structure for structure, the device the server
		// loaded.
		assertTrue(light.structuralEquals(server.getRootDevice()));
		assertEquals(3, light.getService(SERVICE_ID).getActions().size());
		assertTrue(light.getService(SERVICE_ID).getStateVariable("Status").isEvented());
		assertSame(light, cp.getDeviceList().get(UDN));
		assertEquals(SERVICE_ID, cp.getServiceList().get(SERVICE_ID).getServiceID().toString());
		assertEquals(location, ((LocationProxy) cp.getProxyList().get(0)).getLocation());
		assertTrue(cp.getAdvertisedUsns().contains(USN.createRootDeviceUSN(UDN)));
	}

	@Test
	public void aliveMakesADeviceAppearAndByebyeDisappear() throws Exception {
		assertTrue(cp.start());
		DeviceServer other = new DeviceServer(DESCRIPTION);
		other.generateUUIDs(2);
		String udn = other.getRootDevice().getUDN();
		assertTrue(other.start());
		hear("alive " + udn + "::upnp:rootdevice");
		hear("appeared " + udn);
		assertNotNull(cp.getRootDeviceList().get(udn));

		String location = other.getLocation(lo());
		other.stop();
		hear("byebye " + udn + "::upnp:rootdevice");
		hear("proxyRemoved " + location + " true");
		// The true flag on both lines shows that the removal came from a byebye and not from an
		// expired lease.
		hear("disappeared " + udn + " true");
		assertNull(cp.getRootDeviceList().get(udn));
		assertTrue(cp.getProxyList().filter(udn).isEmpty());
	}

	@Test
	public void aNewConfigIdMakesItDownloadAgain() throws Exception {
		assertTrue(cp.start());
		DeviceServer other = new DeviceServer(DESCRIPTION);
		other.generateUUIDs(3);
		String udn = other.getRootDevice().getUDN();
		try {
			assertTrue(other.start());
			hear("appeared " + udn);
			DeviceServer embedded = new DeviceServer(DESCRIPTION);
			embedded.generateUUIDs(4);
			assertTrue(other.addDevice(other.getRootDevice(), embedded.getRootDevice()));
			// addDevice on the running server must lead the control point to fetch the description
			// again. The updated event then reports one embedded device.
			hear("updated " + udn + " 1");
		} finally {
			other.stop();
		}
	}

	@Test
	public void anExpiredLeaseRemovesTheDevice() throws Exception {
		DeviceServer other = new DeviceServer(DESCRIPTION);
		other.generateUUIDs(5);
		String udn = other.getRootDevice().getUDN();
		try {
			// started before the control point listens: only the alive below is heard
			assertTrue(other.start());
			// notify sends max-age=1, so with checks every second the lease runs out after the
			// single alive. The disappearance therefore comes with byebye false.
			cp.setExpiredDeviceMonitoringInterval(1);
			assertTrue(cp.start());
			notify("ssdp:alive", udn + "::upnp:rootdevice", other.getLocation(lo()));
			hear("appeared " + udn);
			hear("disappeared " + udn + " false");
			assertNull(cp.getRootDeviceList().get(udn));
		} finally {
			other.stop();
		}
	}

	@Test
	public void advertisementsThatCannotBeFollowedAreDropped() throws Exception {
		assertTrue(cp.start());
		// a USN that does not parse
		notify("ssdp:alive", "garbage", server.getLocation(lo()));
		hear("alive garbage");
		assertTrue(cp.getProxyList().isEmpty());
		// a byebye of a device that is not known
		notify("ssdp:byebye", "uuid:unknown::upnp:rootdevice", null);
		hear("byebye uuid:unknown::upnp:rootdevice");
		assertTrue(cp.getProxyList().isEmpty());
		// a location that cannot be downloaded
		String nowhere = "http://127.0.0.1:1/description.xml";
		notify("ssdp:alive", "uuid:nowhere::upnp:rootdevice", nowhere);
		hear("proxyAdded " + nowhere);
		LocationProxy proxy = (LocationProxy) cp.getProxyList().get(0);
		try {
			// Downloading from a port with no listener must fail, and the proxy is then marked as
			// having an invalid location.
			proxy.waitConnection();
			fail("downloaded from " + nowhere);
		} catch (UnavailableDeviceException e) {
		}
		assertTrue(proxy.isInvalidLocation());
		assertTrue(cp.getRootDeviceList().isEmpty());
	}

	@Test
	public void oneDeviceHeardAtTwoLocationsKeepsBoth() throws Exception {
		assertTrue(cp.start());
		String first = "http://127.0.0.1:1/first.xml";
		String second = "http://127.0.0.1:1/second.xml";
		// an embedded device is heard at the first location before its root device is
		notify("ssdp:alive", "uuid:merged-child", first);
		hear("proxyAdded " + first);
		notify("ssdp:alive", "uuid:merged::upnp:rootdevice", second);
		hear("alive uuid:merged::upnp:rootdevice");
		// the root device at the first location joins the two connections
		seen.remove("alive uuid:merged::upnp:rootdevice");
		notify("ssdp:alive", "uuid:merged::upnp:rootdevice", first);
		hear("alive uuid:merged::upnp:rootdevice");
		// Both locations stay known under the one UDN.
		assertEquals(2, cp.getProxyList().filter("uuid:merged").size());
	}

	@Test
	public void aBindingThatCannotOpenClosesWhatItOpened() throws Exception {
		// every search port is taken: the binding fails once its event server is open
		List taken = new ArrayList();
		try {
			// Fills UDP ports 20000 to 20100 on loopback. The existing comment gives 20000 as the
			// start of the search ports, so none of them can be bound.
			for (int port = 20000; port <= 20100; port++)
				taken.add(new DatagramSocket(port, loopback()));
			// Start must fail, and assertClosed(20200) checks that the port opened before the
			// failure is free again.
			assertFalse(new ControlPoint(20000, 20200).start());
			assertClosed(20200);
		} finally {
			for (Object socket : taken)
				((DatagramSocket) socket).close();
		}
	}

	/**
	 * The 20 s timeout stops the test if a download hangs instead of failing.
	 */
	@Test(timeout = 20000)
	public void downloadsThatStallOrBreakFail() throws Exception {
		// The first host never calls accept. The connection still completes through the backlog of
		// 5, but no answer ever comes. In the second, chunk size "10" is hex for 16 bytes, yet
		// only 3 bytes follow before the socket closes. In the third, a space every 100 ms would
		// take about 10000 s to fill 100000 bytes, far beyond the test's timeout.
		ServerSocket[] hosts = {
			// takes the connection and never answers
			new ServerSocket(0, 5, loopback()),
			// cuts the answer short
			serve("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\n<ro", false),
			// never ends the answer
			serve("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n", true),
		};
		try {
			for (ServerSocket host : hosts)
				try {
					new BufferedFile(new URL("http://127.0.0.1:" + host.getLocalPort() + "/description.xml"), 500);
					fail("downloaded from " + host);
				} catch (IOException e) {
				}
		} finally {
			for (ServerSocket host : hosts)
				host.close();
		}
	}

	/** A host that answers one connection with the given text, then with a byte every 100 ms if it trickles */
	private static ServerSocket serve(final String answer, final boolean trickle) throws IOException {
		final ServerSocket host = new ServerSocket(0, 5, loopback());
		Thread thread = new Thread() {
			public void run() {
				try {
					// Takes one connection only, and a single read consumes the request before the
					// answer is written.
					Socket socket = host.accept();
					socket.getInputStream().read(new byte[4096]);
					OutputStream out = socket.getOutputStream();
					out.write(answer.getBytes("UTF-8"));
					// Keeps writing until the client goes away. The write then throws, and the
					// empty catch ends the thread.
					while (trickle) {
						Thread.sleep(100);
						out.write(' ');
					}
					socket.close();
				} catch (Exception e) {
				}
			}
		};
		// A daemon thread, so a trickling host never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return host;
	}

	private static void notify(String nts, String usn, String location) throws Exception {
		MulticastSocket socket = emitter();
		// LOCATION is left out when it is null, as for a byebye. NT is the USN without its
		// "uuid:...::" prefix, so "uuid:a::upnp:rootdevice" gives NT "upnp:rootdevice". A USN
		// without that prefix is used whole.
		send(socket, "239.255.255.250", 1900, "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
				+ "CACHE-CONTROL: max-age=1\r\n" + (location == null ? "" : "LOCATION: " + location + "\r\n")
				+ "NT: " + usn.replaceFirst("^uuid:[^:]*::", "") + "\r\nNTS: " + nts + "\r\nUSN: " + usn + "\r\n\r\n");
		socket.close();
	}
}
