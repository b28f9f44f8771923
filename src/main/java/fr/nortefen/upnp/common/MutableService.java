/*
 * Describes one UPnP service of a device: its ID, type, SCPD, control and event subscription URLs,
 * and its actions and state variables keyed by name. The constructor normalizes the URLs and fills
 * in defaults. It renames the ID or URLs where they clash with other services in the same root
 * device's tree, then links each action and variable back to this service. It also keeps the
 * multicast event sequence number, which wraps to zero at GENA.SEQ_UPPER_LIMIT, and caches its
 * SCPD XML after first use.
 */
package fr.nortefen.upnp.common;

import fr.nortefen.network.http.HTTP;
import fr.nortefen.upnp.Action;
import fr.nortefen.upnp.ControlPoint;
import fr.nortefen.upnp.Device;
import fr.nortefen.upnp.Service;
import fr.nortefen.upnp.StateVariable;
import fr.nortefen.upnp.constants.GENA;
import fr.nortefen.upnp.util.FormatException;
import fr.nortefen.upnp.util.Parsing;
import fr.nortefen.upnp.util.ServiceId;
import fr.nortefen.upnp.util.ServiceList;
import fr.nortefen.upnp.util.ServiceType;
import fr.nortefen.upnp.util.USN;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class MutableService implements Service {
    public static final Logger log = Logger.getLogger(ControlPoint.class.getName());

    /**
     * Must be non-null when the constructor runs, because checkConflicts reaches the root device
     * through it.
     */
    private Device			_parentDevice;
    private final String		_scpdURL;
    private ServiceId		_servId;
    private final ServiceType	_serviceType;
    private String			_controlURL;
    private String			_eventSubURL;
    private final Map/*<String, Action>*/			_actionMap;
    private final Map/*<String, StateVariable>*/		_stateVariableMap;
    private String			_xmlDesc;
    private long			_multicastNotifyCount;	
	
    public MutableService(Device parentDevice, ServiceId servId, ServiceType serviceType, String scpdURL, String controlURL, String eventSubURL, List/*<MutableAction>*/ mutableActionList, List/*<MutableStateVariable>*/ mutableStateVariableList) {
	_parentDevice = parentDevice;
	_servId =  servId;
	_serviceType = serviceType;
		
	// Cleans the base if needed
	_scpdURL = HTTP.toRelativeURL(scpdURL);
	// A null or empty control URL defaults to "/control/" followed by the service ID, for example
	// "/control/X" for ID X; the event URL gets "/eventSub/" the same way.
	if (controlURL == null || controlURL.length() == 0) {
	    _controlURL = "/control/" + servId;
	}
	else {
	    _controlURL = HTTP.toRelativeURL(controlURL);
	}
	if (eventSubURL == null || eventSubURL.length() == 0) {
	    _eventSubURL = "/eventSub/" + servId;
	}
	else {
	    _eventSubURL = HTTP.toRelativeURL(eventSubURL);
	}
	// Runs before the maps are built, since it only needs the ID, the URLs and the parent device.
	checkConflicts();
		
	_actionMap = new HashMap();
	_stateVariableMap = new HashMap();
	_multicastNotifyCount = -1;
		
	// Null lists leave the maps empty, and a repeated name keeps the last entry. Each action or
	// variable is given this service as its owner.
	if (mutableStateVariableList != null) {
	    for (int i = 0; i < mutableStateVariableList.size(); i++) {
		MutableStateVariable var = (MutableStateVariable) mutableStateVariableList.get(i);
		_stateVariableMap.put(var.getName(), var);
		var.setService(this);
	    }
	}
	if (mutableActionList != null) {
	    for (int i = 0; i < mutableActionList.size(); i++) {
		MutableAction action = (MutableAction) mutableActionList.get(i);
		_actionMap.put(action.getName(), action);
		action.setService(this);
	    }
	}
    }

    /**
     * Changes the URLs and ServiceId if necessary to ensure uniqeness
     */
    public void checkConflicts() {
	// The changes are not thread safe
	// ServiceId check
	ServiceId backup = _servId;
	// Collects every service in the root device's tree; this service is removed from the copy so
	// it never clashes with itself.
	ServiceList otherServices = _parentDevice.getRootDevice().getServiceList(true);
	otherServices.remove(this);
	if (otherServices.contains(_servId)) {
	    // Renaming appends a counter to the original ID: a clash on X tries X2, then X3, and so
	    // on, until no other service holds it.
	    int i = 2;
	    try {
		while (otherServices.contains(_servId)) {
		    _servId = new ServiceId(backup.toString() + (i++));
		}
	    } catch (FormatException e) {
		
	    }
	    log.warning("Two services have the same serviceId in the device: " + _parentDevice.getRootDevice().getUDN() + "serviceId \"" + backup + "\" changed to \"" + _servId + "\"");			
	}
		
	// Control URl check
	String backupControlUrl = _controlURL;
	// Control and event URLs are renamed the same way, for example "/control/X" becomes
	// "/control/X2", each checked only against the other services.
	if (otherServices.findByControlURL(_controlURL) != null) {
	    int i = 2;
	    while (otherServices.findByControlURL(_controlURL) != null) {
		_controlURL = backupControlUrl + (i++);
	    }
	    log.warning("Two services have the same control URL in the device: " + _parentDevice.getRootDevice().getUDN() + "control URL \"" + backupControlUrl + "\" changed to \"" + _controlURL + "\"");
	}
		
	// Event sub url check
	String backupEventSubUrl = _eventSubURL;
	if (otherServices.findByEventURL(_eventSubURL) != null) {
	    int i = 2;
	    while (otherServices.findByEventURL(_eventSubURL) != null) {
		_eventSubURL = backupEventSubUrl + (i++);
	    }
	    log.warning("Two services have the same event subscription URL in the device: " + _parentDevice.getRootDevice().getUDN() + "eventSub URL \"" + backupEventSubUrl + "\" changed to \"" + _eventSubURL + "\"");
	}
    }
	
    // device
	
    public synchronized boolean isAttachedToDevice() {
	return _parentDevice != null;
    }
	
    public synchronized Device getDevice() {
	return _parentDevice;
    }
	
    public synchronized Device getRootDevice() {
	// Null when detached; otherwise the root reached by walking up from the parent device.
	return isAttachedToDevice() ? _parentDevice.getRootDevice() : null;
    }
	
    public synchronized void setParentDevice(Device device) {
	_parentDevice = device;
    }
	
    public USN getUSN() {
	// Built from the parent device's UDN and the service type, so a parent must be set.
	return USN.createServiceTypeUSN(_parentDevice.getUDN(), _serviceType);
    }
	
    // service parameters
    public String getSCPDURL() {
	return _scpdURL;
    }
	
    public ServiceId getServiceID() {
	return _servId;
    }
	
    public String toString() {
	return getServiceID().toString();
    }
	
    public ServiceType getServiceType() {
	return _serviceType;
    }
	
    public String getControlURL() {
	return _controlURL;
    }
	
    public String getEventSubURL() {
	return _eventSubURL;
    }
	
    // actions and state variables
    public Map/*<String, Action>*/ getActions() {		
	// Both map getters return copies; changes made to them do not reach this service.
	return new HashMap/*<String, Action>*/(_actionMap);
    }
	
    public Map/*<String, StateVariable>*/ getStateVariables() {
	return new HashMap/*<String, StateVariable>*/(_stateVariableMap);
    }
	
    public boolean hasAction(String actionName) {
	return _actionMap.containsKey(actionName);
    }

    public Action getAction(String actionName) {
	return (Action) _actionMap.get(actionName);
    }

    public boolean hasStateVariable(String variableName) {
	return _stateVariableMap.containsKey(variableName);
    }

    public StateVariable getStateVariable(String variableName) {
	return (StateVariable) _stateVariableMap.get(variableName);
    }
	
    /**
     * Builds the service description in an XML string
     * @return The XML description string
     */

    public String toXMLDescription() {
	// Built once by Parsing.toScpdXML on the first call and returned unchanged afterwards.
	if (_xmlDesc != null) {
	    return _xmlDesc;
	}
	_xmlDesc = Parsing.toScpdXML(this).toString();
	return _xmlDesc;
    }

    /**
     * Gives the current multicast notification count
     * Is -1 until the count is first incremented or set
     */
    public long getMulticastNotifyCount() {
    	return _multicastNotifyCount;
    }
    
    /**
     * Has to be called once each multicast notification is sent
     * The count increments by one and returns to 0 once it has reached 0xFFFFFFFF
     */
    public void incrementMulticastNotifyCount() {
    	// At or above the limit the count restarts at 0, so the value after GENA.SEQ_UPPER_LIMIT
    	// is 0; starting from -1, the first increment gives 0.
    	if (_multicastNotifyCount >= GENA.SEQ_UPPER_LIMIT) {
    		_multicastNotifyCount = 0L;
    	} else {
    		_multicastNotifyCount++;
    	}
    }
    
    /**
     * Sets the multicast notification count to the given value,
     * taken modulo 0xFFFFFFFF when it is not below 0xFFFFFFFF
     */
    public void setMulticastNotifyCount(long newVal) {
    	// Values at or above the limit are reduced modulo it, so the limit plus 5 becomes 5; lower
    	// values, negatives included, are stored as given.
    	if (newVal >= GENA.SEQ_UPPER_LIMIT) {
    		_multicastNotifyCount = newVal % GENA.SEQ_UPPER_LIMIT;
    	} else {
    		_multicastNotifyCount = newVal;
    	}
    }
    
    
    /**
     * Two services are equal if they have the same service ID and the same device
     */
    public boolean equals(Object obj) {
	if (!(obj instanceof Service)) {
	    return false;
	}
	Service service = (Service) obj;
	// Both services need a parent device, since equals is called on the other service's device.
	return service != null && service.getServiceID().equals(this.getServiceID()) && service.getDevice().equals(this.getDevice());
    }
	
    public int hashCode() {
	// Hashes the USN, which needs the parent device to be set.
	return this.getUSN().hashCode();
    }
	
    public boolean structuralEquals(Service service) {
	// Tests that the service has the same structure
	if (service == null) {
	    return false;
	}
	if (service == this) {
	    return true;
	}

	// Checks the ID, type and both URLs, then state variables matched by name, then actions
	// matched by name, each through its own structuralEquals; a size mismatch in either map
	// returns false at once.
	boolean result = true;

	// first test the service's own properties
	result &= this.getServiceID().equals(service.getServiceID());
	result &= this.getServiceType().equals(service.getServiceType());
	result &= this.getControlURL().equals(service.getControlURL());
	result &= this.getEventSubURL().equals(service.getEventSubURL());
	if (!result) {
	    return result;
	}

	// then the variables
	Map variables = this.getStateVariables();
	if (variables.size() != service.getStateVariables().size()) {
	    return false;
	}
	Iterator it = variables.values().iterator();
	while (it.hasNext()) {
	    StateVariable var = (StateVariable) it.next();
	    StateVariable vService = service.getStateVariable(var.getName());
	    result &= var.structuralEquals(vService);
	}		
	if (!result) {
	    return result;
	}
		

	// then the actions
	Map actions = this.getActions();
	if (actions.size() != service.getActions().size()) {
	    return false;
	}
	it = actions.values().iterator();
	while (it.hasNext()) {
	    Action action = (Action) it.next();
	    Action aService = service.getAction(action.getName());
	    result &= action.structuralEquals(aService);
	}		

	// success
	return result;
    }

}
