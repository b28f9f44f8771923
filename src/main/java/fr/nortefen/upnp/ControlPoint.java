package fr.nortefen.upnp;

import fr.nortefen.network.HostNetworkInterface;
import fr.nortefen.network.ServerRequest;
import fr.nortefen.network.gena.GenaRequest;
import fr.nortefen.network.gena.Property;
import fr.nortefen.network.gena.SubscriptionRequest;
import fr.nortefen.network.gena.SubscriptionResponse;
import fr.nortefen.network.http.HTTPStatus;
import fr.nortefen.network.soap.ActionRequest;
import fr.nortefen.network.soap.ActionResponse;
import fr.nortefen.network.ssdp.SSDPPacket;
import fr.nortefen.upnp.common.MutableDevice;
import fr.nortefen.upnp.common.MutableService;
import fr.nortefen.upnp.common.MutableStateVariable;
import fr.nortefen.upnp.constants.UPnP;
import fr.nortefen.upnp.control.AdvertisementCache;
import fr.nortefen.upnp.control.ControlPointBinding;
import fr.nortefen.upnp.control.CpMessage;
import fr.nortefen.upnp.control.CpMsgDispatcher;
import fr.nortefen.upnp.control.Disposer;
import fr.nortefen.upnp.control.RenewSubscriber;
import fr.nortefen.upnp.control.RootDeviceConnection;
import fr.nortefen.upnp.control.Subscription;
import fr.nortefen.upnp.control.SubscriptionMap;
import fr.nortefen.upnp.util.ActionStatus;
import fr.nortefen.upnp.util.ArgMap;
import fr.nortefen.upnp.util.DeviceListListener;
import fr.nortefen.upnp.util.DeviceMap;
import fr.nortefen.upnp.util.LocationProxy;
import fr.nortefen.upnp.util.ProxyList;
import fr.nortefen.upnp.util.ProxyListListener;
import fr.nortefen.upnp.util.SSDPListener;
import fr.nortefen.upnp.util.ServiceList;
import fr.nortefen.upnp.util.StateVariableListener;
import fr.nortefen.upnp.util.UsnSet;
import fr.nortefen.upnp.util.VarMap;
import fr.nortefen.util.LinkedBlockingQueue;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Discovers devices over SSDP on every valid network interface, keeps the advertised devices and
 * the GENA subscriptions, and passes received packets to a dispatcher thread through a queue. Call
 * start before searching or subscribing: with no bindings, searches send nothing.
 */
public class ControlPoint {
    public final static Logger log = Logger.getLogger(ControlPoint.class.getName());
    
    /**
     * Shared across instances and read only in the constructor. Each new control point takes the
     * next value for getName, so the third one created is named "[CP2]".
     */
    private static int _idCount = 0 ;
    private final int _id;
    
    private int _genaDefPort;
    private int _ssdpDefPort;
    /**
     * Keyed by network interface name, with one binding per interface. It is filled by start and
     * emptied by stop.
     */
    private final Map _bindings; 
    private int _searchMx;
    private int _searchCount;
    private int _ttl;

    /**
     * Connects requestReceived to the dispatcher thread. It is cleared on both start and stop, so
     * messages from an earlier run are dropped.
     */
    private final LinkedBlockingQueue _pendingRequests;
    private final CpMsgDispatcher _requestDispatcherThread;
    private final AdvertisementCache _advertisements;
    private final Disposer _deviceDisposer;
    private final SubscriptionMap _subscriptions;
    private final RenewSubscriber _renewSubscriber;
    private long _expiredDeviceMonitoringInterval;
    
    /**
     * Both listener lists are guarded by synchronizing on the list itself. Notification holds that
     * lock, so adding or removing a listener waits until the current notification ends.
     */
    private final List _genaListenerList;
    private final List _ssdpListenerList;

