/*
 * Checks a DeviceServer built from the shared description against loopback, playing the other side
 * of the network with JDK sockets and the raw HTTP helpers of LoopbackNetwork. Class setup first
 * shows that start() returns false and frees its HTTP port when SSDP cannot bind. It then starts
 * one shared server whose HTTP, SSDP and server listeners feed latches and counters that the tests
 * read later. Tests share that server and undo their changes to its root device. One test starts a
 * second server to watch its alive and byebye announcements, and its UDP sockets through
 * /proc/net.
 */
package fr.nortefen.upnp;

import fr.nortefen.network.HostNetworkInterface;
import fr.nortefen.network.NetworkBlacklist;
import fr.nortefen.network.gena.GenaRequest;
import fr.nortefen.network.gena.SubscriptionRequest;
import fr.nortefen.network.http.HTTPRequest;
import fr.nortefen.network.soap.ControlRequest;
import fr.nortefen.network.ssdp.SSDPPacket;
import fr.nortefen.upnp.common.MutableDevice;
import fr.nortefen.upnp.common.MutableService;
import fr.nortefen.upnp.constants.UPnP;
import fr.nortefen.upnp.util.DeviceServerListener;
import fr.nortefen.upnp.util.HTTPListener;
import fr.nortefen.upnp.util.SSDPListener;
import fr.nortefen.xml.Node;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.MulticastSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static fr.nortefen.upnp.LoopbackNetwork.*;
import static org.junit.Assert.*;

/** A device server on the network, the other side played with JDK sockets */
public class DeviceServerTest {

	/**
	 * Stays null when the loopback assumption skips the class, because the assumption throws
	 * before this is assigned.
	 */
	private static DeviceServer server;
	/**
	 * Counted down on the first HTTP request that the shared server hears, whichever test sends
	 * it.
	 */
	private static final CountDownLatch httpHeard = new CountDownLatch(1);
	private static final CountDownLatch searchHeard = new CountDownLatch(1);
	/**
	 * Tests compare these counts before and after their own steps rather than as absolute values,
	 * since other tests may run first and change them.
	 */
	private static final AtomicInteger structureChanges = new AtomicInteger();
	private static final AtomicInteger configChanges = new AtomicInteger();

