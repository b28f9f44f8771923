/*
 * Builds mutable UPnP device, service, state-variable and action objects from description XML, and
 * turns such objects back into XML node trees. Parsing goes from parseRootDeviceNode to
 * createDevice, which recurses into nested devices and calls createService for each service.
 * createService fetches the service's SCPD document through getRemoteRelativeStream, then builds
 * the state variables before the actions, because each action argument must find its related state
 * variable in that list by name. getRemoteRelativeStream tries several ways to resolve a possibly
 * relative URL and returns null when all of them fail. The generation methods go the other way,
 * from a root device down to icons, services, actions, arguments and state variables.
 */
package fr.nortefen.upnp.util;

import fr.nortefen.network.http.HTTP;
import fr.nortefen.upnp.Action;
import fr.nortefen.upnp.Argument;
import fr.nortefen.upnp.Device;
import fr.nortefen.upnp.DeviceServer;
import fr.nortefen.upnp.Icon;
import fr.nortefen.upnp.Service;
import fr.nortefen.upnp.StateVariable;
import fr.nortefen.upnp.common.ArgIn;
import fr.nortefen.upnp.common.ArgOut;
import fr.nortefen.upnp.common.MutableAction;
import fr.nortefen.upnp.common.MutableDevice;
import fr.nortefen.upnp.common.MutableIcon;
import fr.nortefen.upnp.common.MutableService;
import fr.nortefen.upnp.common.MutableStateVariable;
import fr.nortefen.upnp.constants.UPnP;
import fr.nortefen.upnp.constants.UPnPDataType;
import fr.nortefen.util.BufferedFile;
import fr.nortefen.xml.Node;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Only static members; the shared logger is the sole state.
 */
public class Parsing {

	// Available Logger
	public static final Logger log = Logger.getLogger(Parsing.class.getName());

	// Parsing utils
	public static Node parseXmlFile(BufferedFile file) throws ParserException {
		// The stream is closed after parsing, and a failure to close is ignored because the tree
		// is already built.
		InputStream is = file.getDataStream();
		Node root = UPnP.getXMLParser().parse(is);
		try {
			is.close();
		} catch (IOException ex) {
		}
		return root;
	}

	public static MutableDevice parseRootDeviceNode(Object deviceServer,
			String host, String location, Node rootNode, int timeout)
			throws ParserException {
		// A description without a <device> child is rejected here, so callers never get a device
		// with no properties.
		Node deviceNode = rootNode.getNode("device");
		if (deviceNode == null) {
			throw new ParserException(
					"rootNode doesn't contain the <device> node! Device cannot be created");
		}
		MutableDevice device = createDevice(deviceServer, location, host,
				deviceNode, timeout);
		return device;
	}

