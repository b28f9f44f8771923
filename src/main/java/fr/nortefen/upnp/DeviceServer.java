/*
 * Runs a UPnP device server that owns one root device tree, opens a DeviceBinding on each valid
 * network interface and advertises the tree over SSDP with alive, update and byebye notifications.
 * It also answers description GETs, M-SEARCH queries, GENA subscriptions and SOAP control and
 * query requests. Incoming requests are only queued by requestReceived; a DsMsgDispatcher built
 * over the same queue processes them. Edits to the device tree increment the config id and
 * re-advertise the tree. Every SSDP send returns early until start has set _isRunning, so nothing
 * reaches the network before start succeeds.
 */
package fr.nortefen.upnp;

import fr.nortefen.network.HostNetworkInterface;
import fr.nortefen.network.ServerRequest;
import fr.nortefen.network.gena.GenaRequest;
import fr.nortefen.network.gena.Subscriber;
import fr.nortefen.network.gena.SubscriptionRequest;
import fr.nortefen.network.gena.SubscriptionResponse;
import fr.nortefen.network.http.HTTP;
import fr.nortefen.network.http.HTTPRequest;
import fr.nortefen.network.http.HTTPResponse;
import fr.nortefen.network.http.HTTPStatus;
import fr.nortefen.network.soap.ActionRequest;
import fr.nortefen.network.soap.ActionResponse;
import fr.nortefen.network.soap.ControlRequest;
import fr.nortefen.network.soap.ControlResponse;
import fr.nortefen.network.soap.QueryRequest;
import fr.nortefen.network.soap.QueryResponse;
import fr.nortefen.network.soap.SOAPResponse;
import fr.nortefen.network.ssdp.SSDPNotifyRequest;
import fr.nortefen.network.ssdp.SSDPPacket;
import fr.nortefen.upnp.common.MutableDevice;
import fr.nortefen.upnp.common.MutableService;
import fr.nortefen.upnp.common.MutableStateVariable;
import fr.nortefen.upnp.constants.SSDP;
import fr.nortefen.upnp.constants.UPnP;
import fr.nortefen.upnp.constants.UPnPStatusCodes;
import fr.nortefen.upnp.device.ActionListener;
import fr.nortefen.upnp.device.Advertiser;
import fr.nortefen.upnp.device.DeviceBinding;
import fr.nortefen.upnp.device.DsMessage;
import fr.nortefen.upnp.device.DsMsgDispatcher;
import fr.nortefen.upnp.device.SubscriberMap;
import fr.nortefen.upnp.util.ArgMap;
import fr.nortefen.upnp.util.DeviceMap;
import fr.nortefen.upnp.util.DeviceServerListener;
import fr.nortefen.upnp.util.HTTPListener;
import fr.nortefen.upnp.util.ParserException;
import fr.nortefen.upnp.util.Parsing;
import fr.nortefen.upnp.util.SSDPListener;
import fr.nortefen.upnp.util.ServiceList;
import fr.nortefen.upnp.util.UPnPStatus;
import fr.nortefen.upnp.util.USN;
import fr.nortefen.upnp.util.VarMap;
import fr.nortefen.util.BufferedFile;
import fr.nortefen.util.LinkedBlockingQueue;
import fr.nortefen.util.TimeUtils;
import fr.nortefen.xml.Node;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceServer {
	/**
	 * Static, so all server instances share this logger.
	 */
	public final static Logger log = Logger.getLogger(DeviceServer.class.getName());

	/**
	 * Maps a network interface name (ni.getName()) to its DeviceBinding; filled by start and
	 * emptied by stop.
	 */
	final private Map _bindings;
	
	final private int _httpDefPort;
	private int _ttl;
	/**
	 * Repeat count passed with each multicast variable update in sendStateVariableUpdate.
	 */
	private int _genaRepeatCount;
	
	final private List _serverListeners;
	
	/**
	 * Filled by requestReceived and handed to the dispatcher at construction; stop discards
	 * whatever is still pending.
	 */
	private LinkedBlockingQueue _pendingRequests;
	private DsMsgDispatcher _requestDispatcherThread;
	
	/**
	 * Incremented once per constructed server, so each instance gets its own _serverId for
	 * getName.
	 */
	private static int _idCount = 0;

	final private int _serverId;

	/**
	 * Set by init to the current time in whole seconds since the epoch; updateBootId increments
	 * it.
	 */
	private int _bootId;

	/**
	 * init resets this to 0 on every start; updateConfigId increments it after each structural
	 * change.
	 */
	private int _configId;

	/**
	 * init sets this to -1, and in this class it is only read through getUnicastSearchPort.
	 */
	private int _unicastSearchPort;
	
	private Advertiser _advertiser;
	/**
	 * Checked by every SSDP send path; set only after the advertiser and dispatcher are started.
	 */
	private boolean _isRunning;
	
	/**
	 * Seconds placed in each ssdp:alive notification; changed through setLeaseTime.
	 */
	private int _leaseTime; 
	/**
	 * Random file name regenerated at each start; it ends the location URL and is matched by
	 * treatHTTPGet.
	 */
	private String _descriptionLocalPath;

	private MutableDevice _rootDevice;

	/**
	 * Maps an Action to its ActionListener; filled through setImplementation and read by
	 * performActionListener.
	 */
	private Map _actionListeners;

	/**
	 * init replaces this map, so each start begins with no GENA subscribers.
	 */
	private SubscriberMap _subscribers;
	
	/**
	 * Sets defaults and creates the dispatcher over the request queue, but binds nothing and has
	 * no root device until setRootDevice and start are called.
	 */
	public DeviceServer(int defaultHTTPPort){
	    UPnP.initialize(); 
		
		_httpDefPort = defaultHTTPPort;
		_genaRepeatCount = UPnP.DEFAULT_GENA_REPEAT_COUNT;
		_ttl = UPnP.DEFAULT_TTL; 
		_rootDevice = null;
		_actionListeners = new HashMap();
		_bindings = new HashMap();
		_serverListeners = new ArrayList();
		_leaseTime = UPnP.DEFAULT_DS_LEASE_TIME;
		
		// Post-increment: the first server gets id 0, so getName returns "[Device0]".
		_serverId = _idCount++;
		_pendingRequests = new LinkedBlockingQueue();
		_requestDispatcherThread = new DsMsgDispatcher(this, _pendingRequests);
		init();
	}
	public DeviceServer(){
		this(UPnP.DEFAULT_DS_HTTP_PORT);
	}
	
	/**
	 * Loads the description from the URL within DEVICE_DESCRIPTION_TIMEOUT and builds the device
	 * tree from the URLBase value and the file location. setRootDevice then assigns UUIDs; nothing
	 * is sent on the network yet because the server is not running.
	 */
	public DeviceServer(URL absoluteDescriptionFileURL, int defaultHTTPPort) throws IOException, ParserException {
		this(defaultHTTPPort);

		int timeout = UPnP.DEVICE_DESCRIPTION_TIMEOUT;
		BufferedFile file = new BufferedFile(absoluteDescriptionFileURL, timeout);
	    Node rootNode = Parsing.parseXmlFile(file);
		MutableDevice rootDevice = Parsing.parseRootDeviceNode(this, rootNode.getNodeValue("URLBase"), file.getLocation(), rootNode, timeout);
		setRootDevice(rootDevice);
	}

	public DeviceServer(String absoluteDescriptionFilePath, int defaultHTTPPort) throws IOException, ParserException {
		this(new File(absoluteDescriptionFilePath), defaultHTTPPort);
	}

	public DeviceServer(File absoluteDescription, int defaultHTTPPort) throws IOException, ParserException {
		// The canonical path is converted to a file URL, so a relative path resolves against the
		// working directory.
		this(absoluteDescription.getCanonicalFile().toURI().toURL(), defaultHTTPPort);
	}

	public DeviceServer(String absoluteDescriptionFilePath) throws IOException, ParserException {
		this(absoluteDescriptionFilePath, UPnP.DEFAULT_DS_HTTP_PORT);
	}
	
	public DeviceServer(File absoluteDescription) throws IOException, ParserException {
		this(absoluteDescription, UPnP.DEFAULT_DS_HTTP_PORT);
	}
	
	public DeviceServer(URL url) throws IOException, ParserException {
		this(url, UPnP.DEFAULT_DS_HTTP_PORT);
	}
	
	/**
	 * Runs at construction and again at every start, so a restart gets a new Advertiser, an empty
	 * subscriber map, a fresh boot id and config id 0. For example, a start at 5000 s after the
	 * epoch gives bootId 5000.
	 */
	private void init() {
		_subscribers = new SubscriberMap();
		_advertiser = new Advertiser(this);
		_unicastSearchPort = -1;
		_bootId = (int)(System.currentTimeMillis() / 1000);
		_configId = 0;
	}

	public String getName(){
		return "[Device" + _serverId + ']';
	}

	public void addServerListener(DeviceServerListener listener) {
		synchronized (_serverListeners) {
			_serverListeners.add(listener);
		}
	}
	public void removeServerListener(DeviceServerListener listener) {
		synchronized (_serverListeners) {
			_serverListeners.remove(listener);
		}
	}

	public void addHTTPListener(HTTPListener listener) {
		_requestDispatcherThread.addHTTPListener(listener);
	}

	public void removeHTTPListener(HTTPListener listener) {
		_requestDispatcherThread.removeHTTPListener(listener);
	}

	public void addSSDPListener(SSDPListener listener) {
		_requestDispatcherThread.addSSDPListener(listener);
	}

	public void removeSSDPListener(SSDPListener listener) {
		_requestDispatcherThread.removeSSDPListener(listener);
	}
	
	/**
	 * Does nothing if the server is not running or has no root device, because sendAlive checks
	 * both.
	 */
	public void announce(){
		sendAlive(getRootDevice());
	}

	/**
	 * Increments the boot id first, then, only if running with a root, sends ssdp:update on every
	 * binding with that interface's location set before each post.
	 */
	private synchronized void updateBootId(){
		_bootId++;
		if (!_isRunning || _rootDevice == null) {
			return;
		}
		
			SSDPNotifyRequest req = new SSDPNotifyRequest("ssdp:update", this);
			Collection list = _bindings.values();
			Iterator it = list.iterator();
			while(it.hasNext()){
				DeviceBinding binding = (DeviceBinding)it.next();
				req.setLocation(getLocation(binding.getNetworkInterface()));
				postSSDPNotify(binding, _rootDevice, req);
			}
	}

	/**
	 * Increments the config id, then re-sends ssdp:alive for the whole tree so that it carries the
	 * new value.
	 */
	private synchronized void updateConfigId(){
		_configId++;
		if (!_isRunning || _rootDevice == null) {
			return;
		}
		sendAlive(_rootDevice);
	}

	/**
	 * Posts in a fixed order: the root entry first (followed by a 10 ms pause), then the device
	 * UDN and type entries, then each device in getDeviceMap(true), then each service type. The
	 * same request object is reused, so the caller must set the location before calling.
	 */
	private void postSSDPNotify(DeviceBinding binding, Device device, SSDPNotifyRequest req) {
		if (_isRunning) {
			if (device.isRootDevice()) {
				binding.postRootDevice(req, device, _ttl);
				TimeUtils.waitNoEx(10L);
			}
			binding.postDevice(req, device, _ttl);
			binding.postDeviceType(req, device, _ttl);
			for (Device childDevice : (Collection<Device>) device.getDeviceMap(true).values()) {
				binding.postDevice(req, childDevice, _ttl);
				binding.postDeviceType(req, childDevice, _ttl);
			}
			ServiceList sl = device.getServiceList(true);
			for (int j = 0; j < sl.size(); j++) {
				binding.postServiceType(req, (Service) sl.get(j), _ttl);
			}
		} else {
			log.severe("Cannot advertise to network interface: " + binding.getNetworkInterface().getName()
					+ "Possible reasons are:" + "\n - network interface not running"
					+ "\n - no location defined on this device server for this interface");
		}
	}

	/**
	 * Sets the lease time once, but resets the location for each binding because the single
	 * request is shared across interfaces.
	 */
	synchronized private void sendAlive(Device device){
		if (!_isRunning || device == null) {
			return;
		}

		SSDPNotifyRequest req = new SSDPNotifyRequest("ssdp:alive", this);
		req.setLeaseTime(getLeaseTime());
		Collection list = _bindings.values();
		Iterator it = list.iterator();
		while(it.hasNext()){
			DeviceBinding binding = (DeviceBinding)it.next();
			req.setLocation(getLocation((binding.getNetworkInterface())));
			postSSDPNotify(binding, device, req);
		}
	}

	/**
	 * Calls TimeUtils.waitRandomNoEx(1000L) while holding the server lock, before the running
	 * check; byebye requests carry no location.
	 */
	synchronized private void sendByeBye(Device device){

		TimeUtils.waitRandomNoEx(1000L);
		if (!_isRunning || device == null) {
			return;
		}
		
		SSDPNotifyRequest req = new SSDPNotifyRequest("ssdp:byebye", this);
		Collection list = _bindings.values();
		Iterator it = list.iterator();
		while(it.hasNext()){
			postSSDPNotify((DeviceBinding)it.next(), device, req);
		}
	}

	/**
	 * A multicast variable is sent as one GenaRequest to every binding; a negative notify count is
	 * clamped to 0 before the send, and the count is incremented afterwards. Any other variable
	 * goes to each subscriber registered for its service. Listeners get varChanged in both cases.
	 */
	synchronized private void sendStateVariableUpdate(StateVariable var) {
		if (var.isMulticast()) {
			MutableService service = (MutableService) var.getService();
			if (service.getMulticastNotifyCount() < 0) {
				service.setMulticastNotifyCount(0);
			}
			List vars = new ArrayList();
			vars.add(var);
			GenaRequest request = new GenaRequest();
			request.setMulticastRequest(service, vars);
			for (DeviceBinding binding : (Collection<DeviceBinding>) _bindings.values()) {
				binding.postVariableUpdate(request, _ttl, _genaRepeatCount);
			}
			service.incrementMulticastNotifyCount();
		} else {
			List list = _subscribers.get(var.getService());
			if (list != null) {
				Iterator it = list.iterator();
				while (it.hasNext()) {
					((Subscriber) it.next()).sendVariableUpdate(var);
				}
			}
		}
		performServerVarChanged(var);
	}

	/**
	 * Finds the owning server through service, then device, then server, and logs and returns if
	 * the variable is not attached to one. The value is stored through a MutableStateVariable cast
	 * before the update is sent.
	 */
	public static void changeStateVariable(StateVariable var, String value) {
		
		if(var.getService() == null || var.getService().getDevice().getServer() == null) {
			log.severe("Cannot call changeStateVariable on state variable that is not" +
				"linked to a Device Server");
			return;
		}	
		
		((MutableStateVariable)var).setValue(value);
		var.getService().getDevice().getServer().sendStateVariableUpdate(var);
	}
	/**
	 * The typed overloads only convert to text: true becomes "true", 1.5 becomes "1.5" and 42L
	 * becomes "42".
	 */
	public static void changeStateVariable(StateVariable var, long value) {
		changeStateVariable(var, Long.toString(value));
	}

	public static void changeStateVariable(StateVariable var, boolean value) {
		changeStateVariable(var, Boolean.toString(value));
	}

	public static void changeStateVariable(StateVariable var, double value) {
		changeStateVariable(var, Double.toString(value));
	}
	
    /**
     * Re-runs init and picks a new description path before binding. A binding is stored under its
     * interface name even if open fails; the server counts as started only when at least one
     * binding opened.
     */
    public synchronized boolean start() {
		init();
		
	    generateDescriptionFileLocalPath();
		
		List networkInterfaces;
		try{
			networkInterfaces = HostNetworkInterface.getValidNetworkInterface();
		}catch(SocketException e){
			log.severe("Could not start device because network interfaces were not available\n" +
				"Exception: " + e.getMessage());
			return false;
		}
		
		int count = 0;

		for (int i = 0; i < networkInterfaces.size(); i++) {
			NetworkInterface ni =(NetworkInterface)networkInterfaces.get(i);
			DeviceBinding binding = new DeviceBinding(this, getHTTPDefaultPort(), ni);
			if (binding.open()) {
				count++;
			}else{
				log.warning("The binding to the network interface " +
						HostNetworkInterface.fullName(ni) + " could not be opened");
			}
			_bindings.put(ni.getName(), binding);
		}	

		if (count == 0) {
			stop();
			return false;
		}

		// _isRunning becomes true only after the advertiser and dispatcher start and before
		// announce, because sendAlive returns without sending while it is false.
		_advertiser.start();
		_requestDispatcherThread.start();
		_isRunning = true;
		
		announce();
		performServerStarted();
		return true;
    }

	/**
	 * Sends byebye before and after stopping the dispatcher, and closes the bindings only
	 * afterwards because byebye is posted through them. _isRunning is cleared last so that
	 * sendByeBye still passes its running check.
	 */
	public synchronized void stop() {
    	if(!_isRunning){
    		return;
    	}
		_advertiser.stop();
		sendByeBye(getRootDevice());
		_requestDispatcherThread.stop();
		sendByeBye(getRootDevice());
		for (DeviceBinding binding : (Collection<DeviceBinding>) _bindings.values()) {
			binding.close();
		}
		_bindings.clear();
		_pendingRequests.clear();

		_isRunning = false;
		performServerStopped();
	}

    public synchronized boolean isRunning() {
    	return _isRunning;
    }

	public int getHTTPDefaultPort() {
		return _httpDefPort;
	}

	/**
	 * Builds the host URL from the binding address, its HTTP port and "/" plus the description
	 * path. It returns null for an interface with no binding, which includes every interface after
	 * stop clears the map.
	 */
	synchronized public String getLocation(NetworkInterface ni) {
		DeviceBinding binding = (DeviceBinding)_bindings.get(ni.getName());	
		if (binding == null) {
			return null;
		}

		return HostNetworkInterface.getHostURL(
				binding.getBindingAddress(),
				binding.getHTTPPort(),
				"/" + getDescriptionLocalPath());
	}

	synchronized public String getDescriptionLocalPath() {
		return _descriptionLocalPath;
	}    

	/**
	 * A negative value selects the default, a value under 1800 is kept but logs advice, and 0 is
	 * accepted. For example, -5 gives the default and 900 gives 900 with an info log. A running
	 * server restarts its advertiser so the new lease takes effect.
	 */
	synchronized public void setLeaseTime(int leaseTime){
		if(leaseTime < 0){
			_leaseTime = UPnP.DEFAULT_DS_LEASE_TIME;
		}else{			
			if (leaseTime < 1800 ) {
				log.info("It is recommended (see UPnP specifications) to use " +
						"a lease time > 1800 seconds to avoid network flooding. " +
						"setleaseTime(" + leaseTime + ")");
			}
			_leaseTime = leaseTime;
		}
		if (_isRunning) {
			_advertiser.restart();
		}
		performConfigChanged();
	}
	
	synchronized public int getLeaseTime(){
		return _leaseTime;
	}
	
	synchronized public int getBootId() {
		return _bootId;
	}

	synchronized public int getConfigId(){
		return _configId;
	}

	synchronized public int getUnicastSearchPort() {
		return _unicastSearchPort;
	}

	public int getTTL() {
		return _ttl;
	}

	/**
	 * Not synchronized; only posts made after this call use the new TTL.
	 */
	public void setTTL(int ttl) {
		_ttl = ttl;
		performConfigChanged();
	}

	public int getGenaRepeatCount() {
		return _genaRepeatCount;
	}
	public void setGenaRepeatCount(int repeatCount) {
		_genaRepeatCount = repeatCount;
		performConfigChanged();
	}
	
	synchronized public Device getRootDevice() {
		return _rootDevice;
	}
	
	/**
	 * Returns the root plus the devices from getDeviceMap(true), or an empty map when there is no
	 * root; the announcement, search and request lookups all use this list.
	 */
	synchronized private DeviceMap getDeviceList() {
		if(_rootDevice == null){
			return new DeviceMap();
		}
		
		DeviceMap list = _rootDevice.getDeviceMap(true);
		list.put(_rootDevice);
		return list;
	}	
	
	/**
	 * Generates UUIDs only for devices that lack one, then increments the config id, which
	 * re-advertises the tree if the server is running.
	 */
	synchronized public void setRootDevice(MutableDevice device) {
		this._rootDevice = device;
		generateUUIDs();
		updateConfigId();
		performStructureChanged();
	}
	
	/**
	 * Returns the listener this one replaces for the action, or null if there was none.
	 */
	synchronized public ActionListener setImplementation(Action action, ActionListener actionListener) {
		return (ActionListener) _actionListeners.put(action, actionListener);
	}
	
	/**
	 * Binds the same listener to every action of the service, replacing any earlier per-action
	 * listener.
	 */
	synchronized public void setImplementation(Service service, ActionListener actionListener) {
	    for(Action action : (Collection<Action>) service.getActions().values()) {
	    	setImplementation(action, actionListener);
	    }
	}
	
	
	/**
	 * Gives consecutive ids in the map's iteration order and overwrites existing UUIDs: three
	 * devices starting at 100 get 100, 101 and 102.
	 */
	synchronized public void generateUUIDs(long uniqueId) {	
		for (MutableDevice device : (Collection<MutableDevice>) getDeviceList().values()) {
		    device.generateUUID(uniqueId++);
		}   
		announce();
		performStructureChanged();
	}
	
	/**
	 * Leaves existing UUIDs untouched and only fills in devices whose UUID is null.
	 */
	synchronized public void generateUUIDs() {	
	    for (MutableDevice device : (Collection<MutableDevice>) getDeviceList().values()) {
		    if(device.getUUID() == null){
		    	device.generateUUID();
		    }
		}   
		announce();
		performStructureChanged();
	}
	
	/**
	 * The name changes at every start, so the description URL differs across restarts.
	 */
	private void generateDescriptionFileLocalPath() {
		_descriptionLocalPath = "DeviceDescription_" + Math.abs(new Random().nextLong())  + ".xml";
	}
	
	/**
	 * Sends byebye while the device is still attached, so its child devices and services are
	 * included. Removing the root does not change the config id; removing a child does. Structure
	 * listeners are notified even when nothing is found.
	 */
	synchronized public boolean removeDevice(Device dev) {
		if (dev.getServer() != this) {
			return false;
		}
		
		boolean found = false;
		MutableDevice parent = (MutableDevice)dev.getParentDevice();
		MutableDevice mutDev = (MutableDevice)dev;
		
		sendByeBye(dev);
		
		if (dev == _rootDevice) {
			_rootDevice = null;
			found = true;
		} else if (parent != null) {
			found = parent.removeChildDevice(mutDev);
			updateConfigId();
		}
		
		performStructureChanged();
		return found;
	}


	/**
	 * Announces byebye only for the service type, and does so before the service is detached from
	 * its device.
	 */
	synchronized public boolean removeService(Service service) {
		boolean ok = service.getDevice() != null && service.getDevice().getServer() == this;
		if (ok) {
			if (_isRunning) {
				SSDPNotifyRequest req = new SSDPNotifyRequest("ssdp:byebye", this);
				for (DeviceBinding binding : (Collection<DeviceBinding>) _bindings.values()) {
					binding.postServiceType(req, service, _ttl);
				}
			}
			((MutableDevice)service.getDevice()).removeService((MutableService)service);
			updateConfigId();
			performStructureChanged();
		}
		
		return ok;
	}
	
	/**
	 * Refuses the change when the target device belongs to another server or the child already has
	 * a parent.
	 */
	synchronized public boolean addDevice(Device dev, Device childDevice) {
	   	if (dev.getServer() != this) {
	    	return false;
	    }
	    else if(childDevice.getParentDevice() != null){
	    	log.warning("Child device is already attached to a parent");
	    	return false;
	    }
	    else{
		    ((MutableDevice) dev).addChildDevice((MutableDevice) childDevice);
		    updateConfigId();
		    performStructureChanged();
		    return true;
	    }
	}
	
	/**
	 * Refuses the change when the device belongs to another server or the service is already
	 * attached to a device.
	 */
	synchronized public boolean addService(Device dev, Service service) {
		if (dev.getServer() != this) {
			return false;
		} else if (service.getDevice() != null) {
			log.warning("Child service is already attached to a parent");
			return false;
		} else{
			((MutableDevice) dev).addService((MutableService) service);
			updateConfigId();
			performStructureChanged();
			return true;
		}
	}
	
	/**
	 * Not synchronized; it only enqueues the request with its binding, and processing happens in
	 * the dispatcher that shares _pendingRequests.
	 */
	public void requestReceived(DeviceBinding binding, ServerRequest request) {
		_pendingRequests.add(new DsMessage(binding, request));
	}
	
	/**
	 * When appending is enabled, a certificate keyed by the device UDN is added to the description
	 * bytes; otherwise the bytes are returned unchanged.
	 */
	private byte[] doAppend(Device device, byte[] description){
		
	    DeviceDescriptionSignatureAppender appender = DeviceDescriptionSignatureAppender.getInstance();
		if(appender.isAppendingEnabled()){
			return appender.appendCertificate(device.getUDN(), description);
			
		}
		else{
			return description;
		}
	}

	/**
	 * Chooses a response by path: an empty path or the description path returns the full root XML,
	 * the root UDN returns the root description, a descendant UDN returns that device's
	 * description, and otherwise SCPD URLs are compared. For example, "/DeviceDescription_42.xml"
	 * is stripped to "DeviceDescription_42.xml" and matches the description path.
	 */
	synchronized public void treatHTTPGet(HTTPRequest request) {
		String relURL = HTTP.toRelativeURL(request.getURI());
		log.fine("httpGetRequestRecieved = " + relURL);
		if (relURL == null || _rootDevice == null) {
			request.returnBadRequest();
			return;
		}

		String relativeURL = relURL;
		if(relativeURL.charAt(0) == '/'){
			relativeURL = relURL.substring(1);
		}

		byte[] description = null;

		if (relativeURL.equals("") || relativeURL.equals(getDescriptionLocalPath())) {
			 description = Parsing.toRootXML(_rootDevice).toString().getBytes(StandardCharsets.UTF_8);
			 description = doAppend(_rootDevice, description);
		} else if (_rootDevice.getUDN().equals(relativeURL)) {
			description = _rootDevice.toXMLDescription().getBytes(StandardCharsets.UTF_8);
			description = doAppend(_rootDevice, description);
		} else {
			Device device;
			if ((device = _rootDevice.getDevice(relativeURL, true)) != null) {
				description = device.toXMLDescription().getBytes(StandardCharsets.UTF_8);
				description = doAppend(device, description);
			} else {
		        // Compares each SCPD URL with both the slashed and the stripped path; a later
		        // match overwrites an earlier one, and service descriptions are not passed to
		        // doAppend.
		        for(Service service : (Iterable<Service>) _rootDevice.getServiceList(true)){
		            if (service.getSCPDURL().equals(relURL) || service.getSCPDURL().equals(relativeURL)) {
		                description = service.toXMLDescription().getBytes(StandardCharsets.UTF_8);
		            }
		        }
			}
		}
	
		// Any path that matches nothing is answered with bad request.
		if(description == null){
			request.returnBadRequest();
		}else{
			HTTPResponse response = new HTTPResponse();
			response.setContentType("text/xml; charset=\"utf-8\"");
			response.setStatusCode(HTTPStatus.OK);
			response.setContent(description);
			request.returnResponse(response);
		}
	}
	
	/**
	 * When SSDP.ST.isAllDevice(st) holds, the root response is posted with 3, each device UDN
	 * response with 2, and the type and service responses with 1. For specific targets every
	 * response uses 1. Targets that do not match post nothing.
	 */
	public synchronized void treatMSearch(DeviceBinding binding, SSDPPacket msg) {
		String st = msg.getST();
    
		if (st == null || _rootDevice == null) {
			return;
		}
		
		int rm = 1;
	    if (SSDP.ST.isAllDevice(st)) {
			rm = 3;
		}
		
		
		if (SSDP.ST.isAllDevice(st) || SSDP.ST.isRootDevice(st)) {
			binding.postSearchResponse(msg, rm, "upnp:rootdevice", USN.createRootDeviceUSN(_rootDevice.getUDN()), _rootDevice
					.getFriendlyName());
		}
		
		if (SSDP.ST.isAllDevice(st)) {
			rm = 2;
		}
		
		DeviceMap list = getDeviceList();
		for (Device device : (Collection<Device>) list.values()) {
			if (SSDP.ST.isAllDevice(st) || SSDP.ST.isUUIDDevice(st, device.getUDN()))
				binding.postSearchResponse(msg, rm, device.getUDN(), device.getUSN(), device
						.getFriendlyName());
			if (SSDP.ST.isAllDevice(st) || SSDP.ST.isDeviceType(st, device.getDeviceType()))
			    binding.postSearchResponse(msg, 1, device.getDeviceType().toString(), USN.createDeviceTypeUSN(device.getUDN(), device.getDeviceType()), device
						.getFriendlyName());
		}
		// Covers the services of every device in the list, not just the root's services.
		ServiceList servList = list.getServiceList();
		for (int j = 0; j < servList.size(); j++) {
			Service service = (Service) servList.get(j);
			if (SSDP.ST.isAllDevice(st) || SSDP.ST.isServiceType(st, service.getServiceType()))
				binding.postSearchResponse(msg, 1, service.getServiceType().toString(), USN.createServiceTypeUSN(service
						.getDevice().getUDN(), service.getServiceType()), service.getServiceID().toString());
		}
	}

	/**
	 * Matches the event subscription URL exactly against the raw request URI. The request must
	 * carry exactly one of SID and callback: both or neither gives 412. A callback must parse as a
	 * URL or the answer is 400. With a SID, the request either renews an existing subscription or
	 * unsubscribes, and an unknown SID gives 412.
	 */
	synchronized public void treatGenaReq(DeviceBinding binding,
			SubscriptionRequest request) {
		
		String subscriptionURL = request.getURI();
		Service service = null;
        DeviceMap list = getDeviceList();
	    Iterator it = list.getServiceList().iterator();
		while (it.hasNext()) {
			service = (Service) it.next();
			if (service.getEventSubURL().equals(subscriptionURL)) {
				break;
			} else {
				service = null;			    
			}
		}
		
        if (service == null) {
        	request.returnBadRequest();
        	return;
        } else if (request.hasSID() == request.hasCallback()) { 
            badSubscriptionRequest(request, HTTPStatus.PRECONDITION_FAILED);
            return;
        }
        
        SubscriptionResponse response = new SubscriptionResponse();
        Subscriber subscriber;
        if(request.hasCallback()){
        	String callback = request.getCallback();
        	try{
        		new URL(callback);
        	}catch(Exception e){
        	    badSubscriptionRequest(request, HTTPStatus.BAD_REQUEST);
        	    return;
        	}
        	subscriber = new Subscriber(service, callback, binding);
        	// The timeout is copied from the request as given and echoed back in the response.
        	subscriber.timeOut = request.getTimeout();
        	_subscribers.addSubscriber(subscriber);
        	response.setSID(subscriber.sid);
        	response.setTimeout(subscriber.timeOut);
        }else{
        	if (request.hasSID() && !request.isUnsubscribeRequest()) {
        	    String sid = request.getSID();
        	    subscriber = _subscribers.get(sid);
        	    if (subscriber == null){
        	        badSubscriptionRequest(request, HTTPStatus.PRECONDITION_FAILED);
        	        return;
        	    }else{
        		    long timeout = request.getTimeout();
        		    subscriber.timeOut = timeout;
        		    subscriber.renew();
        		    response.setSID(sid);
        		    response.setTimeout(timeout);
        	    }
        	}else if(request.isUnsubscribeRequest()){
        		String sid = request.getSID();
        	    subscriber = _subscribers.get(sid);
        	    if (subscriber == null){
        	        badSubscriptionRequest(request, HTTPStatus.PRECONDITION_FAILED);
        	        return;
        	    }else{
        	        _subscribers.removeSubscriber(subscriber);
        	    }
        	} else {
        		badSubscriptionRequest(request, HTTPStatus.BAD_REQUEST);
        		return;
        	}	
        }
        response.setStatusCode(HTTPStatus.OK);
        request.returnResponse(response);
        // The OK response goes out first, and only after a 20 ms pause is the full state sent, so
        // the subscriber has its SID before the first event arrives.
        if(request.hasCallback()){
            TimeUtils.waitNoEx(20);        	
            subscriber.sendCompleteState();
        }
	}
	
	private void badSubscriptionRequest(SubscriptionRequest request, int errorCode){
		SubscriptionResponse errorResponse = new SubscriptionResponse();
		errorResponse.setErrorResponse(errorCode);
		request.returnResponse(errorResponse);
	}

	/**
	 * Unlike GENA, the control URL is matched against the relative form of the URI; with no match
	 * the reply is a SOAP response with status 400.
	 */
	synchronized public void treatSOAP(ControlRequest request) {
		String relativeURL = HTTP.toRelativeURL(request.getURI());
		Service service = null;
        DeviceMap list = getDeviceList();
	    Iterator it = list.getServiceList().iterator();
		while (it.hasNext()) {
			service = (Service) it.next();
			if (service.getControlURL().equals(relativeURL)) {
				break;
			} else{
				service = null;			    
			}
		}
		
        if (service == null) {
        	SOAPResponse response = new SOAPResponse();
        	response.setStatusCode(HTTPStatus.BAD_REQUEST);
        	request.returnResponse(response);       	
        } else {
        	if(request.isQueryControl()){
        		treatSOAPQuery(new QueryRequest(request), service);
        	}else{
        		treatSOAPAction(new ActionRequest(request), service);
        	}
        }   
	}
	
	/**
	 * An unknown action gives INVALID_ACTION, and arguments outside the declared ones give
	 * INVALID_ARGS. Otherwise the request values are copied into the map from
	 * action.getArguments(), its outputs are cleared, and the listener's result is returned.
	 */
	private void treatSOAPAction(ActionRequest actionReq, Service service){
		ControlResponse response;

		Action action = service.getAction(actionReq.getActionName());

		if (action == null) {
			response = badControlRequest(UPnPStatusCodes.INVALID_ACTION, null);
			actionReq.returnResponse(response);
			return;
		}

		ArgMap tempArgMap = action.getArguments();
		VarMap tempVarMap = actionReq.getArguments();
		
		if (!tempArgMap.contains(tempVarMap)) {
			response = badControlRequest(UPnPStatusCodes.INVALID_ARGS, null);
			actionReq.returnResponse(response);
			return;
		}

		tempArgMap.set(tempVarMap);
		tempArgMap.clearOutputVars();
		response = performActionListener(action, tempArgMap);
		
		actionReq.returnResponse(response);
		return;
	}

	/**
	 * Returns the variable's current value, or an INVALID_VAR fault when the service has no
	 * variable of that name.
	 */
	private void treatSOAPQuery(QueryRequest request, Service service){
		QueryResponse response = new QueryResponse();
		StateVariable var = service.getStateVariable(request.getVarName());

		if (var == null) {
			response.setFaultResponse(UPnPStatusCodes.INVALID_VAR);
		}else{
			response.setResponse(var);			
		}
		request.returnResponse(response);
	}
	
	private ControlResponse badControlRequest(int errorCode, String message){
		ControlResponse response = new ControlResponse();
		if(message != null){
			response.setFaultResponse(errorCode, message);		
		}else{
			response.setFaultResponse(errorCode);			
		}
		return response;
	}
    

	/**
	 * Each callback runs under the list lock, and a failing listener is logged so that the
	 * remaining listeners still run.
	 */
	private void performServerStarted() {
		synchronized (_serverListeners) {
			for (int i = 0; i < _serverListeners.size(); i++) {
				DeviceServerListener listener = (DeviceServerListener) _serverListeners.get(i);
				try {
					listener.serverStarted(this);
				} catch (Throwable t) {
					log.log(Level.SEVERE, "The Device server listener raised an unexpected exception\n", t);
				}
			}
		}
	}

	private void performServerStopped() {
		synchronized (_serverListeners) {
			for (int i = 0; i < _serverListeners.size(); i++) {
				DeviceServerListener listener = (DeviceServerListener) _serverListeners.get(i);
				try {
					listener.serverStopped(this);
				} catch (Throwable t) {
					log.log(Level.SEVERE, "The Device server listener raised an unexpected exception\n", t);
				}
			}
		}
	}

	private void performServerVarChanged(StateVariable var) {
		synchronized (_serverListeners) {
			for (int i = 0; i < _serverListeners.size(); i++) {
				DeviceServerListener listener = (DeviceServerListener) _serverListeners.get(i);
				try {
					listener.varChanged(this, var);
				} catch (Throwable t) {
					log.log(Level.SEVERE, "The Device server listener raised an unexpected exception\n", t);
				}
			}
		}
	}
	
	private void performConfigChanged() {
		synchronized (_serverListeners) {
			for (int i = 0; i < _serverListeners.size(); i++) {
				DeviceServerListener listener = (DeviceServerListener) _serverListeners.get(i);
				try {
					listener.configChanged(this);
				} catch (Throwable t) {
					log.log(Level.SEVERE, "The Device server listener raised an unexpected exception\n", t);
				}
			}
		}
	}
	
	private void performStructureChanged() {
		synchronized (_serverListeners) {
			for (int i = 0; i < _serverListeners.size(); i++) {
				DeviceServerListener listener = (DeviceServerListener) _serverListeners.get(i);
				try {
					listener.structureChanged(this);
				} catch (Throwable t) {
					log.log(Level.SEVERE, "The Device server listener raised an unexpected exception\n", t);
				}
			}
		}
	}
	

	/**
	 * With no listener the reply is NOT_IMPLEMENTED. A null status gives ACTION_FAILED, and
	 * ACTION_SUCCESS returns the output arguments. Any other code becomes a fault with that code
	 * and description. A thrown exception gives ACTION_FAILED with its message and is logged at
	 * FINE.
	 */
	private ActionResponse performActionListener(Action action, ArgMap argMap) {
		ActionListener actionListener = (ActionListener) _actionListeners.get(action);
		ActionResponse response = new ActionResponse();
		if (actionListener != null) {
			try {
				UPnPStatus status = actionListener.actionInvoked(action, argMap);
				if(status == null){
					response.setFaultResponse(UPnPStatusCodes.ACTION_FAILED);
				}
				else if(status.getCode() == UPnPStatusCodes.ACTION_SUCCESS){
					response.setResponse(action, argMap);					
				}
				else{
					response.setFaultResponse(status.getCode(), status.getDescription());
				}
			} catch (Throwable t) {
				response.setFaultResponse(UPnPStatusCodes.ACTION_FAILED, t.getMessage());
				log.log(Level.FINE, "Action " + action.getName() + " raised an exception", t);
			}
		} else {
			log.fine("Action " + action.getName() + "has been invoked but no listener was associated to it");
			response.setFaultResponse(UPnPStatusCodes.NOT_IMPLEMENTED);
		}
		return response;
	}
	
}
