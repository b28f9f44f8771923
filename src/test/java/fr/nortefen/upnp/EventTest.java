/*
 * Checks GENA eventing between one DeviceServer and one ControlPoint on loopback. Variables of the
 * server's SwitchPower service change through DeviceServer.changeStateVariable, and the control
 * point's copy of the service is checked through the events it hears. A listener puts each event
 * on a queue as a "seq name=value" string, which expect and expectNothing poll. Any entry left
 * unread would be seen by a later step, so each subscribe is followed by draining its two
 * initial-event entries. Raw SUBSCRIBE requests check refusals, and a socket joined to the GENA
 * multicast group inspects multicast NOTIFYs.
 */
package fr.nortefen.upnp;

import fr.nortefen.upnp.util.StateVariableListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.MulticastSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static fr.nortefen.upnp.LoopbackNetwork.*;
import static org.junit.Assert.*;

/** Subscriptions, unicast and multicast events over GENA */
public class EventTest {

	private static DeviceServer server;
	private static ControlPoint cp;
	/**
	 * The server-side service; remote is the control point's copy of it, found by search.
	 */
	private static Service local;
	private static Service remote;
	/** what the control point hears, as "seq name=value" lines */
	private static final BlockingQueue events = new LinkedBlockingQueue();

	@BeforeClass
	public static void startServerAndControlPoint() throws Exception {
		assumeLoopbackOnly();
		server = new DeviceServer(DESCRIPTION);
		local = server.getRootDevice().getService(SERVICE_ID);
		assertTrue(server.start());
		cp = new ControlPoint();
		cp.addStateVariableListener(new StateVariableListener() {
			public void stateVariableChanged(long seq, StateVariable var) {
				events.add(seq + " " + var.getName() + "=" + var.getValue());
			}
		});
		// Starts the control point with search MX 1 and blocks until the light's root device is
		// found.
		remote = findLight(cp);
	}

	@AfterClass
	public static void stop() {
		LoopbackNetwork.stop(cp, server);
	}

	private static void expect(String event) throws InterruptedException {
		// Polls for up to TIMEOUT seconds; a timeout gives null, which fails the comparison.
		assertEquals(event, events.poll(TIMEOUT, TimeUnit.SECONDS));
	}

