/*
 * Exercises SOAP control end to end against one DeviceServer loaded from DESCRIPTION, with LIGHT
 * as its implementation, and one ControlPoint that holds the remote view of the service. Actions
 * are invoked through ControlPoint.invoke, and raw requests are sent with soap, which returns the
 * HTTP answer as text. The static target is written by LIGHT on the server side and read by the
 * test methods. The controls queue receives each ControlRequest the server sees. A test that swaps
 * the implementation puts LIGHT back in a finally block, so the other tests find the usual
 * behaviour whatever order they run in.
 */
package fr.nortefen.upnp;

import fr.nortefen.network.gena.GenaRequest;
import fr.nortefen.network.gena.SubscriptionRequest;
import fr.nortefen.network.http.HTTPRequest;
import fr.nortefen.network.soap.ActionRequest;
import fr.nortefen.network.soap.ControlRequest;
import fr.nortefen.upnp.device.ActionListener;
import fr.nortefen.upnp.util.ActionStatus;
import fr.nortefen.upnp.util.ArgMap;
import fr.nortefen.upnp.util.HTTPListener;
import fr.nortefen.upnp.util.UPnPStatus;
import fr.nortefen.upnp.util.VarMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static fr.nortefen.upnp.LoopbackNetwork.*;
import static org.junit.Assert.*;

/** Actions and state variable queries over SOAP */
public class ActionTest {

	private static DeviceServer server;
	private static ControlPoint cp;
	private static Service remote;
	/**
	 * Starts at "0". SetTarget overwrites it and GetTarget reads it back, so the tests can check
	 * that the device really ran the action.
	 */
	private static String target = "0";
	/**
	 * Filled by the server's HTTP listener with every SOAP control request. It is never bounded,
	 * so a test that polls it clears it first.
	 */
	private static final BlockingQueue controls = new LinkedBlockingQueue();

	/** The light's actions, as a program implements them */
	private static final ActionListener LIGHT = new ActionListener() {
		// Dispatches on the action name. Any action other than SetTarget and GetTarget, which here
		// means GetStatus, falls through and answers ResultStatus "1". The no-argument status is
		// what the tests below read as success with code 200.
		public UPnPStatus actionInvoked(Action action, ArgMap args) {
			if (action.getName().equals("SetTarget"))
				target = args.get("newTargetValue").getValue();
			else if (action.getName().equals("GetTarget"))
				args.set("RetTargetValue", target);
			else
				args.set("ResultStatus", "1");
			return new UPnPStatus();
		}
	};

	@BeforeClass
	public static void startServerAndControlPoint() throws Exception {
		assumeLoopbackOnly();
		server = new DeviceServer(DESCRIPTION);
		server.setImplementation(server.getRootDevice().getService(SERVICE_ID), LIGHT);
		// Only SOAP control requests are kept. GENA and plain HTTP requests are ignored.
		server.addHTTPListener(new HTTPListener() {
			public void httpReceived(HTTPRequest httpReq) {
			}
			public void genaRequestReceived(GenaRequest genaReq) {
			}
			public void genaSubscriptionReceived(SubscriptionRequest subReq) {
			}
			public void soapActionReceived(ControlRequest soapReq) {
				controls.add(soapReq);
			}
		});
		assertTrue(server.start());
		cp = new ControlPoint();
		// remote is the service as the control point found it, and it is used for every
		// invocation. The server's own objects, as at 415, are used to swap implementations.
		remote = findLight(cp);
	}

	@AfterClass
	public static void stop() {
		LoopbackNetwork.stop(cp, server);
	}

	@Test
	public void invokeRunsTheDeviceListenerAndReturnsTheOutArguments() throws Exception {
		// One call checks three things: the status is OK, the status code is 200, and LIGHT ran on
		// the server and changed target.
		ActionStatus set = ControlPoint.invoke(remote.getAction("SetTarget"), new VarMap("newTargetValue", "1"));
		assertTrue(set.isOk());
		assertEquals(200, set.getCode());
		assertEquals("1", target);

		// getArguments hands out a fresh ArgMap, so setting it here only affects this one
		// invocation.
		ArgMap in = remote.getAction("SetTarget").getArguments();
		in.set("newTargetValue", "0");
		assertTrue(ControlPoint.invoke(remote.getAction("SetTarget"), in).isOk());
		assertEquals("0", target);

		// Invoked without arguments. The status carries the out arguments, and getReturnVal names
		// the one marked as the return value.
		ActionStatus get = ControlPoint.invoke(remote.getAction("GetTarget"));
		assertEquals(200, get.getCode());
		assertEquals("0", get.getArgValue("RetTargetValue"));
		assertEquals("RetTargetValue", get.getReturnVal().getName());
		assertEquals("1", ControlPoint.invoke(remote.getAction("GetStatus")).getReturnVal().getValue());
	}