    /**
     * Creates a control point that listens to the network to maintain
     * the list of proxys that can be contacted
     *
     * @param useCache <code>true</code> if already discovered device will be considered as valid even if there at last advertirement expiry date has passed
     * @param ssdpPort the default UDP port used for ssdp
     * @param genaPort the TCP port used to receive genaRequests
     */
    public ControlPoint(boolean useCache, int ssdpPort, int genaPort) {
        UPnP.initialize();
        _id = _idCount++;
        _genaDefPort = genaPort;
        _ssdpDefPort = ssdpPort;
        _bindings = new HashMap();
        _pendingRequests = new LinkedBlockingQueue();
        _requestDispatcherThread = new CpMsgDispatcher(this, _pendingRequests);
        _deviceDisposer = new Disposer(this);
        _renewSubscriber = new RenewSubscriber(this);
        _advertisements = new AdvertisementCache(this, useCache);
        _genaListenerList = new ArrayList();
        _ssdpListenerList = new ArrayList();
        _subscriptions = new SubscriptionMap();
        // Defaults only. The setters change later searches and renewals, not ones already running.
        _expiredDeviceMonitoringInterval = UPnP.DEFAULT_CP_EXPIRED_DEVICE_MONITORING_INTERVAL;
        _searchMx = UPnP.DEFAULT_MSEARCH_MX;
        _searchCount = UPnP.DEFAULT_MSEARCH_COUNT;
        _ttl = UPnP.DEFAULT_TTL;
    }

    public ControlPoint(boolean useCache) {
        this(useCache,UPnP.DEFAULT_CP_SSDP_PORT,UPnP.DEFAULT_CP_GENA_PORT);
    }

    public ControlPoint(int ssdpPort, int genaPort) {
        this(true,ssdpPort,genaPort);
    }

    public ControlPoint() {
        this(true,UPnP.DEFAULT_CP_SSDP_PORT,UPnP.DEFAULT_CP_GENA_PORT);
    }
    
    /**
     * Runs stop when the object is garbage collected, which also sends unsubscribe requests. This
     * happens on the finalizer thread at no fixed time.
     */
    public void finalize() {
        stop();
    }
    
    public String getName() {
        return "[CP" + _id + ']';
    }
    
    /**
     * Get the default TCP port used for the gena messages
     */
    public int getGenaDefaultPort() {
        return _genaDefPort;
    }
    
    /**
     * Get the default UDP port used for the ssdp messages
     */
    public int getSSDPDefaultPort() {
        return _ssdpDefPort;
    }
    
    /**
     * Set the interval between the searches for expired devices in 
     * storage. The unit is a second.
     */
    public void setExpiredDeviceMonitoringInterval(long interval) {
        _expiredDeviceMonitoringInterval = interval;
    }

    /**
     * Get the interval between the searches for expired devices. 
     * The unit is a second.
     */
    public long getExpiredDeviceMonitoringInterval() {
        return _expiredDeviceMonitoringInterval;
    }

    /**
     * Get the timeout that will be requested.
     * The unit is a second.
     */
    public long getSubscriptionRenewalInterval() {
        return UPnP.DEFAULT_CP_SUBSCRIPTION_RENEWAL_INTERVAL; // 30 minutes
    }

    public int getSearchMx() {
        return _searchMx;
    }
    
    /**
     * MX is also the pause, in seconds, between rounds of multipleSearch.
     */
    public void setSearchMx(int mx) {
        _searchMx = mx;
    }

    public int getSearchCount() {
        return _searchCount;
    }
    
    public void setSearchCount(int count) {
        _searchCount = count;
    }

    public int getTTL() {
        return _ttl;
    }
    
    public void setTTL(int ttl) {
        _ttl = ttl;
    }

    /**
     * This is the map's live values view, so it changes when start or stop rebuilds the bindings.
     */
    public Collection  getNetworkBindings() {
        return _bindings.values();
    }

    /**
     * Null when no binding exists for that name, which includes any name before start and after
     * stop.
     */
    public ControlPointBinding  getNetworkBinding(String interfaceName) {
        return (ControlPointBinding) _bindings.get(interfaceName);
    }

    /**
     * Get the list of USNs used by known devices.<br/>
     * This method can filter expired entries according to the <code>useCache</code> flag set in the ControlPoint constructor.
     * 
     * @return the list of all the known usns without URL
     */
    public UsnSet getAdvertisedUsns() {
        return _advertisements.getProxyList().getUsnSet();
    }

    /**
     * Get the list of LocationProxy (intermediate objects for ssdp advertising) storred by the Control Point.<br/>
     * This method can filter expired entries according to the <code>useCache</code> flag set in the ControlPoint constructor.
     * 
     * @return the list of all the known LocationProxy
     */
    public ProxyList getProxyList() {
        return _advertisements.getProxyList();
    }