	@BeforeClass
	public static void startServer() throws Exception {
		// Skips the whole class unless loopback is the only interface, and enables loopback
		// addresses for UPnP.
		assumeLoopbackOnly();
		// a server that cannot listen to M-SEARCH closes the HTTP server that it opened
		DatagramSocket ssdpTaken = new DatagramSocket(1900);
		try {
			// A fixed HTTP port is asked for so that assertClosed can check that exact port
			// afterwards.
			assertFalse(new DeviceServer(DESCRIPTION, 4100).start());
			assertClosed(4100);
		} finally {
			// Port 1900 is released even when an assertion fails, or the shared server below could
			// not listen for SSDP either.
			ssdpTaken.close();
		}
		server = new DeviceServer(DESCRIPTION);
		// listeners added before start() are heard
		server.addHTTPListener(new HTTPListener() {
			public void httpReceived(HTTPRequest httpReq) {
				httpHeard.countDown();
			}
			public void genaRequestReceived(GenaRequest genaReq) {
			}
			public void genaSubscriptionReceived(SubscriptionRequest subReq) {
			}
			public void soapActionReceived(ControlRequest soapReq) {
			}
		});
		server.addSSDPListener(new SSDPListener() {
			public void ssdpAliveReceived(SSDPPacket ssdpPacket) {
			}
			public void ssdpByebyeReceived(SSDPPacket ssdpPacket) {
			}
			public void ssdpUpdateReceived(SSDPPacket ssdpPacket) {
			}
			public void ssdpMSearchReceived(SSDPPacket p) {
				searchHeard.countDown();
			}
			public void ssdpSearchResponseReceived(SSDPPacket ssdpPacket) {
			}
		});
		server.addServerListener(new ServerListenerAdapter() {
			public void structureChanged(DeviceServer server) {
				structureChanges.incrementAndGet();
			}
			public void configChanged(DeviceServer server) {
				configChanges.incrementAndGet();
			}
		});
		// Started only after every listener is added, so the listeners hear from the first packet.
		assertTrue(server.start());
	}

	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.stop();
	}

	@Test
	public void startAnnouncesAndStopSaysByebye() throws Exception {
		// Joined before the second server starts, so its alive NOTIFYs are caught, and kept joined
		// across stop() to catch the byebyes.
		MulticastSocket ssdp = join("239.255.255.250", 1900);
		// Snapshot of UDP socket inodes before the second server starts; whatever is new after
		// start() is a socket that it opened.
		Set sockets = udpSockets();
		DeviceServer other = new DeviceServer(DESCRIPTION);
		other.generateUUIDs(1);
		String udn = other.getRootDevice().getUDN();
		String uri = DESCRIPTION.getCanonicalFile().toURI().toString();
		// Two levels of embedded devices from the same description, so the checks below show that
		// nested devices, not only direct children, are announced.
		String grandchild = ((MutableDevice) other.getRootDevice()).createChildDevice(uri).createChildDevice(uri).getUDN();
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch stopped = new CountDownLatch(1);
		other.addServerListener(new ServerListenerAdapter() {
			public void serverStarted(DeviceServer server) {
				started.countDown();
			}
			public void serverStopped(DeviceServer server) {
				stopped.countDown();
			}
		});
		assertTrue(other.start());
		await(started);
		Set opened = udpSockets();
		opened.removeAll(sockets);
		// Returns once nothing arrives for one second.
		List alive = receive(ssdp, 1000);
		assertFalse(having(alive, "NTS: ssdp:alive", "NT: " + grandchild + "\r\n").isEmpty());
		assertFalse(having(alive, "NTS: ssdp:alive", "USN: " + grandchild + "::" + DEVICE_TYPE).isEmpty());
		// Keeps only the root device's messages; each target below then picks its own NT line from
		// these.
		alive = having(alive, "NTS: ssdp:alive", udn);
		String location = other.getLocation(lo());
		// The location must name loopback and a port whose digits begin with 40.
		assertTrue(location.startsWith("http://127.0.0.1:40"));
		// Root, UDN, device type and service type must each have an alive carrying the full header
		// set, with boot and config ids matching the server's.
		for (String nt : new String[] { "upnp:rootdevice", udn, DEVICE_TYPE, SERVICE_TYPE }) {
			List announces = having(alive, "NT: " + nt + "\r\n");
			assertFalse("no alive for " + nt, announces.isEmpty());
			String announce = (String) announces.get(0);
			assertTrue(announce.startsWith("NOTIFY * HTTP/1.1\r\n"));
			assertTrue(announce.contains("LOCATION: " + location + "\r\n"));
			assertTrue(announce.contains("CACHE-CONTROL: max-age=3600\r\n"));
			assertTrue(announce.contains("USN: " + udn));
			assertTrue(announce.contains("SERVER: "));
			assertTrue(announce.contains("BOOTID.UPNP.ORG: " + other.getBootId() + "\r\n"));
			assertTrue(announce.contains("CONFIGID.UPNP.ORG: " + other.getConfigId() + "\r\n"));
		}
		// The root also announces itself under the combined uuid::upnp:rootdevice USN.
		assertFalse(having(alive, "USN: " + udn + "::upnp:rootdevice\r\n").isEmpty());

		other.stop();
		await(stopped);
		// a socket that a thread was reading goes once that read returns, a moment later
		for (int i = 0; i < 100 && !opened.isEmpty(); i++) {
			opened.retainAll(udpSockets());
			Thread.sleep(50);
		}
		assertTrue("UDP sockets left open", opened.isEmpty());
		// The byebyes that stop() sent wait in this socket's buffer and are drained here.
		List byebye = receive(ssdp, 1000);
		assertFalse(having(byebye, "NTS: ssdp:byebye", "NT: " + grandchild + "\r\n").isEmpty());
		assertFalse(having(byebye, "NTS: ssdp:byebye", "USN: " + grandchild + "::" + DEVICE_TYPE).isEmpty());
		byebye = having(byebye, "NTS: ssdp:byebye", udn);
		for (String nt : new String[] { "upnp:rootdevice", udn, DEVICE_TYPE, SERVICE_TYPE })
			assertFalse("no byebye for " + nt, having(byebye, "NT: " + nt + "\r\n").isEmpty());
		ssdp.close();
	}

	/** @return the inodes of the UDP sockets open in this network namespace */
	private static Set udpSockets() throws IOException {
		// Each line's tenth whitespace-separated field is read as the socket inode; the header
		// line yields the same token in every snapshot, so it never shows up as an opened socket.
		Set inodes = new HashSet();
		for (String table : new String[] { "/proc/net/udp", "/proc/net/udp6" })
			if (new File(table).exists())
				for (String line : Files.readAllLines(Paths.get(table)))
					inodes.add(line.trim().split("\\s+")[9]);
		return inodes;
	}

	@Test
	public void servesTheDescriptionsOverHTTP() throws Exception {
		String location = server.getLocation(lo());
		String path = location.substring(location.indexOf('/', 7));
		Node root = parse(get(path));
		// The root description nests the device, whose UDN must be the shared one.
		assertEquals(UDN, root.getNode("device").getNodeValue("UDN"));
		// The device description alone is served under "/" plus its UDN.
		assertEquals(UDN, parse(get("/" + UDN)).getNodeValue("UDN"));
		// The SwitchPower service description must list three actions.
		assertEquals(3, parse(get("/SwitchPower.xml")).getNode("actionList").getNNodes());
		// text goes out in UTF-8, as the content type says, whatever the platform's charset
		MutableDevice light = (MutableDevice) server.getRootDevice();
		// A non-ASCII name checks that get() finds CONTENT-LENGTH equal to the UTF-8 byte count.
		light.setFriendlyName("Lumi\u00e8re");
		try {
			assertEquals("Lumi\u00e8re", parse(get("/" + UDN)).getNodeValue("friendlyName"));
		} finally {
			light.setFriendlyName("Youpi Light");
		}
		// A request with neither a HOST header nor a known path must be answered 400.
		assertTrue(http(port(server), "GET /nothing.xml HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 400 "));
	}

	private static String get(String path) throws Exception {
		// http() reads until the server closes the connection, so the answer holds headers and
		// body.
		String answer = http(port(server), "GET " + path + " HTTP/1.1\r\nHOST: 127.0.0.1\r\n\r\n");
		assertTrue(answer, answer.startsWith("HTTP/1.1 200 "));
		// If no CONTENT-LENGTH header is found, replaceAll leaves the whole answer, and parseInt
		// throws, which fails the test.
		int length = Integer.parseInt(answer.replaceAll("(?s).*CONTENT-LENGTH: (\\d+).*", "$1"));
		String content = answer.substring(answer.indexOf("\r\n\r\n") + 4);
		// Bytes, not chars, are compared, so that a two-byte character such as the accented e
		// counts twice, as the header does.
		assertEquals(length, content.getBytes("UTF-8").length);
		assertTrue(content.startsWith("<?xml version=\"1.0\"?>"));
		return content;
	}

	private static Node parse(String xml) throws Exception {
		return UPnP.getXMLParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void answersMSearch() throws Exception {
		String location = server.getLocation(lo());
		// Each row gives the ST sent, then the ST and USN expected together in one answer. For
		// example, searching BinaryLight version 0 must be answered with the device's own version
		// 1 type, while version 2 gets nothing.
		String[][] searches = {
			{ "ssdp:all", "upnp:rootdevice", UDN + "::upnp:rootdevice" },
			{ "ssdp:all", SERVICE_TYPE, UDN + "::" + SERVICE_TYPE },
			{ "upnp:rootdevice", "upnp:rootdevice", UDN + "::upnp:rootdevice" },
			{ UDN, UDN, UDN },
			{ DEVICE_TYPE, DEVICE_TYPE, UDN + "::" + DEVICE_TYPE },
			{ "urn:schemas-upnp-org:device:BinaryLight:0", DEVICE_TYPE, UDN + "::" + DEVICE_TYPE },
			{ SERVICE_TYPE, SERVICE_TYPE, UDN + "::" + SERVICE_TYPE },
		};
		for (String[] search : searches) {
			List answers = having(search(search[0]), "ST: " + search[1] + "\r\n", "USN: " + search[2] + "\r\n");
			assertFalse("no answer to " + search[0], answers.isEmpty());
			String answer = (String) answers.get(0);
			assertTrue(answer.startsWith("HTTP/1.1 200 OK\r\n"));
			assertTrue(answer.contains("LOCATION: " + location + "\r\n"));
			assertTrue(answer.contains("CACHE-CONTROL: max-age=3600\r\n"));
			assertTrue(answer.contains("BOOTID.UPNP.ORG: " + server.getBootId() + "\r\n"));
			assertTrue(answer.contains("CONFIGID.UPNP.ORG: "));
		}
		assertTrue(search("urn:schemas-upnp-org:service:Nothing:1").isEmpty());
		assertTrue(search("urn:schemas-upnp-org:device:BinaryLight:2").isEmpty());
	}

	/**
	 * The emitter is bound to an ephemeral loopback port, so unicast answers come back to it. MX 1
	 * lets answers arrive within a second, and receive stops after 1.5 s of silence.
	 */
	private static List search(String st) throws Exception {
		MulticastSocket socket = emitter();
		send(socket, "239.255.255.250", 1900, "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
				+ "MAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + st + "\r\n\r\n");
		List answers = receive(socket, 1500);
		socket.close();
		return answers;
	}

	@Test
	public void structureChangesRaiseTheConfigIdAndAnnounce() throws Exception {
		MutableDevice light = (MutableDevice) server.getRootDevice();
		// A child is built from the same description, so it carries its own SwitchPower service
		// under the same service id.
		MutableDevice child = light.createChildDevice(DESCRIPTION.getCanonicalFile().toURI().toString());
		MutableService service = (MutableService) child.getService(SERVICE_ID);
		MulticastSocket ssdp = join("239.255.255.250", 1900);
		int configId = server.getConfigId();
		int structure = structureChanges.get();

		// Each structural change raises the config id by one: removing the service gives +1,
		// removing the child +2, and re-adding both gives +4.
		assertTrue(server.removeService(service));
		assertEquals(configId + 1, server.getConfigId());
		assertFalse(having(receive(ssdp, 500), "NTS: ssdp:byebye", "USN: " + child.getUDN() + "::" + SERVICE_TYPE).isEmpty());
		assertTrue(server.removeDevice(child));
		assertEquals(configId + 2, server.getConfigId());
		assertFalse(having(receive(ssdp, 500), "NTS: ssdp:byebye", "NT: " + child.getUDN() + "\r\n").isEmpty());

		assertTrue(server.addDevice(light, child));
		assertTrue(server.addService(child, service));
		assertEquals(configId + 4, server.getConfigId());
		// After the re-adds, the alives carry the new config id for the child's service and for
		// the root as well.
		List alive = having(receive(ssdp, 500), "NTS: ssdp:alive", "CONFIGID.UPNP.ORG: " + (configId + 4) + "\r\n");
		assertFalse(having(alive, "USN: " + child.getUDN() + "::" + SERVICE_TYPE).isEmpty());
		assertFalse(having(alive, "USN: " + UDN + "::upnp:rootdevice").isEmpty());
		// One structureChanged callback for each of the four changes.
		assertEquals(structure + 4, structureChanges.get());

		// an embedded device is found and served under the UDN that it is given
		server.generateUUIDs(4242);
		light.setUUID(UDN.substring("uuid:".length()));
		assertSame(child, light.getDevice(child.getUDN()));
		assertEquals(child.getUDN(), parse(get("/" + child.getUDN())).getNodeValue("UDN"));

		// Removing the child leaves the root as its description built it.
		assertTrue(server.removeDevice(child));
		ssdp.close();

		int config = configChanges.get();
		server.setLeaseTime(3600);
		server.setTTL(2);
		server.setGenaRepeatCount(2);
		// Each of the three setters fires one configChanged.
		assertEquals(config + 3, configChanges.get());
	}

	@Test
	public void listenersAddedBeforeStartHearTheTraffic() throws Exception {
		get("/SwitchPower.xml");
		// The latch may already be at zero from an earlier request; either way, a listener added
		// before start() heard HTTP.
		await(httpHeard);
		// An M-SEARCH for the UDN must reach the SSDP listener.
		search(UDN);
		await(searchHeard);
	}

	@Test
	public void settingsChooseTheInterfacesAndAddresses() throws Exception {
		assertTrue(HostNetworkInterface.getValidNetworkInterface().contains(lo()));
		assertTrue(HostNetworkInterface.isUsableAddress(loopback()));
		// IPv4 only by default
		assertFalse(HostNetworkInterface.isUsableAddress(java.net.InetAddress.getByName("::1")));
		try {
			// With loopback disabled, no interface is valid, since lo is the only one here.
			UPnP.setDisable(UPnP.USE_LOOPBACK_ADDR);
			assertFalse(HostNetworkInterface.isUsableAddress(loopback()));
			assertTrue(HostNetworkInterface.getValidNetworkInterface().isEmpty());
			UPnP.setEnable(UPnP.USE_LOOPBACK_ADDR);

			// Blacklist rules by interface name, then by address; each set must rule out lo. The
			// first set also names an interface that does not exist here.
			for (String rules : new String[] { "eth1;lo", "10.0.0.5;127.0.0.1" }) {
				NetworkBlacklist blacklist = new NetworkBlacklist();
				for (String rule : rules.split(";"))
					blacklist.add(rule);
				HostNetworkInterface.setNetworkFilter(blacklist);
				assertTrue(rules, HostNetworkInterface.getValidNetworkInterface().isEmpty());
			}
			// The blacklist from the last rule set still applies.
			assertFalse(HostNetworkInterface.isUsableAddress(loopback()));
		} finally {
			// These settings are static and shared, so they are restored for the other tests even
			// when an assertion fails.
			UPnP.setEnable(UPnP.USE_LOOPBACK_ADDR);
			HostNetworkInterface.setNetworkFilter(new NetworkBlacklist());
		}
	}

	/** A DeviceServerListener that hears nothing */
	static class ServerListenerAdapter implements DeviceServerListener {
		public void serverStarted(DeviceServer server) {
		}
		public void serverStopped(DeviceServer server) {
		}
		public void structureChanged(DeviceServer server) {
		}
		public void varChanged(DeviceServer server, StateVariable var) {
		}
		public void configChanged(DeviceServer server) {
		}
	}
}
