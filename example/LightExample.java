/*
 * Runs a light device and a control point in the same process and drives one against the other
 * over the network stack. The device server loads its description from BinaryLight.xml, and a
 * listener answers the SwitchPower actions using a static target field. The control point searches
 * for root devices and pushes each device that appears, and each evented variable it hears, into
 * bounded queues. The main thread waits on those queues with timeouts. Once a device is found, it
 * calls SetTarget and GetTarget, subscribes, then changes Status on the server side and waits for
 * that event before stopping both ends.
 */
import fr.nortefen.upnp.Action;
import fr.nortefen.upnp.ControlPoint;
import fr.nortefen.upnp.Device;
import fr.nortefen.upnp.DeviceServer;
import fr.nortefen.upnp.Service;
import fr.nortefen.upnp.StateVariable;
import fr.nortefen.upnp.constants.UPnP;
import fr.nortefen.upnp.device.ActionListener;
import fr.nortefen.upnp.util.ActionStatus;
import fr.nortefen.upnp.util.ArgMap;
import fr.nortefen.upnp.util.DeviceListListener;
import fr.nortefen.upnp.util.StateVariableListener;
import fr.nortefen.upnp.util.UPnPStatus;
import fr.nortefen.upnp.util.VarMap;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Publishes the light of BinaryLight.xml, then finds it, switches it on,
 * reads it back and follows its Status events with a control point.
 */
public class LightExample {

	private static String target = "0";

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		UPnP.setEnable(UPnP.USE_LOOPBACK_ADDR);

		/* The device: its actions are run by this listener */
		DeviceServer server = new DeviceServer(new File("example/BinaryLight.xml"));
		Service power = server.getRootDevice().getService("urn:upnp-org:serviceId:SwitchPower");
		final StateVariable status = power.getStateVariable("Status");
		server.setImplementation(power, new ActionListener() {
			public UPnPStatus actionInvoked(Action action, ArgMap args) {
				// Actions are told apart by name only. SetTarget stores the new value in the
				// shared static field, and GetTarget returns it. Any other action gets the
				// server's Status variable, which SetTarget never changes.
				if (action.getName().equals("SetTarget"))
					target = args.get("newTargetValue").getValue();
				else if (action.getName().equals("GetTarget"))
					args.set("RetTargetValue", target);
				else
					args.set("ResultStatus", status.getValue());
				// Every action, including an unknown name, gets a default UPnPStatus.
				return new UPnPStatus();
			}
		});
		server.start();

		/* The control point: it prints what it finds and hears */
		final BlockingQueue found = new ArrayBlockingQueue(10);
		// Both queues hold at most 10 items, and the listeners use add, which throws
		// IllegalStateException instead of blocking once a queue is full.
		final BlockingQueue events = new ArrayBlockingQueue(10);
		ControlPoint cp = new ControlPoint();
		cp.addDeviceChangeListener(new DeviceListListener() {
			public void deviceAppeared(Device device) {
				System.out.println("Device appeared: " + device.getFriendlyName() + " " + device.getUDN());
				// Only the first device taken from this queue is used further down.
				found.add(device);
			}
			public void deviceUpdated(Device device) {
			}
			public void deviceDisappeared(Device device, boolean byebye) {
				System.out.println("Device disappeared: " + device.getFriendlyName());
			}
		});
		cp.addStateVariableListener(new StateVariableListener() {
			public void stateVariableChanged(long seq, StateVariable var) {
				System.out.println("Event " + seq + ": " + var.getName() + " = " + var.getValue());
				events.add(var);
			}
		});
		// An MX of 1 lets answering devices spread their replies over at most one second.
		cp.setSearchMx(1);
		cp.start();
		cp.search("upnp:rootdevice");

		// poll returns null when no device appears within 10 seconds.
		Device light = (Device) found.poll(10, TimeUnit.SECONDS);
		if (light == null) {
			System.out.println("No device found");
		} else {
			Service remote = light.getService("urn:upnp-org:serviceId:SwitchPower");
			ActionStatus set = ControlPoint.invoke(remote.getAction("SetTarget"), new VarMap("newTargetValue", "1"));
			System.out.println("SetTarget(1): " + set.getCode() + " " + set.getDescription());
			ActionStatus get = ControlPoint.invoke(remote.getAction("GetTarget"));
			System.out.println("GetTarget: " + get.getCode() + ", RetTargetValue = " + get.getReturnVal().getValue());

			System.out.println("Subscribed: " + cp.subscribe(remote));
			events.poll(5, TimeUnit.SECONDS); // the initial event brings Status and Load
			// This second poll waits for the other variable of the initial event.
			events.poll(5, TimeUnit.SECONDS);
			// A change made on the device side should reach the subscribed control point as one
			// more event.
			DeviceServer.changeStateVariable(status, true);
			events.poll(5, TimeUnit.SECONDS);
		}
		cp.stop();
		server.stop();
		System.exit(0);
	}
}