    /**
     * Returns the list of all the root devices. <br/>
     * This method can filter expired entries according to the <code>useCache</code> flag set in the ControlPoint constructor.<br/>
     * @see DeviceMap
     */
    public DeviceMap getRootDeviceList() {
        return _advertisements.getRootDevices();
    }
    
    /**
     * Returns the list of all the devices. <br/>
     * This method can filter expired entries according to the <code>useCache</code> flag set in the ControlPoint constructor.<br/>
     * 
     * @see DeviceMap
     */
    public DeviceMap getDeviceList() {
        return _advertisements.getRootDevices().expand();
    }

    /**
     * Returns the list of all the device services. <br/>
     * This method can filter expired entries according to the <code>useCache</code> flag set in the ControlPoint constructor.<br/>
     * 
     * @see ServiceList
     */
    public ServiceList  getServiceList() {
        return _advertisements.getRootDevices().getServiceList(true);
    }

    
    /**
     * Removes expired entries from devices list. 
     * @see ProxyList
     */
    public void cleanupExpired() {
        _advertisements.clean();
    }
    
    /**
     * Search for all the devices that have the given search target.
     * @param st the search target can be 
     * <ul>
     *  <li>"upnp:rootdevice"</li> 
     *  <li>"uuid:" + udn </li> 
     *  <li>urn of a Device type (should be "upnp:" + "tag version except last")</li> 
     *  <li>urn of a DeviceService type (should be "upnp:" + "tag version except last")</li> 
     * </ul>
     */
    public void search(String target) {
        // One search is posted per binding. A device reachable through two interfaces may
        // therefore answer twice.
        for (Iterator iterator=_bindings.values().iterator(); iterator.hasNext();) { 
            ControlPointBinding    binding = (ControlPointBinding)iterator.next();
            binding.postSearchRequest(target, _searchMx, _ttl);
        }
    }

    /**
     * Search for all the devices
     */
    public void search() {
        search("upnp:rootdevice");
    }
    