	private static void expectNothing() throws InterruptedException {
		// One quiet second counts as no event.
		assertNull(events.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void subscriptionsGetTheInitialEventThenEachChange() throws Exception {
		assertTrue(cp.subscribe(remote));
		assertTrue(cp.isSubscribed(remote));
		String sid = cp.getSubscriptionID(remote);
		assertNotNull(sid);
		assertSame(remote, cp.getSubscriberService(sid));
		// the initial event: SEQ 0 and every evented variable
		String first = (String) events.poll(TIMEOUT, TimeUnit.SECONDS);
		String second = (String) events.poll(TIMEOUT, TimeUnit.SECONDS);
		// The order of the two initial variables is not fixed. Each entry reads "0 Status=0" or "0
		// Load=0", so the joined pair is "0 Status=00 Load=0" in one order or "0 Load=00 Status=0"
		// in the other.
		assertTrue(first + second, (first + second).equals("0 Status=00 Load=0") || (first + second).equals("0 Load=00 Status=0"));

		DeviceServer.changeStateVariable(local.getStateVariable("Status"), true);
		expect("1 Status=1");
		assertEquals("1", remote.getStateVariable("Status").getValue());
		// Target does not send events
		DeviceServer.changeStateVariable(local.getStateVariable("Target"), true);
		DeviceServer.changeStateVariable(local.getStateVariable("Status"), false);
		// SEQ goes to 2, not 3, since no event went out for Target.
		expect("2 Status=0");

		// renewal keeps the SID
		assertTrue(cp.subscribe(remote, sid, 100));
		assertEquals(sid, cp.getSubscriptionID(remote));
		assertTrue(cp.unsubscribe(remote));
		assertFalse(cp.isSubscribed(remote));
		// After unsubscribing, a change must yield no event within a second.
		DeviceServer.changeStateVariable(local.getStateVariable("Status"), true);
		expectNothing();
	}

	@Test
	public void anExpiredSubscriptionGetsNoMoreEvents() throws Exception {
		assertTrue(cp.subscribe(remote, 1));
		events.poll(TIMEOUT, TimeUnit.SECONDS);
		events.poll(TIMEOUT, TimeUnit.SECONDS);
		// The sleep outlasts the short subscription asked for above, so the change that follows
		// finds it expired.
		Thread.sleep(1500);
		DeviceServer.changeStateVariable(local.getStateVariable("Status"), false);
		expectNothing();
		// The result is ignored, since the subscription may already have lapsed.
		cp.unsubscribe(remote);
	}

	@Test
	public void malformedSubscriptionsAreRefused() throws Exception {
		int port = Integer.parseInt(server.getLocation(lo()).replaceAll(".*:(\\d+)/.*", "$1"));
		String callback = "CALLBACK: <http://127.0.0.1:9/events>\r\nNT: upnp:event\r\n";
		// A CALLBACK sent together with an SID, and an unknown SID, are each refused 412; an
		// unknown event path gets 400.
		assertTrue(subscribe(port, "/event/SwitchPower", callback + "SID: uuid:1\r\n").startsWith("HTTP/1.1 412 "));
		assertTrue(subscribe(port, "/event/SwitchPower", "SID: uuid:unknown\r\n").startsWith("HTTP/1.1 412 "));
		assertTrue(subscribe(port, "/event/Nothing", callback).startsWith("HTTP/1.1 400 "));
	}

	private static String subscribe(int port, String path, String headers) throws Exception {
		return http(port, "SUBSCRIBE " + path + " HTTP/1.1\r\nHOST: 127.0.0.1:" + port + "\r\n" + headers + "TIMEOUT: Second-60\r\n\r\n");
	}

	@Test
	public void multicastVariablesReachTheControlPointWithoutSubscription() throws Exception {
		MulticastSocket gena = join("239.255.255.246", 7900);
		StateVariable load = local.getStateVariable("Load");
		DeviceServer.changeStateVariable(load, 42);
		// The multicast notify count after this change, minus one, is the SEQ that the change was
		// sent with.
		long seq = ((fr.nortefen.upnp.common.MutableService) local).getMulticastNotifyCount() - 1;
		expect(seq + " Load=42");
		DeviceServer.changeStateVariable(load, 43);
		// the repeated NOTIFY of 42 is dropped
		expect((seq + 1) + " Load=43");
		assertEquals("43", remote.getStateVariable("Load").getValue());

		List notify = having(receive(gena, 500), "SEQ: " + seq + "\r\n");
		// Exactly two messages carry that SEQ: the NOTIFY of 42 and its repeat.
		assertEquals(2, notify.size());
		String message = (String) notify.get(0);
		assertTrue(message.startsWith("NOTIFY * HTTP/1.1\r\n"));
		assertTrue(message.contains("USN: " + UDN + "::" + SERVICE_TYPE + "\r\n"));
		assertTrue(message.contains("SVCID: " + SERVICE_ID + "\r\n"));
		assertTrue(message.contains("<Load>42</Load>"));
		gena.close();

		// unicast events keep their own SEQ beside the multicast one
		assertTrue(cp.subscribe(remote));
		events.poll(TIMEOUT, TimeUnit.SECONDS);
		events.poll(TIMEOUT, TimeUnit.SECONDS);
		// Flips Status from whatever the control point last saw, so an event goes out whatever
		// earlier tests left.
		DeviceServer.changeStateVariable(local.getStateVariable("Status"), !remote.getStateVariable("Status").getValue().equals("1"));
		expect("1 Status=" + local.getStateVariable("Status").getValue());
		cp.unsubscribe(remote);
	}
}