	@Test
	public void theDeviceErrorsReachTheCaller() throws Exception {
		// local is the server-side action. Each implementation below replaces the one before it.
		Action local = server.getRootDevice().getService(SERVICE_ID).getAction("GetStatus");
		try {
			server.setImplementation(local, new ActionListener() {
				public UPnPStatus actionInvoked(Action action, ArgMap args) {
					// A custom code and description travel unchanged to the caller: 600 with the
					// same text.
					return new UPnPStatus(600, "Argument value invalid here");
				}
			});
			ActionStatus status = ControlPoint.invoke(remote.getAction("GetStatus"));
			assertEquals(600, status.getCode());
			assertEquals("Argument value invalid here", status.getDescription());

			server.setImplementation(local, new ActionListener() {
				public UPnPStatus actionInvoked(Action action, ArgMap args) {
					return UPnPStatus.InvalidAction;
				}
			});
			// The predefined InvalidAction status arrives as code 401.
			assertEquals(401, ControlPoint.invoke(remote.getAction("GetStatus")).getCode());

			server.setImplementation(local, new ActionListener() {
				public UPnPStatus actionInvoked(Action action, ArgMap args) {
					return null;
				}
			});
			// A listener that returns no status is reported as 501.
			assertEquals(501, ControlPoint.invoke(remote.getAction("GetStatus")).getCode());

			server.setImplementation(local, new ActionListener() {
				public UPnPStatus actionInvoked(Action action, ArgMap args) {
					throw new IllegalStateException("broken light");
				}
			});
			status = ControlPoint.invoke(remote.getAction("GetStatus"));
			// A thrown exception is also reported as 501, and its message becomes the description.
			assertEquals(501, status.getCode());
			assertEquals("broken light", status.getDescription());

			// With no implementation at all, the caller gets 602.
			server.setImplementation(local, null);
			status = ControlPoint.invoke(remote.getAction("GetStatus"));
			assertFalse(status.isOk());
			assertEquals(602, status.getCode());
			// a SOAP fault, not a UPnP code as the HTTP status
			String fault = soap(port(server), "/control/SwitchPower", SERVICE_TYPE + "#GetStatus", "<u:GetStatus xmlns:u=\"" + SERVICE_TYPE + "\"/>");
			assertTrue(fault.startsWith("HTTP/1.1 500 "));
			assertTrue(fault.contains("<errorCode>602</errorCode>"));
		} finally {
			server.setImplementation(local, LIGHT);
		}
	}

	@Test
	public void rawSoapRequestsGetTheirFaults() throws Exception {
		int port = port(server);
		// The action prefix is written out in full here, while the bodies use SERVICE_TYPE.
		String action = "urn:schemas-upnp-org:service:SwitchPower:1#";
		String unknownAction = soap(port, "/control/SwitchPower", action + "Explode",
				"<u:Explode xmlns:u=\"" + SERVICE_TYPE + "\"/>");
		// An unknown action name comes back as HTTP 500 carrying fault code 401.
		assertTrue(unknownAction.startsWith("HTTP/1.1 500 "));
		assertTrue(unknownAction.contains("<errorCode>401</errorCode>"));
		String unknownArgument = soap(port, "/control/SwitchPower", action + "SetTarget",
				"<u:SetTarget xmlns:u=\"" + SERVICE_TYPE + "\"><brightness>1</brightness></u:SetTarget>");
		assertTrue(unknownArgument.contains("<errorCode>402</errorCode>"));
		// A path that is not a control URL gets a plain HTTP 400 rather than a SOAP fault.
		assertTrue(soap(port, "/control/Nothing", action + "SetTarget", "<u:SetTarget xmlns:u=\"" + SERVICE_TYPE + "\"/>")
				.startsWith("HTTP/1.1 400 "));

		String query = "urn:schemas-upnp-org:control-1-0#QueryStateVariable";
		// The variable is changed directly on the server, so the query must return "Eco".
		DeviceServer.changeStateVariable(server.getRootDevice().getService(SERVICE_ID).getStateVariable("Mode"), "Eco");
		String known = soap(port, "/control/SwitchPower", query, "<u:QueryStateVariable xmlns:u=\"urn:schemas-upnp-org:control-1-0\">"
				+ "<u:varName>Mode</u:varName></u:QueryStateVariable>");
		assertTrue(known.startsWith("HTTP/1.1 200 "));
		assertTrue(known.contains("<return>Eco</return>"));
		String unknown = soap(port, "/control/SwitchPower", query, "<u:QueryStateVariable xmlns:u=\"urn:schemas-upnp-org:control-1-0\">"
				+ "<u:varName>Colour</u:varName></u:QueryStateVariable>");
		// An unknown variable name gives fault code 404.
		assertTrue(unknown.contains("<errorCode>404</errorCode>"));
	}

	@Test
	public void theRequestCarriesTheInArgumentsToTheControlURL() throws Exception {
		// Cleared so that the next poll returns this invocation's request and not an older one.
		// poll waits at most TIMEOUT seconds.
		controls.clear();
		ControlPoint.invoke(remote.getAction("SetTarget"), new VarMap("newTargetValue", "1"));
		ActionRequest request = new ActionRequest((ControlRequest) controls.poll(TIMEOUT, TimeUnit.SECONDS));
		assertEquals("/control/SwitchPower", request.getURI());
		// The SOAPACTION header value is quoted and has the form service type, "#", action name.
		assertEquals("\"" + SERVICE_TYPE + "#SetTarget\"", request.getHeaderValue("SOAPACTION"));
		assertEquals("SetTarget", request.getActionName());
		assertEquals(1, request.getArguments().size());
		assertEquals("1", request.getArguments().get("newTargetValue").getValueAsString());
		// no out argument goes with the request
		ControlPoint.invoke(remote.getAction("GetTarget"));
		assertTrue(new ActionRequest((ControlRequest) controls.poll(TIMEOUT, TimeUnit.SECONDS)).getArguments().isEmpty());

		// a device that does not answer gives a failed status
		ActionRequest lost = new ActionRequest();
		// Port 1 on loopback is where the test expects nothing to answer. The failed post surfaces
		// as status 503.
		lost.setRequest("POST", "http://127.0.0.1:1/control/SwitchPower");
		UPnPStatus status = lost.post().getUPnPStatus();
		assertFalse(status.isOk());
		assertEquals(503, status.getCode());
	}
}
