/*
 * Checks the device model the stack builds from a description file, without starting any server.
 * One test reads the light's fields, actions, arguments and state variables from DESCRIPTION.
 * Another writes the model back out with Parsing and reloads it from a temporary folder. A third
 * adds an embedded device. The last builds broken service descriptions that must raise a
 * ParserException.
 */
package fr.nortefen.upnp;

import fr.nortefen.upnp.common.MutableDevice;
import fr.nortefen.upnp.common.MutableService;
import fr.nortefen.upnp.util.ArgMap;
import fr.nortefen.upnp.util.ParserException;
import fr.nortefen.upnp.util.Parsing;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static fr.nortefen.upnp.LoopbackNetwork.*;
import static org.junit.Assert.*;

/** A device loaded from its description, and the descriptions the stack writes */
public class DescriptionTest {

	/**
	 * Gives each test a fresh folder that is deleted afterwards, so files written in one test
	 * never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void loadsTheModelFromTheDescription() throws Exception {
		Device light = new DeviceServer(DESCRIPTION).getRootDevice();
		assertEquals(DEVICE_TYPE, light.getDeviceType().toString());
		assertEquals(UDN, light.getUDN());
		assertEquals("Youpi Light", light.getFriendlyName());

		Service power = light.getService(SERVICE_ID);
		assertEquals(SERVICE_TYPE, power.getServiceType().toString());
		assertEquals("/SwitchPower.xml", power.getSCPDURL());
		assertEquals("/control/SwitchPower", power.getControlURL());
		assertEquals("/event/SwitchPower", power.getEventSubURL());
		assertEquals(3, power.getActions().size());

		// An in argument is tied to its state variable and takes that variable's data type.
		Argument in = power.getAction("SetTarget").getArgument("newTargetValue");
		assertTrue(in.isIn());
		assertEquals("in", in.getDirection());
		assertEquals("Target", in.getRelatedStateVariable().getName());
		assertEquals("boolean", in.getDataTypeName());
		Action getTarget = power.getAction("GetTarget");
		assertTrue(getTarget.getInArguments().isEmpty());
		// GetTarget has no in arguments, and its single out argument is marked as the return
		// value.
		Argument ret = getTarget.getReturnArgument();
		assertEquals("RetTargetValue", ret.getName());
		assertTrue(ret.isOut() && ret.isReturnVal());

		StateVariable status = power.getStateVariable("Status");
		assertTrue(status.isEvented());
		assertFalse(status.isMulticast());
		assertEquals("boolean", status.getDataTypeName());
		assertFalse(power.getStateVariable("Target").isEvented());
		// Allowed values keep the order in which the description lists them.
		assertEquals(Arrays.asList("Normal", "Eco"), power.getStateVariable("Mode").getAllowedValueList());
		StateVariable load = power.getStateVariable("Load");
		assertTrue(load.isMulticast());
		assertEquals("ui1", load.getDataTypeName());
		// A delta of 0 requires the exact values read from the description.
		assertEquals(100.0, load.getMaximum(), 0);
		assertEquals(1.0, load.getStep(), 0);

		// each invocation gets arguments of its own
		ArgMap first = power.getAction("SetTarget").getArguments();
		// Changing this map leaves a freshly obtained map at its default of "0".
		first.set("newTargetValue", "1");
		assertEquals("0", power.getAction("SetTarget").getArguments().get("newTargetValue").getValue());
	}

	@Test
	public void writesDescriptionsThatReadBackStructurallyEqual() throws Exception {
		MutableDevice light = (MutableDevice) new DeviceServer(DESCRIPTION).getRootDevice();
		MutableService power = (MutableService) light.getService(SERVICE_ID);
		// SwitchPower.xml is written next to light.xml under the name the SCPDURL gives, so that
		// loading light.xml finds both files.
		write("light.xml", Parsing.toRootXML(light).toString());
		write("SwitchPower.xml", Parsing.toScpdXML(power).toString());

		Device copy = new DeviceServer(new File(folder.getRoot(), "light.xml")).getRootDevice();
		// Equality is checked in both directions.
		assertTrue(copy.structuralEquals(light));
		assertTrue(light.structuralEquals(copy));

		// a DOCTYPE whose DTD is not at hand is read without fetching it
		write("light.xml", Parsing.toRootXML(light).toString().replaceFirst("\\?>", "?><!DOCTYPE root SYSTEM \"missing.dtd\">"));
		assertTrue(new DeviceServer(new File(folder.getRoot(), "light.xml")).getRootDevice().structuralEquals(light));
	}

	@Test
	public void createChildDeviceAddsAnEmbeddedDevice() throws Exception {
		MutableDevice light = (MutableDevice) new DeviceServer(DESCRIPTION).getRootDevice();
		// The child is loaded from the same description through its file URI.
		MutableDevice child = light.createChildDevice(DESCRIPTION.getCanonicalFile().toURI().toString());

		assertSame(light, child.getParentDevice());
		assertNotEquals(light.getUDN(), child.getUDN());
		assertSame(child, light.getDevice(child.getUDN()));
		assertSame(light.getServer(), child.getServer());
		// Passing true counts the embedded device's service along with the root's, which gives 2.
		assertEquals(2, light.getServiceList(true).size());
		// the embedded service gets URLs of its own
		assertNotEquals(light.getService(SERVICE_ID).getControlURL(), child.getService(SERVICE_ID).getControlURL());
		assertNotEquals(light.getService(SERVICE_ID).getEventSubURL(), child.getService(SERVICE_ID).getEventSubURL());
	}

	@Test
	public void refusesDescriptionsThatBreakTheRules() throws Exception {
		// Each case is the whole argument list of an action named Set. The state table holds only
		// Status.
		String[] wrongArguments = {
			// an argument that names no state variable
			"<argument><name>a</name><direction>in</direction><relatedStateVariable>Nothing</relatedStateVariable></argument>",
			// a direction that is neither in nor out
			"<argument><name>a</name><direction>inout</direction><relatedStateVariable>Status</relatedStateVariable></argument>",
			// two arguments of one name
			"<argument><name>a</name><direction>in</direction><relatedStateVariable>Status</relatedStateVariable></argument>"
				+ "<argument><name>a</name><direction>in</direction><relatedStateVariable>Status</relatedStateVariable></argument>",
		};
		for (String argument : wrongArguments) {
			// light.xml is rewritten for each case, and SwitchPower.xml is overwritten with the
			// broken service.
			write("light.xml", Parsing.toRootXML((MutableDevice) new DeviceServer(DESCRIPTION).getRootDevice()).toString());
			write("SwitchPower.xml", "<scpd><actionList><action><name>Set</name><argumentList>" + argument
					+ "</argumentList></action></actionList><serviceStateTable><stateVariable><name>Status</name>"
					+ "<dataType>boolean</dataType></stateVariable></serviceStateTable></scpd>");
			try {
				// Loading must fail with a ParserException for every case.
				new DeviceServer(new File(folder.getRoot(), "light.xml"));
				fail("accepted " + argument);
			} catch (ParserException e) {
			}
		}
	}

	/**
	 * Writes the text as UTF-8 into the test's folder, replacing any earlier file of that name.
	 */
	private void write(String name, String content) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name));
		out.write(content.getBytes("UTF-8"));
		out.close();
	}
}