    /**
     * Search for all the devices that have the given search target.
     */
    public Thread multipleSearch(final String target) {
        // Copied now, so setSearchCount or setSearchMx called later does not change a search
        // already running. Example: count 3 and MX 3 give three searches, each followed by a 3 s
        // pause, about 9 s in all.
        final int searchCount = _searchCount;
        final int searchMx = _searchMx;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    for (int n=0; n<searchCount; n++) {
                        search(target);
                        // MX is in seconds and sleep takes milliseconds. Interrupting the returned
                        // thread ends the loop silently.
                        Thread.sleep(searchMx*1000);
                    }
                }
                catch (InterruptedException ex) {
                }
            }
        },"Asynchronous multiple search");
        thread.start();
        return thread;
    }

    /**
     * Search for all the devices.
     */
    public Thread multipleSearch() {
        return multipleSearch("upnp:rootdevice");
    }

    /**
     * Indicates whether this point has already subscribed to the given service.
     */
    public boolean isSubscribed(Service service) {
        return _subscriptions.isSubscribed(service);
    }

    /**
     * Returns the subscription ID of this service. Returns null if this service is not subscribed.
     */
    public String getSubscriptionID(Service service) {
        Subscription subscription = _subscriptions.getSubscription(service);
        if (subscription == null)
            return null;
        else
            return subscription.id;                    
    }

    /**
     * Returns the service for this subscription ID. Returns null if this SID is not used.
     */
    public Service getSubscriberService(String sid) {
        Subscription subscription = _subscriptions.getSubscription(sid);
        if (subscription == null)
            return null;
        else
            return subscription.service;        
    }

    /**
     * Built from the binding's own address and GENA port, so events come back through the
     * interface the device was reached on.
     */
    private String getEventSubCallbackURL(ControlPointBinding binding) {
        return HostNetworkInterface.getHostURL(binding.getBindingAddress(), binding.getGenaPort(), "/eventCallback");
    }
    
    /**
     * Subscribes to all the evented variables of this service. <br/>
     * After that you will receive update events as soon as an evented variable is modified by the service. <br/>
     * The subscription will be set with an expiry timeout of 60 minutes by default (3600 seconds). <br/>
     * You must regularly refresh the subscription, otherwise you won't receive any more events.<br/> 
     * @return true if subscription was successful
     */
    public boolean subscribe(Service service) {
        return subscribe(service, UPnP.DEFAULT_SUBSCRIPTION_TIMEOUT);
    }

    /**
     * Subscribes to all the evented variables of this service. <br/>
     * You will receive update events as soon as an evented variable is modified by the service. <br/>
     * The subscription will be set with an expiry timeout of 60 minutes by default (3600 seconds). <br/>
     * You must regularly refresh the subscription, otherwise you won't receive any more events.<br/> 
     * @return true if subscription was successful
     */
    public boolean subscribe(Service service, String subscriptionId) {
        return subscribe(service, subscriptionId, UPnP.DEFAULT_SUBSCRIPTION_TIMEOUT);
    }

    /**
     * Subscribes to all the evented variables of this service. <br/>
     * You will receive update events as soon as an evented variable is modified by the service. <br/>
     * You must regularly refresh the subscription, otherwise you won't receive any more events.<br/> 
     * @return true if subscription was successful
     */
    public boolean subscribe(Service service, long timeout) {
        // The subscription table and the event callback belong to this control point, so services
        // found by another control point are rejected.
        if (((MutableDevice) service.getRootDevice()).getProxy().getControlPoint() != this)
            throw new IllegalArgumentException("Services obtained from other control points should not be used");
        // Only negative values are rejected; a timeout of zero passes this check.
        if (timeout < 0)
            throw new IllegalArgumentException("Infinite timeout subscriptions are deprecated in UPnP v1.1. Please use a non-zero positive timeout");
        // A service that is already subscribed is renewed with its current SID instead of getting
        // a second subscription.
        if (isSubscribed(service))
            return subscribe(service, getSubscriptionID(service), timeout);
        LocationProxy proxy = ((MutableDevice) service.getRootDevice()).getProxy();
        if (proxy == null) {
            log.fine("Could not subscribe to service: " + service.getServiceID() + "\nThe service has no attached device proxy");
            return false;
        }
        ControlPointBinding binding = proxy.getNetworkBinding();
        // The callback URL needs the address of an open binding.
        if (binding == null || !binding.isRunning()) {
            log.warning("Could not subscribe to service: " + service.getServiceID() + "\nNo valid network interface was found for it");
            return false;
        }
        SubscriptionRequest request = new SubscriptionRequest();
        request.setSubscribeRequest(service, getEventSubCallbackURL(binding), timeout);
        return postSubscriptionRequest(service, request);
    }

    /**
     * Subscribes to all the evented variables of this service. <br/>
     * You will receive update events as soon as an evented variable is modified by the service. <br/>
     * You must regularly refresh the subscription, otherwise you won't receive any more events.<br/> 
     * @return true if subscription was successful
     */
    public boolean subscribe(Service service, String subscriptionId, long timeout) {
        // Sends a renewal with the given SID. There is no check that the SID belongs to this
        // service.
        SubscriptionRequest request = new SubscriptionRequest();
        request.setRenewRequest(service, subscriptionId, timeout);
        return postSubscriptionRequest(service, request);
    }

    /**
     * On success, the timeout and SID from the response replace the stored ones. On failure, the
     * service's entry is removed, so a failed renewal leaves the service unsubscribed.
     */
    private boolean postSubscriptionRequest(Service service, SubscriptionRequest request) {
        log.finest(request.toString());
        SubscriptionResponse response = request.send();
        log.finest(response.toString());
        if (response.isSuccessful()) {
            _subscriptions.renewSubscription(service, response.getTimeout(), response.getSID());
            return true;
        } else {
            _subscriptions.removeSubscription(service);
            log.warning("Could not subscribe to service: " + service.getServiceID()
                    + "\nStatus code: " + response.getStatusCode() + "\nStatus description: "
                    + HTTPStatus.code2String(response.getStatusCode()));
            return false;
        }
    }

    /**
     * Unsubscribes to all service variables
     * @param service the service to unsubscribe
     * @return true if the service was unsubscribed
     */
    public boolean unsubscribe(Service service) {
        SubscriptionRequest request = new SubscriptionRequest();
        String subscriptionID = getSubscriptionID(service);
        if (subscriptionID == null)
            return false;
        request.setUnsubscribeRequest(service,subscriptionID);
        SubscriptionResponse response = request.send();
        // Removed whatever the reply, so the service counts as unsubscribed here even when the
        // device refuses.
        _subscriptions.removeSubscription(service);
        return response.isSuccessful();
    }

    public void unsubscribe(Device device) {
        if (device == null)
            return;
        // Goes up to the root and recurses, so passing an embedded device unsubscribes every
        // service in its whole device tree.
        ServiceList serviceList = device.getRootDevice().getServiceList(true);
        for (int n=0; n<serviceList.size(); n++) {
            Service service = (Service)serviceList.get(n);
            if (isSubscribed(service))
                unsubscribe(service);
        }
    }

    /**
     * Covers every service subscribed through a known root-device connection.
     */
    public void unsubscribe() {
        List connections = _advertisements.getConnections();
        for (int n=0; n<connections.size(); n++)
            unsubscribe(((RootDeviceConnection)connections.get(n)).getRootDevice());
    }

    /**
     * Asks the publisher to renew the subscription for this service
     */
    public void renewSubscription(Service service) {
        // The SID renewal is tried first. If it fails, postSubscriptionRequest has already dropped
        // the entry, so a fresh subscription is made with the same timeout.
        if (!_subscriptions.isSubscribed(service))
            return;
        boolean subscribed = false;
        Subscription subscription = _subscriptions.getSubscription(service);
        if (subscription != null)
            subscribed = subscribe(service,subscription.id,subscription.timeout);
        if (!subscribed)
            subscribe(service,subscription.timeout);
    }

    /**
     * Visits every service of every known root device; renewSubscription(Service) skips the ones
     * that are not subscribed.
     */
    public void renewSubscription() {
        List connections = _advertisements.getConnections();
        for (int n=0; n<connections.size(); n++) {
            ServiceList serviceList = ((RootDeviceConnection)connections.get(n)).getRootDevice().getServiceList(true);
            for (int index=0; index<serviceList.size(); index++) {
                Service service = (Service)serviceList.get(index);
                renewSubscription(service);
            }
        }
    }

    
    /**
     * Starts the control point server. <br/>
     * This method opens one binding for each valid network interface.
     */
    public boolean start() {
        // Stopping first means a second start closes the earlier bindings and threads before
        // opening new ones.
        stop();
        _pendingRequests.clear();
        _requestDispatcherThread.start();

        _bindings.clear();
        List niList;
        try {
            niList = HostNetworkInterface.getValidNetworkInterface();
        }
        catch (SocketException e) {
            log.log(Level.SEVERE, "Could not start control point because network interfaces were not available\n",e);
            return false;
        }
        int count = 0;
        for (int n=0; n<niList.size(); n++) {
            NetworkInterface    ni = (NetworkInterface)niList.get(n);
            // Every binding uses the same default GENA and SSDP ports.
            ControlPointBinding binding = new ControlPointBinding(this, getGenaDefaultPort(), getSSDPDefaultPort(), ni);
            if (binding.open()) {
                count++;
            }
            else {
                log.warning("The binding to the network interface "+HostNetworkInterface.fullName(ni) + " could not be opened");
            }
            // Kept even when open failed; stop closes every entry in the map.
            _bindings.put(ni.getName(),binding);
        }

        // At least one interface must open. Otherwise stop releases what was started and start
        // returns false.
        if (count == 0) { // No bindings could open
            stop();
            return false;
        }

        // Started only once bindings exist, and not at all when start fails.
        _deviceDisposer.start();
        _renewSubscriber.start();

        return true;
    }
    
    
    /**
     * When the control point has been stopped, no more devices can be received.<br/>Warning: You will no longer be notified of device status change.
     */
    public void stop() {
        // Must run before the advertisement cache is cleared below, because the services to
        // unsubscribe are found through its connections.
        unsubscribe();
        for (Iterator iterator=_bindings.values().iterator(); iterator.hasNext();) {
            ControlPointBinding binding = (ControlPointBinding)iterator.next();
            binding.close();
        }
        _bindings.clear();
        if (_deviceDisposer != null) 
            _deviceDisposer.stop();
        if (_renewSubscriber != null) 
            _renewSubscriber.stop();
        _requestDispatcherThread.stop();
        _pendingRequests.clear();
        _advertisements.clear();
    }
    
    /**
     * This method is called each time a UDP or TCP packet is received.<br/>
     * The default implementation adds the packet to the pending request queue in order to let the dispatcher thread process it.<br/> 
     * If you don't want any request to be queued and handled, you can override this method to process it in place.<br/>
     * If you want to filter some messages or modify the behavior, you can override this method.
     * 
     * @param binding the binding on which this request has been received. Use binding.getBindingAddress() to know from which interface this request came.
     * @param serverRequest the received request.
     */
    public void requestReceived(ControlPointBinding binding, ServerRequest serverRequest) {
        // Called for packets arriving from the network. Queuing keeps handling off the receiving
        // side; an override that works in place bypasses the dispatcher.
        _pendingRequests.add(new CpMessage(binding, serverRequest));
    }

    //////////////////////////////////////////////////
    //  GENA Event received
    //////////////////////////////////////////////////

    public void treatGenaEvent(GenaRequest message) {
        // Multicast events are matched by SVCID against the service's multicast counter, unicast
        // events by SID against their subscription. Every property in one message shares the
        // message's SEQ.
        log.finer("Treat gena event");
        log.finest(message.toString());
        long seq = message.getSEQ();
        List propertyList = message.getPropertyList();
        if (message.isMulticastNotification()) {
            String svcid = message.getSVCID();
            for (int n=0; n<propertyList.size(); n++) {
                Property property = (Property)propertyList.get(n);
                performMulticastVarChange(svcid, seq, property.getName(), property.getValue());
            }
        }
        else {
            String sid = message.getSID();
            for (int n=0; n<propertyList.size(); n++) {
                Property property = (Property)propertyList.get(n);
                performUnicastVarChange(sid, seq, property.getName(), property.getValue());
            }
        }
    }
    
    //////////////////////////////////////////////////
    //  SSDP Event received
    //////////////////////////////////////////////////

    public void treatSSDPEvent(ControlPointBinding binding, SSDPPacket packet) {
        log.finer("Treat SSDP packet");
        log.finest(packet.toString());
        // To be tolerant, we try to handle even MSearch response as advertisements when it is possible in order to be more reactive.
        boolean advertisementUpdateRequested = !packet.isDiscover(); 
        // M-SEARCH requests from other control points do not touch the cache. Alive, byebye,
        // update and search-response packets update it before listeners run, so listeners already
        // see the change.
        if (advertisementUpdateRequested)
            _advertisements.update(binding, packet);
        if (packet.isAlive())
            performSSDPAlive(packet);
        else if (packet.isByeBye())
            performSSDPByeBye(packet);
        else if (packet.isUpdate())
            performSSDPUpdate(packet);
        else if (packet.isDiscover())
            performSSDPMSearch(packet);
        else
            performSSDPSearchResponse(packet);
    }

    //////////////////////////////////////////////////
    //  Proxy detections
    //////////////////////////////////////////////////

    /**
     * @param listener The listener that will be notified when devices are detected
     */
    
    public void addProxyListener(ProxyListListener listener) {
        _advertisements.addProxyListener(listener);
    }

    public void removeProxyListener(ProxyListListener listener) {
        _advertisements.removeProxyListener(listener);
    }
    
    public void addDeviceChangeListener(DeviceListListener listener) {
        _advertisements.addDeviceChangeListener(listener);
    }

    public void removeDeviceChangeListener(DeviceListListener listener) {
        _advertisements.removeDeviceChangeListener(listener);
    }

    //////////////////////////////////////////////////
    //  State variable Events
    //////////////////////////////////////////////////

    public void addStateVariableListener(StateVariableListener listener) {
        synchronized(_genaListenerList) {
            _genaListenerList.add(listener);
        }
    }
    
    public void removeStateVariableListener(StateVariableListener listener) {
        synchronized(_genaListenerList) {
            _genaListenerList.remove(listener);
        }
    }
    
    private void performMulticastVarChange(String serviceId, long seq, String variableName, String value) {
        // Looks up the service id among the services of all devices, embedded ones included.
        MutableService service = (MutableService) getDeviceList().getServiceList().get(serviceId);
        if (service == null) {
            log.fine("Discard multicast gena event for the unknown service id: " + serviceId);
            return;
        }
        MutableStateVariable stateVariable = (MutableStateVariable) service.getStateVariable(variableName);
        if (stateVariable == null) {
            log.warning("Received a gena event for an unknown state variable: " + variableName + '\n' + "in service " + service.getUSN());
            return;
        }

        // Example with a current count of 5: SEQ 4 is logged and dropped, SEQ 5 is dropped
        // silently as a repeat, SEQ 6 is applied, and SEQ 8 is applied with a warning that 6 and 7
        // were missed. The count then becomes the message SEQ.
        if (seq < service.getMulticastNotifyCount()) {
            log.fine("Discard multicast gena event because SEQ is too low.\nCurrent SEQ: " + service.getMulticastNotifyCount() + "\nMessage SEQ: " + seq);
            return;
        }
        if (seq == service.getMulticastNotifyCount())
        	return;
        if (seq > service.getMulticastNotifyCount()+1) {// Some events were missed
    			log.warning(
    					"Multicast state variable change has been missed for service: " + service.getUSN() + 
    					"\nState variable: " + stateVariable.getName() + 
    					"\nPrevious sequence key: " + service.getMulticastNotifyCount() + 
    					"\nNew sequence key: " + seq);
        }
        service.setMulticastNotifyCount(seq);
        stateVariable.setValue(value);

        // Notify now
        synchronized(_genaListenerList) {
            // Each listener's exception is caught on its own, Errors included, so one failing
            // listener neither skips the others nor stops the caller.
            for (int n=0; n<_genaListenerList.size(); n++) {
                try {
                    ((StateVariableListener)_genaListenerList.get(n)).stateVariableChanged(seq, stateVariable);
                }
                catch (Throwable e) {
                    log.log(Level.SEVERE, "The EventNotify listener raised an unexpected exception\n",e);
                }
            }
        }
    }

    private void performUnicastVarChange(String sid, long seq, String variableName, String value) {
        Subscription subscription = _subscriptions.getSubscription(sid);
        if (subscription == null) {
            log.warning("Received a unicast gena event for an unknown subscription id: " + sid);
            return;
        }
        Service service = subscription.service;
        MutableStateVariable stateVariable = (MutableStateVariable) service.getStateVariable(variableName);
        if (stateVariable == null) {
            log.warning("Received a gena event for an unknown state variable: " + variableName + '\n' + "in service " + service.getUSN());
            return;
        }
        
        // Unlike the multicast path, an equal SEQ is not dropped: the value is set again and
        // listeners are notified again.
        if (seq < subscription.getSEQ()) {
            log.warning("Discard unicast gena event because SEQ is too low.\nLocal SEQ: " + subscription.getSEQ() + "\nMessage SEQ: " + seq);
            return;
        }
        if (seq > subscription.getSEQ()+1) {
    			log.warning(
    					"State variable change has been missed for service: " + service.getUSN() + 
    					"\nState variable: " + stateVariable.getName() + 
    					"\nPrevious sequence key: " + subscription.getSEQ() + 
    					"\nNew sequence key: " + seq);
        }
        subscription.setSEQ(seq);
        stateVariable.setValue(value);

        // Notify now
        synchronized(_genaListenerList) {
            for (int n=0; n<_genaListenerList.size(); n++) {
                try {
                    ((StateVariableListener)_genaListenerList.get(n)).stateVariableChanged(seq, stateVariable);
                }
                catch (Throwable e) {
                    log.log(Level.SEVERE, "The EventNotify listener raised an unexpected exception\n",e);
                }
            }
        }
    }

    //////////////////////////////////////////////////
    //  SSDP Events
    //////////////////////////////////////////////////

    public void addSSDPListener(SSDPListener listener) {
        synchronized(_ssdpListenerList) {
            _ssdpListenerList.add(listener);
        }
    }

    public void removeSSDPListener(SSDPListener listener) {
        synchronized(_ssdpListenerList) {
            _ssdpListenerList.remove(listener);
        }
    }

    private void performSSDPAlive(SSDPPacket packet) {
        synchronized(_ssdpListenerList) {
            for (int n=0; n<_ssdpListenerList.size(); n++) {
                SSDPListener listener = (SSDPListener)_ssdpListenerList.get(n);
                try {
                    listener.ssdpAliveReceived(packet);
                }
                catch (Throwable e) {
                    log.log(Level.SEVERE, "The DeviceNotify listener raised an unexpected exception\n", e);
                }
            }
        }
    }
    
    private void performSSDPByeBye(SSDPPacket packet) {
        synchronized(_ssdpListenerList) {
            for (int n=0; n<_ssdpListenerList.size(); n++) {
                SSDPListener listener = (SSDPListener)_ssdpListenerList.get(n);
                try {
                    listener.ssdpByebyeReceived(packet);
                }
                catch (Throwable e) {
                    log.log(Level.SEVERE, "The DeviceNotify listener raised an unexpected exception\n", e);
                }
            }
        }
    }
    
    private void performSSDPUpdate(SSDPPacket packet) {
        synchronized(_ssdpListenerList) {
            for (int n=0; n<_ssdpListenerList.size(); n++) {
                SSDPListener listener = (SSDPListener)_ssdpListenerList.get(n);
                try {
                    listener.ssdpUpdateReceived(packet);
                }
                catch (Throwable e) {
                    log.log(Level.SEVERE, "The DeviceNotify listener raised an unexpected exception\n", e);
                }
            }
        }
    }

    private void performSSDPMSearch(SSDPPacket packet) {
        synchronized(_ssdpListenerList) {
            for (int n=0; n<_ssdpListenerList.size(); n++) {
                SSDPListener listener = (SSDPListener)_ssdpListenerList.get(n);
                try {
                    listener.ssdpMSearchReceived(packet);
                }
                catch (Throwable e) {
                    log.log(Level.SEVERE, "The DeviceNotify listener raised an unexpected exception\n", e);
                }
            }
        }
    }

    private void performSSDPSearchResponse(SSDPPacket packet) {
        synchronized(_ssdpListenerList) {
            for (int n=0; n<_ssdpListenerList.size(); n++) {
                SSDPListener listener = (SSDPListener)_ssdpListenerList.get(n);
                try {
                    listener.ssdpSearchResponseReceived(packet);
                }
                catch (Throwable e) {
                    log.log(Level.SEVERE, "The DeviceNotify listener raised an unexpected exception\n", e);
                }
            }
        }
    }


    //////////////////////////////////////////////////
    //  Action invocation
    //////////////////////////////////////////////////

    private synchronized ActionStatus invokeAction(Action action, ArgMap map) throws IllegalArgumentException {
        ActionRequest request = new ActionRequest();
        ArgMap inArgs = map.getIn();
        request.setRequest(action, inArgs);
        log.finest(request.toString());
        ActionResponse response = request.post(); 
        log.finest(response.toString());
        if (response.isSuccessful()) {
            map.set(response.getResponse());
        }
        return new ActionStatus(map, response.getUPnPStatus());
    }

    /**
     * Invokes this action with the given parameters. <br/>
     * @return A status containing both the UPnP return code and the out arguments
     */
    public static ActionStatus invoke(Action action, ArgMap map) throws IllegalArgumentException {
        // The control point is found through the proxy of the action's root device, and the given
        // values are merged into the action's own argument list before sending.
        LocationProxy proxy = ((MutableDevice) action.getService().getRootDevice()).getProxy();
        ControlPoint cp = proxy.getControlPoint();
        return cp.invokeAction(action, action.getArguments().put(map));
    }

    /**
     * Invokes this action with null parameters. <br/>
     * @return A status containing both the UPnP return code and the out arguments
     */
    public static ActionStatus invoke(Action action) throws IllegalArgumentException {
        LocationProxy proxy = ((MutableDevice) action.getService().getRootDevice()).getProxy();
        ControlPoint cp = proxy.getControlPoint();
        // Sends whatever values the action's argument list already holds.
        return cp.invokeAction(action, action.getArguments());
    }

    /**
     * Invokes this action with the given parameters. <br/>
     * @return A status containing both the UPnP return code and the out arguments
     */
    public static ActionStatus invoke(Action action, VarMap map) throws IllegalArgumentException {

        // Copies the variables into the action's argument list, then takes the ArgMap path.
        return invoke(action, action.getArguments().set(map));
    }
}