	public static MutableDevice createDevice(Object deviceServer,
			String location, String host, Node deviceNode, int timeout)
			throws ParserException {
		// Properties are read from the text of each named child element and handed to the device
		// in one call once they are all set.
		MutableDevice device = new MutableDevice(deviceServer);
		DeviceProperties properties = new DeviceProperties();
		properties.friendlyName = deviceNode.getNodeValue("friendlyName");

		String deviceType = deviceNode.getNodeValue("deviceType");
		try {
			// The type string is checked by the DeviceType constructor; a FormatException becomes
			// a ParserException with the offending element appended, e.g.
			// "...\n<deviceType>bad</deviceType>".
			properties.deviceType = new DeviceType(deviceType);
		} catch (FormatException e) {
			throw new ParserException(e.getMessage() + "\n<" + "deviceType"
					+ ">" + deviceType + "</" + "deviceType" + ">");
		}

		properties.udn = deviceNode.getNodeValue("UDN");
		properties.manufacturer = deviceNode.getNodeValue("manufacturer");
		properties.manufacturerURL = deviceNode.getNodeValue("manufacturerURL");
		properties.modelDescription = deviceNode.getNodeValue("modelDescription");
		properties.modelName = deviceNode.getNodeValue("modelName");
		properties.modelNumber = deviceNode.getNodeValue("modelNumber");
		properties.modelURL = deviceNode.getNodeValue("modelURL");
		properties.serialNumber = deviceNode.getNodeValue("serialNumber");
		properties.upc = deviceNode.getNodeValue("UPC");
		properties.presentationURL = deviceNode.getNodeValue("presentationURL");
		device.setXMLTags(properties);

		Node iconListNode = deviceNode.getNode("iconList");
		if (iconListNode != null) {
			int nIcons = iconListNode.getNNodes();
			// Children are matched by name, ignoring case; any child that is not an <icon> is
			// skipped.
			for (int n = 0; n < nIcons; n++) {
				Node iconNode = iconListNode.getNode(n);
				if ("icon".equalsIgnoreCase(iconNode.getName()) == false)
					continue;
				String mimeType = iconNode.getNodeValue("mimeType");
				String widthStr = iconNode.getNodeValue("width");
				String heightStr = iconNode.getNodeValue("height");
				String depthStr = iconNode.getNodeValue("depth");
				String url = iconNode.getNodeValue("url");
				int width = -1;
				int height = -1;
				int depth = -1;
				// Integer.parseInt throws on a missing (null) or non-numeric value, so an icon
				// lacking any one of width, height or depth aborts the whole device; the -1
				// defaults are never used to build an icon.
				try {
					width = Integer.parseInt(widthStr);
					height = Integer.parseInt(heightStr);
					depth = Integer.parseInt(depthStr);
				} catch (Throwable e) {
					throw new ParserException("Icons must have valid "
							+ "<width>, <height> and <depth>\n" + "Device:"
							+ properties.udn);
				}
				MutableIcon icon = new MutableIcon(mimeType, url, width, height, depth);
				device.addIcon(icon);
			}
		}

		Node deviceListNode = deviceNode.getNode("deviceList");
		if (deviceListNode != null) {
			int nDevices = deviceListNode.getNNodes();
			for (int n = 0; n < nDevices; n++) {
				Node deviceElmtNode = deviceListNode.getNode(n);
				if ("device".equalsIgnoreCase(deviceElmtNode.getName()) == false)
					continue;
				// Nested devices reuse the same server, location, original host and timeout; the
				// recursion goes as deep as the XML nests, and children are added before this
				// device's services are parsed.
				MutableDevice subDevice = createDevice(deviceServer, location,
						host, deviceElmtNode, timeout);
				device.addChildDevice(subDevice);
			}
		}

		String queryHost = null;
		if ((host != null) && (host.length() > 0)) {
			queryHost = host;
		} else {
			queryHost = location.substring(0, location.lastIndexOf('/'));
		}

		Node serviceListNode = deviceNode.getNode("serviceList");
		if (serviceListNode != null) {
			int nServices = serviceListNode.getNNodes();
			for (int n = 0; n < nServices; n++) {
				Node serviceElmtNode = serviceListNode.getNode(n);
				if ("service".equalsIgnoreCase(serviceElmtNode.getName()) == false)
					continue;
				// A service that fails to parse aborts the whole device with a ParserException.
				MutableService service = createService(device, location,
						queryHost, serviceElmtNode, timeout);
				device.addService(service);
			}
		}
		return device;
	}

	// /////////////////////////////////////////////////
	// Service
	// /////////////////////////////////////////////////

	public static MutableService createService(Device device, String location,
			String host, Node serviceNode, int timeout) throws ParserException {
		// The id and type strings are validated by their constructors, and a FormatException is
		// rewrapped with the offending XML element, as in createDevice.
		String serviceIdStr = serviceNode.getNodeValue("serviceId");
		ServiceId serviceID;

		try {
			serviceID = new ServiceId(serviceIdStr);
		} catch (FormatException e) {
			throw new ParserException(e.getMessage() + "\n<" + "serviceId"
					+ ">" + serviceIdStr + "</" + "serviceId" + ">");
		}

		String serviceTypeStr = serviceNode.getNodeValue("serviceType");
		ServiceType serviceType;
		try {
			serviceType = new ServiceType(serviceTypeStr);
		} catch (FormatException e) {
			throw new ParserException(e.getMessage() + "\n<" + "serviceType"
					+ ">" + serviceTypeStr + "</" + "serviceType" + ">");
		}

		String controlURL = serviceNode.getNodeValue("controlURL");
		String eventSubURL = serviceNode.getNodeValue("eventSubURL");
		String SCPDURL = serviceNode.getNodeValue("SCPDURL");

		// location is the device's own description address and host the resolved base; a null
		// result means every lookup strategy failed.
		BufferedFile scpdResponse = getRemoteRelativeStream(location, host,
				SCPDURL, timeout);
		if (scpdResponse == null) {
			throw new ParserException("The SCPDURL file <" + SCPDURL
					+ "> could not be retrieved for device at " + location);
		}

		// is starts as null so the catch block can tell whether a stream was opened; the stream is
		// closed on success and on a parse failure before the error is rethrown.
		Node scpdRootNode;
		InputStream is = null;
		try {
			is = scpdResponse.getDataStream();
			scpdRootNode = UPnP.getXMLParser().parse(is);
			try {
				is.close();
			} catch (IOException ex) {
			}
		} catch (ParserException e) {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
				}
			}
			throw e;
		}

		// /////////////////////////////////////////////////
		// StateTable
		// /////////////////////////////////////////////////

		Node serviceStateTableNode = scpdRootNode.getNode("serviceStateTable");

		// Let's check if a service state table exists (required)
		if (serviceStateTableNode == null)
			throw new ParserException("No service table was found for service "
					+ serviceID);

		// State variables must be collected before the actions are parsed, since createAction
		// looks up each argument's related variable in this list.
		int nVars = serviceStateTableNode.getNNodes();
		List stateVariables = new ArrayList(nVars);
		for (int n = 0; n < nVars; n++) {
			Node varNode = serviceStateTableNode.getNode(n);
			if ("stateVariable".equalsIgnoreCase(varNode.getName()) == false)
				continue;
			MutableStateVariable var = createStateVariable(serviceID, varNode);
			stateVariables.add(var);
		}

		// /////////////////////////////////////////////////
		// ActionList
		// /////////////////////////////////////////////////

		Node actionListNode = scpdRootNode.getNode("actionList");

		// Let's check if an action list exists (required)
		if (actionListNode == null)
			throw new ParserException("No action list was found for service "
					+ serviceID);

		// Each action gets the full state-variable list of this service; unknown child elements
		// are skipped.
		final int nActions = actionListNode.getNNodes();
		List actions = new ArrayList();
		for (int n = 0; n < nActions; n++) {
			Node actionNode = actionListNode.getNode(n);
			if ("action".equalsIgnoreCase(actionNode.getName()) == false)
				continue;
			MutableAction action = createAction(serviceID, stateVariables,
					actionNode);
			actions.add(action);
		}

		// The raw lists are handed over; the service is tied to the device passed in, not to the
		// device's children.
		return new MutableService(device, serviceID, serviceType, SCPDURL,
				controlURL, eventSubURL, actions, stateVariables);
	}

	// /////////////////////////////////////////////////
	// StateVariable
	// /////////////////////////////////////////////////

	private static MutableStateVariable createStateVariable(ServiceId serviceID,
			Node varNode) throws ParserException {
		// A <dataType> child is required here, since its value and its type attribute are read
		// straight away.
		String name = varNode.getNodeValue("name");
		Node dataTypeNode = varNode.getNode("dataType");
		String type = dataTypeNode.getValue();
		String extendedType = dataTypeNode.getAttributeValue("type");
		// A "string" base type with a non-empty type attribute takes the attribute as its type,
		// e.g. <dataType type="x">string</dataType> yields "x"; an unknown base type only logs a
		// warning and is kept as given.
		if (type.equalsIgnoreCase("string") && extendedType.length() != 0)
			type = extendedType;
		else if (UPnPDataType.getDataType(type) == UPnPDataType.extended) {
			log.warning("Invalid XML description\nAn unknown type has been given to a state variable with a wrong type statement\n"
					+ "Service id: "
					+ serviceID
					+ "\n"
					+ "Var name: "
					+ name
					+ "\n"
					+ "Var type: " + type);
		}
		String sendEvents = "";
		// The sendEvents flag may be given either as a child node
		// or as an attribute of the state variable node
		if (varNode.getNode("sendEventsAttribute") != null) {
			sendEvents = varNode.getNodeValue("sendEventsAttribute");
		} else {
			sendEvents = varNode.getAttributeValue("sendEvents");
		}
		// Any value other than "no", ignoring case, makes the variable evented.
		boolean sendEventAttribute = !sendEvents.equalsIgnoreCase("no");
		String multicast = varNode.getAttributeValue("multicast");
		// Multicast is on only for "yes", ignoring case.
		boolean isMulticast = multicast.equalsIgnoreCase("yes");
		String defValue = varNode.getNodeValue("defaultValue");
		// Allowed value list set ?
		Node allowedValueListNode = varNode.getNode("allowedValueList");
		boolean hasAllowedValueList = false;
		List allowedValueList = null;
		if (allowedValueListNode != null) {
			// A present <allowedValueList> counts as a list restriction even when it has no
			// <allowedValue> children, which gives an empty list.
			hasAllowedValueList = true;
			allowedValueList = new ArrayList();
			int nValues = allowedValueListNode.getNNodes();
			for (int n = 0; n < nValues; n++) {
				Node valueNode = allowedValueListNode.getNode(n);
				if ("allowedValue".equalsIgnoreCase(valueNode.getName()) == false)
					continue;
				allowedValueList.add(valueNode.getValue());
			}
		}
		// Allowed value range set ?
		Node allowedValueRangeNode = varNode.getNode("allowedValueRange");
		boolean hasAllowedValueRange = false;
		// NaN marks bounds and step as unset; toXML(StateVariable) relies on a NaN step to leave
		// <step> out.
		double minimum = Double.NaN;
		double maximum = Double.NaN;
		double step = Double.NaN;

		if (allowedValueRangeNode != null) {
			hasAllowedValueRange = true;
			try {
				String minStr = allowedValueRangeNode.getNodeValue("minimum");
				String maxStr = allowedValueRangeNode.getNodeValue("maximum");
				// Double.parseDouble throws on a missing (null) or malformed value, so both bounds
				// are required once a range is present.
				minimum = Double.parseDouble(minStr);
				maximum = Double.parseDouble(maxStr);
			} catch (Throwable e) {
				throw new ParserException(
						"AllowedRange should have valid numbers for <minimum>, <maximum>\n"
								+ "Service id: " + serviceID + "\n"
								+ "Var name: " + name);
			}
			try {
				String stepStr = allowedValueRangeNode.getNodeValue("step");
				// A missing or malformed <step> is not an error: integer types get a step of 1
				// (e.g. range 0 to 100 allows 0, 1, 2 …), and other types keep NaN, meaning any
				// value between the bounds.
				step = Double.parseDouble(stepStr);
			} catch (Throwable e) {
				log.fine("No <step> was defined in AllowedRange definition\nService id: "
						+ serviceID
						+ "\n"
						+ "Var name: "
						+ name);
				if (UPnPDataType
						.isInteger(UPnPDataType.getDataType(type))) {
					log.fine("The variable is of integer type, default step of 1 is used");
					step = 1;
				} else {
					log.fine("The variable is not of integer type, " +
									"variable may take"+ "any value between <minimum> and <maximum>");
				}
			}
		}

		// This check runs only after both restrictions were parsed, so bad range numbers are
		// reported before a conflict between list and range.
		if (hasAllowedValueList && hasAllowedValueRange)
			throw new ParserException(
					"State variables should not have both range restriction and list restriction\nService id: "
							+ serviceID + "\nVar name: " + name);

		// Finally ... create the state variable
		if (hasAllowedValueList)
			return new MutableStateVariable(type, name, defValue,
					sendEventAttribute, isMulticast, allowedValueList);
		else if (hasAllowedValueRange) {
			return new MutableStateVariable(type, name, defValue,
					sendEventAttribute, isMulticast, minimum, maximum, step);
		} else {
			return new MutableStateVariable(type, name, defValue,
					sendEventAttribute, isMulticast);
		}
	}

	// /////////////////////////////////////////////////
	// Action
	// /////////////////////////////////////////////////

	private static MutableAction createAction(ServiceId serviceID,
			List vars, Node actionNode) throws ParserException {
		// Names are trimmed, so whitespace around them in the XML is dropped before lookups and
		// storage.
		String actName = actionNode.getNodeValue("name").trim();
		Node argListNode = actionNode.getNode("argumentList");
		// With no <argumentList> the list stays null and is passed to MutableAction as such.
		List argumentList = null;
		if (argListNode != null) {
			argumentList = new ArrayList();
			int nArgs = argListNode.getNNodes();
			for (int n = 0; n < nArgs; n++) {
				Node argNode = argListNode.getNode(n);
				if ("argument".equalsIgnoreCase(argNode.getName()) == false)
					continue;
				String argName = argNode.getNodeValue("name").trim();
				String direction = argNode.getNodeValue("direction");
				String relVarStr = argNode.getNodeValue("relatedStateVariable");
				Node retNode = argNode.getNode("retval");
				boolean isInput = false;
				// Direction is compared ignoring case; anything other than "in" or "out" is an
				// error.
				if (direction.equalsIgnoreCase("in"))
					isInput = true;
				else if (direction.equalsIgnoreCase("out"))
					isInput = false;
				else
					throw new ParserException(
							"Direction should be either in or out\n\n"
									+ "Service:" + serviceID + "\n" + "Action:"
									+ actName + "\n" + "Argument:" + argName);

				// Only the presence of a <retval> child matters, not its content; it is allowed
				// only on out arguments.
				boolean isReturn = (retNode != null);
				if (isInput && isReturn)
					throw new ParserException(
							"Only OUT arguments should be tagged as <retval/>\n\n"
									+ "Service:" + serviceID + "\n" + "Action:"
									+ actName);

				// Let's attribute a state variable to the argument
				StateVariable relVar = null;
				// Linear, case-sensitive search by name; the first matching variable wins if names
				// repeat.
				for (int i = 0; i < vars.size(); i++) {
					StateVariable var = (StateVariable) vars.get(i);
					if (relVarStr.equals(var.getName()) == false)
						continue;
					relVar = var;
					break;
				}
				if (relVar == null)
					throw new ParserException(
							"The argument refers to no existing state variable\n\n"
									+ "Service:" + serviceID + "\n" + "Action:"
									+ actName + "\n" + "Argument:" + argName);

				// Builds the argument properly
				if (isInput)
					argumentList.add(new ArgIn(argName, relVar));
				else
					argumentList.add(new ArgOut(argName, relVar, isReturn));
			}
		}
		try {
			// An IllegalArgumentException from MutableAction is turned into a ParserException
			// carrying the service and action names.
			return new MutableAction(actName, argumentList);
		} catch (IllegalArgumentException e) {
			throw new ParserException(e.getMessage() + "\n" + "Service:"
					+ serviceID + "\n" + "Action:" + actName);
		}
	}

	// /////////////////////////////////////////////////
	// Misc
	// /////////////////////////////////////////////////

	protected static BufferedFile getRemoteRelativeStream(
			String completeDeviceAddress, String host, String locationURLString,
			int timeout) {
		// A blank or whitespace-only reference returns null at once, without logging.
		String urlString = locationURLString.trim();
		int urlLength = urlString.length();
		if (urlLength == 0)
			return null;

		BufferedFile file;
		Exception directError;
		// First try: the reference is already an absolute URL; new URL checks only its syntax
		// before the fetch.
		try {
			// normal case when the given locationURLString is a fully valid URL
			new URL(urlString);
			file = new BufferedFile(urlString, timeout);
			return file;
		} catch (Exception e) {
			// try to see if other
			// alternatives (see below) allow to retrieve the file...
			directError = e;
		}

		// retry by appending the relative path to the host
		String baseURLString = host;
		String relativeURL = HTTP.toRelativeURL(urlString);
		String newUrlString = baseURLString + relativeURL;
		newUrlString = newUrlString.replaceAll("(?<!:)//", "/");

		Exception hostError;
		try {
				URL url = new URL(newUrlString);
				file = new BufferedFile(url, timeout);
				return file;
		} catch (Exception e1) {
			// try to see if other
			// alternatives (see below) allow to retrieve the file...
			hostError = e1;
		}

		// retry by resolving the relative path against the host
		baseURLString = host;
		// Third try: the relative path resolved against host by HTTP.getAbsoluteURL instead of
		// plain concatenation.
		String absoluteURL = HTTP.getAbsoluteURL(baseURLString,
				relativeURL);
		Exception absoluteError;
		try {
			URL url = new URL(absoluteURL);
			file = new BufferedFile(url, timeout);
			return file;
		} catch (Exception e2) {
			// try to see if other
			// alternatives (see below) allow to retrieve the file...
			absoluteError = e2;
		}

		// retry with the host and port of completeDeviceAddress
		baseURLString = completeDeviceAddress;
		// Fourth try: only the host and port of the device's own address are kept, and the
		// relative path is appended to that base.
		String baseURLHost = HTTP.getHost(baseURLString);
		int baseURLPort = HTTP.getPort(baseURLString);
		String normalizedBaseURLString = HTTP.getRequestHostURL(baseURLHost,
				baseURLPort);
		String newURLString = normalizedBaseURLString
				+ relativeURL;
		Exception deviceHostError;
		try {
			URL url = new URL(newURLString);
			file = new BufferedFile(url, timeout);
			return file;
		} catch (Exception e3) {
			// last try: a local file next to completeDeviceAddress
			deviceHostError = e3;
		}

		try {
			// Last try: a local file beside the device address, e.g. "/opt/dev/root.xml" with
			// "scpd.xml" gives "/opt/dev/scpd.xml"; with no parent directory the base is the
			// file-system root.
			File currentFile = new File(completeDeviceAddress);
			String dirname = currentFile.getParent();
			if (dirname == null) {
				dirname = "";
			}
			String filename = dirname + File.separatorChar
					+ relativeURL;
			File baseDir = new File(dirname.length() == 0 ? File.separator
					: dirname);
			// A path such as "../x.xml" that resolves outside the base directory is not read, and
			// the method falls through to the error log.
			if (isInsideDirectory(baseDir, new File(filename))) {
				file = new BufferedFile(filename, timeout);
				return file;
			}
		} catch (Exception ex) {
			// nothing else to try!
		}

		// All four URL errors are logged together; failures of the local-file try are not
		// included.
		log.severe("Could not retrieve the remote file:" + relativeURL + "\n"
				+ "\nreferenced in file located at: \n"+ completeDeviceAddress + "\n"
				+ directError.getMessage() + "\n" + hostError.getMessage() + "\n"
				+ absoluteError.getMessage() + "\n" + deviceHostError.getMessage());

		return null;
	}

	private static boolean isInsideDirectory(File dir, File target)
			throws IOException {
		// Canonical paths resolve "." and ".." before comparing.
		String dirPath = dir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator keeps "/opt/dev" from matching a sibling such as
		// "/opt/devices/x".
		if (!dirPath.endsWith(File.separator))
			dirPath += File.separator;
		return targetPath.startsWith(dirPath);
	}

	// /////////////////////////////////////////////////
	// Generation Methods
	// /////////////////////////////////////////////////

	public static Node toRootXML(MutableDevice device) {
		// Wraps the device element in a <root> with the device-1-0 namespace and a specVersion of
		// 1.0.
		Node rootNode = new Node("root");

		rootNode.addAttribute("xmlns", "urn:schemas-upnp-org:device-1-0");
		Node specVersionNode = new Node("specVersion");
		rootNode.addNode(specVersionNode);
		specVersionNode.setNode("major", "1");
		specVersionNode.setNode("minor", "0");

		Node deviceNode = device.toXML();
		rootNode.addNode(deviceNode);

		return rootNode;
	}

	public static Node toXML(Device device) {
		// Type, UDN, friendly name, manufacturer and model name are always written; the optional
		// fields after them only when non-empty, and each of those getters must return a non-null
		// string.
		Node deviceNode = new Node("device");

		deviceNode.setNode("deviceType", device.getDeviceType().toString());
		deviceNode.setNode("UDN", device.getUDN());
		deviceNode.setNode("friendlyName", device.getFriendlyName());
		deviceNode.setNode("manufacturer", device.getManufacturer());
		deviceNode.setNode("modelName", device.getModelName());

		if (0 < device.getManufacturerURL().length())
			deviceNode.setNode("manufacturerURL", device.getManufacturerURL());

		if (0 < device.getModelDescription().length())
			deviceNode.setNode("modelDescription", device
					.getModelDescription());

		if (0 < device.getModelNumber().length())
			deviceNode.setNode("modelNumber", device.getModelNumber());

		if (0 < device.getModelURL().length())
			deviceNode.setNode("modelURL", device.getModelURL());

		if (0 < device.getSerialNumber().length())
			deviceNode.setNode("serialNumber", device.getSerialNumber());

		if (0 < device.getUPC().length())
			deviceNode.setNode("UPC", device.getUPC());

		// The list nodes are created up front but attached only when they have entries, so empty
		// lists produce no element.
		Node iconListNode = new Node("iconList");
		List iconList = device.getIconList();
		if (0 < iconList.size()) {
			deviceNode.addNode(iconListNode);
			Iterator i = iconList.iterator();
			while (i.hasNext()) {
				Icon icon = (Icon) i.next();
				iconListNode.addNode(toXML(icon));
			}
		}

		Node serviceListNode = new Node("serviceList");
		List serviceList = device.getServiceList();
		if (0 < serviceList.size()) {
			deviceNode.addNode(serviceListNode);
			Iterator i = serviceList.iterator();
			while (i.hasNext()) {
				Service service = (Service) i.next();
				serviceListNode.addNode(toXML(service));
			}
		}

		Node deviceListNode = new Node("deviceList");
		DeviceMap deviceMap = device.getDeviceMap();
		if (0 < deviceMap.size()) {
			deviceNode.addNode(deviceListNode);
			// Sub-devices are written in the iteration order of the device map's values, each
			// through its own toXML.
			Iterator i = deviceMap.values().iterator();
			while (i.hasNext()) {
				Device d = (Device) i.next();
				deviceListNode.addNode(d.toXML());
			}
		}
		// presentationURL is always written, as the last child.
		deviceNode.setNode("presentationURL", device.getPresentationURL());

		return deviceNode;
	}

	/**
	 * Builds the XML node describing a service
	 */
	public static Node toXML(Service service) {
		// Writes the five fields in a fixed order; the SCPD document itself comes from toScpdXML.
		Node serviceNode = new Node("service");
		serviceNode.setNode("serviceType", service.getServiceType().toString());
		serviceNode.setNode("serviceId", service.getServiceID().toString());
		serviceNode.setNode("SCPDURL", service.getSCPDURL());
		serviceNode.setNode("controlURL", service.getControlURL());
		serviceNode.setNode("eventSubURL", service.getEventSubURL());
		return serviceNode;
	}


	/**
	 * Builds the XML node describing an icon
	 */
	public static Node toXML(Icon icon) {
		Node iconNode = new Node("icon");

		// The icon is written with its relative URL, and the sizes as decimal strings.
		iconNode.setNode("mimeType", icon
				.getMimeType());
		iconNode.setNode("width", Integer.toString(icon
				.getWidth()));
		iconNode.setNode("height", Integer.toString(icon
				.getHeight()));
		iconNode.setNode("depth", Integer.toString(icon
				.getDepth()));
		iconNode.setNode("url", icon.getRelativeURL());

		return iconNode;
	}

	// /////////////////////////////////////////////////
	// Generation
	// /////////////////////////////////////////////////

	public static Node toScpdXML(MutableService service) {
		Node scpdNode = new Node("scpd");

		scpdNode.addAttribute("xmlns", "urn:schemas-upnp-org:service-1-0");

		// configId falls back to 0 when the service's device has no server.
		int configId = 0;
		DeviceServer server = service.getDevice().getServer();
		if (server != null)
			configId = server.getConfigId();
		scpdNode.addAttribute("configId", Integer.toString(configId));

		Node specVersionNode = new Node("specVersion");
		scpdNode.addNode(specVersionNode);

		specVersionNode.setNode("major", "1");
		specVersionNode.setNode("minor", "0");

		Node actionListNode = new Node("actionList");
		Collection actionCollection = service
				.getActions().values();
		// An empty action list leaves out <actionList>, while <serviceStateTable> is always added,
		// even when empty.
		if (0 < actionCollection.size()) {
			scpdNode.addNode(actionListNode);

			Iterator actionIterator = actionCollection.iterator();
			while (actionIterator.hasNext()) {
				Action action = (Action) actionIterator.next();
				Node actionNode = toXML(action);
				actionListNode.addNode(actionNode);
			}
		}

		Node serviceStateTableNode = new Node("serviceStateTable");
		scpdNode.addNode(serviceStateTableNode);
		Collection stateVarCollection = service
				.getStateVariables().values();
		if (0 < stateVarCollection.size()) {
			Iterator stateVarIterator = stateVarCollection.iterator();
			while (stateVarIterator.hasNext()) {
				StateVariable stateVar = (StateVariable) stateVarIterator
						.next();
				Node varNode = toXML(stateVar);
				serviceStateTableNode.addNode(varNode);
			}
		}

		return scpdNode;
	}

	public static Node toXML(Action action) {

		Node actionNode = new Node("action");
		actionNode.setNode("name", action.getName());

		Node argumentListNode = new Node("argumentList");

		Collection argumentCollection = action.getArguments().values();
		// Arguments are written as inputs first, then the return argument, then the other outputs;
		// the identity check keeps the return argument from being written twice.
		if (0 < argumentCollection.size()) {
			actionNode.addNode(argumentListNode);
			Iterator it = action.getInArguments().values().iterator();
			while (it.hasNext()) {
				Argument arg = (Argument) it.next();
				argumentListNode.addNode(toXML(arg));
			}
			Argument ret = action.getReturnArgument();
			if (ret != null) {
				argumentListNode.addNode(toXML(ret));
			}
			it = action.getOutArguments().values().iterator();
			while (it.hasNext()) {
				Argument arg = (Argument) it.next();
				if (arg != ret)
					argumentListNode.addNode(toXML(arg));
			}
		}

		return actionNode;
	}

	public static Node toXML(Argument argument) {
		Node argumentNode = new Node("argument");
		argumentNode.setNode("name", argument.getName());
		argumentNode.setNode("direction", argument.getDirection());
		// An empty <retval/> marks the return argument, matching createAction, which checks only
		// for its presence.
		if (argument.isReturnVal()) {
			Node returnvalNode = new Node("retval");
			argumentNode.addNode(returnvalNode);
		}
		argumentNode.setNode("relatedStateVariable", argument
				.getRelatedStateVariable().getName());
		return argumentNode;
	}

	public static Node toXML(StateVariable var) {
		Node varNode = new Node("stateVariable");
		// sendEvents is always written; multicast only when true, since parsing treats a missing
		// attribute as not multicast.
		if (var.isEvented())
			varNode.addAttribute("sendEvents", "yes");
		else
			varNode.addAttribute("sendEvents", "no");

		if (var.isMulticast())
			varNode.addAttribute("multicast", "yes");

		varNode.setNode("name", var.getName());
		int type = var.getDataType();
		Node dataTypeNode = new Node("dataType");
		// Extended types are written as <dataType type="name">string</dataType>, the form
		// createStateVariable maps back to the extended name.
		if (UPnPDataType.isExtendedType(type)) {
			dataTypeNode.addAttribute("type", var.getDataTypeName());
			dataTypeNode.setValue(UPnPDataType
					.toString(UPnPDataType.string));
		} else
			dataTypeNode.setValue(UPnPDataType.toString(type));
		varNode.addNode(dataTypeNode);

		if (var.hasDefaultValue())
			varNode.setNode("defaultValue", var.getDefaultValue());

		if (var.hasAllowedValueList()) {
			Node allowedValueListNode = new Node("allowedValueList");
			List allowedValueList = var.getAllowedValueList();
			// The list element is attached only when it has values.
			if (0 < allowedValueList.size()) {
				Iterator allowedValueIterator = allowedValueList.iterator();
				while (allowedValueIterator.hasNext()) {
					String allowedValue = (String) allowedValueIterator.next();
					allowedValueListNode.setNode("allowedValue", allowedValue);
				}
				varNode.addNode(allowedValueListNode);
			}
		}

		if (var.hasAllowedValueRange()) {
			Node allowedValueRangeNode = new Node("allowedValueRange");
			allowedValueRangeNode.setNode("minimum", Double.toString(var
					.getMinimum()));
			allowedValueRangeNode.setNode("maximum", Double.toString(var
					.getMaximum()));
			// A NaN step means no step was set, so <step> is left out.
			if (!Double.isNaN(var.getStep()))
				allowedValueRangeNode.setNode("step", Double.toString(var
						.getStep()));
			varNode.addNode(allowedValueRangeNode);
		}

		return varNode;
	}
}
