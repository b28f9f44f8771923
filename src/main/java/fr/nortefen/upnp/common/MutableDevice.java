/*
 * Represents one UPnP device in a tree of devices, holding its description properties, icons,
 * services and child devices, and bound either to a LocationProxy or to a DeviceServer. Children
 * point back to their parent, so root lookup walks up the parent links, while the recursive
 * lookups and list builders walk down through the children. Each mutator clears a cached XML form,
 * which toXML and toXMLDescription rebuild on the next call. Child devices are kept in a map
 * looked up by UDN, so a UUID change takes the device out of its parent's map and puts it back
 * under the new UDN.
 */
package fr.nortefen.upnp.common;

import fr.nortefen.upnp.Device;
import fr.nortefen.upnp.DeviceServer;
import fr.nortefen.upnp.Icon;
import fr.nortefen.upnp.Service;
import fr.nortefen.upnp.constants.UPnP;
import fr.nortefen.upnp.util.DeviceMap;
import fr.nortefen.upnp.util.DeviceProperties;
import fr.nortefen.upnp.util.DeviceType;
import fr.nortefen.upnp.util.LocationProxy;
import fr.nortefen.upnp.util.ParserException;
import fr.nortefen.upnp.util.Parsing;
import fr.nortefen.upnp.util.ServiceId;
import fr.nortefen.upnp.util.ServiceList;
import fr.nortefen.upnp.util.USN;
import fr.nortefen.util.BufferedFile;
import fr.nortefen.util.StringUtils;
import fr.nortefen.xml.Node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Most accessors lock on the instance; the recursive lookups hold this device's lock while calling
 * into each child, so those calls take locks from parent to child.
 */
public class MutableDevice implements Device {
  /**
   * The constructor sets exactly one of _server and _proxy; createChildDevice hands the server to
   * the new child when there is one, otherwise the proxy.
   */
  protected DeviceServer	_server;
  protected LocationProxy	_proxy;
  /**
   * Null for a root device; it is set only through attachToParentDevice, which addChildDevice and
   * removeChildDevice call.
   */
  protected Device		_parentDevice;
  protected DeviceProperties	_deviceProperties;
  protected final List/*<Icon>*/	_icons;
  protected final DeviceMap _childrenDevices;
  protected final ServiceList _services;
  /**
   * Cached description string and node, both built lazily and both cleared by
   * invalidateXMLDescription whenever icons, children, services or a property setter change the
   * device.
   */
  private String		_xmlDesc;
  private Node			_xmlNode;
	
  /* **************************************************
   * Constructor
   * *************************************************
   */

  /**
   * The constructor
   * A device has to be linked to a root proxy or a device server (for a virtual device)
   * @param o A reference to a server or a proxy
   */
  public MutableDevice(Object o) {
    // Any other argument, including null, reaches the exception, since null is an instance of
    // neither type.
    if (o instanceof LocationProxy) {
      _server = null;
      _proxy = (LocationProxy) o;
    }
    else if (o instanceof DeviceServer) {
      _server = (DeviceServer) o;
      _proxy = null;
    }
    else {
      throw new IllegalArgumentException("A device must be linked to a RootDeviceProxy or a DeviceServer");
    }
		
    _parentDevice = null;
    _deviceProperties = new DeviceProperties();
	
    _icons = new ArrayList();
    _childrenDevices = new DeviceMap();
    _services = new ServiceList();
  }
	
  /* **************************************************
   * Server
   * **************************************************
   */

  public DeviceServer getServer() {
    synchronized (this) {
      return _server;
    }
  }
	
  public void setServer(DeviceServer server) {
    synchronized (this) {
      _server = server;
    }
  }

  /* **************************************************
   * Proxy
   * **************************************************
   */

  public LocationProxy getProxy() {
    synchronized (this) {
      return _proxy;
    }
  }
	
  public void setProxy(LocationProxy proxy) {
    synchronized (this) {
      _proxy = proxy;
    }
  }

  /* **************************************************
   * Object
   * **************************************************
   */

  public String toString() {
    return getFriendlyName();
  }
	
  /* **************************************************
   * Device
   * **************************************************
   */
	
  /**
   * @return The USN for communication (ssdp alive, etc.)
   */
  public USN getUSN() {
    // Derived from the current UDN on each call, so it follows any later setUUID.
    return USN.createDeviceUSN(getUDN());
  }
	
  // device parameters
	
  public synchronized Device getParentDevice() {
    return _parentDevice;
  }
	
  private synchronized void attachToParentDevice(MutableDevice device) {
    _parentDevice = device;
  }
	
  public synchronized boolean isRootDevice() {
    return (_parentDevice == null);
  }
	
  public Device getRootDevice() {
    // Recurses up the parent links, taking only the lock of the device it reads at each step. For
    // a grandchild of R the call goes grandchild, then middle device, then R, and returns R.
    Device parent = getParentDevice();
    if (parent == null) {
      return this;
    }
    else {
      return parent.getRootDevice();
    }
  }
	
  // icons
	
  public synchronized List/*<Icon>*/ getIconList() {
    // Returns a copy so callers can iterate it while icons are added or removed.
    return new ArrayList/*<Icon>*/(_icons);
  }

  public synchronized void addIcon(Icon icon) {
    _icons.add(icon);
    // The icon list is part of the description, so the cached XML must be dropped.
    this.invalidateXMLDescription();
  }

  public synchronized void removeIcon(Icon icon) {
    _icons.remove(icon);
    this.invalidateXMLDescription();
  }

  // children devices
	
  public synchronized DeviceMap getDeviceMap(boolean recurse) {
    // Starts from a copy of the direct children; with recurse, each child's own full map is merged
    // in, so every descendant at any depth is included.
    DeviceMap deviceMap = new DeviceMap(_childrenDevices);
		
    if (!recurse) {
      return deviceMap;
    }
		
    Iterator it = _childrenDevices.values().iterator();
    while (it.hasNext()) {
      Device device = (Device) it.next();
      deviceMap.putAll(device.getDeviceMap(true));
    }
		
    return deviceMap;
  }
	
  public DeviceMap getDeviceMap() {
    return this.getDeviceMap(false);
  }
	
  public synchronized MutableDevice createChildDevice(String descripLoc) throws IOException, ParserException {
    // Fetches the description at descripLoc within the description timeout and parses it before
    // touching this device, so I/O and parse errors leave the tree unchanged.
    BufferedFile deviceDescription = new BufferedFile(descripLoc, UPnP.DEVICE_DESCRIPTION_TIMEOUT);
    Node deviceNode = Parsing.parseXmlFile(deviceDescription);
		
    String baseURL = deviceNode.getNodeValue("URLBase");
    DeviceServer currentServer = null;
    LocationProxy proxy = null;
    if (this.getServer() == null) {
      proxy = this.getProxy();
    }
    else {
      currentServer = this.getServer();
    }
    MutableDevice device = Parsing.parseRootDeviceNode(currentServer == null ? proxy : currentServer, baseURL, deviceDescription.getLocation(), deviceNode, UPnP.DEVICE_DESCRIPTION_TIMEOUT);
    // The UUID is replaced before addChildDevice, so the child map receives the device under its
    // final UDN.
    device.generateUUID();
		
    addChildDevice(device);
		
    // Resolving the control and event service urls conflict
    ServiceList services = device.getServiceList();
    // This must follow addChildDevice: checkConflicts searches the services of the root device's
    // whole tree, and only once attached does the new device's root become this tree's root, so
    // clashes with services elsewhere in the tree are found and renamed.
    for (int i = 0; i < services.size(); i++) {
      ((MutableService) services.get(i)).checkConflicts();
    }
		
    return device;
  }
	
  public synchronized void addChildDevice(MutableDevice device) {
    // The back-link is set before the child enters the map, so a lookup that finds the child also
    // sees its parent.
    device.attachToParentDevice(this);
    _childrenDevices.put(device);
    this.invalidateXMLDescription();
  }
	
  public synchronized boolean removeChildDevice(MutableDevice device) {
    // Only a device actually held as a child is detached; otherwise nothing changes and false is
    // returned.
    if (_childrenDevices.remove(device)) {
      device.attachToParentDevice(null);
      this.invalidateXMLDescription();
      return true;
    }
    return false;
  }
	
  public synchronized Device getDevice(String udn, boolean recurse) {
    // Checks direct children first, then searches each child's subtree depth first and returns the
    // first match; with recurse false only direct children are searched.
    Device device = this.getDevice(udn);
		
    if (device != null) {
      return device;
    }
		
    if (!recurse) {
      // no device found without recursion
      return null;
    }
		
    Iterator it = _childrenDevices.values().iterator();
    while (it.hasNext()) {
      Device childDevice = (Device) it.next();
      device = childDevice.getDevice(udn, true);
      if (device != null) {
	return device;
      }
    }
		
    return null;
  }
	
  public synchronized Device getDevice(String udn) {
    return _childrenDevices.get(udn);
  }
	
  // services
	
  public synchronized Service getService(ServiceId serviceID) {
    // Linear scan comparing with ServiceId.equals; the first service in list order wins.
    for (int i = 0; i < _services.size(); i++) {
      Service service = (Service) _services.get(i);
      if(service.getServiceID().equals(serviceID)) {
	return service;
      }
    }
    return null;
  }
	
  public synchronized Service getService(ServiceId serviceID, boolean recurse) {
    // Same search order as getDevice(udn, recurse): this device's own services first, then each
    // child's subtree.
    Service service = this.getService(serviceID);
		
    if (service != null) {
      return service;
    }
		
    if (!recurse) {
      // no service found without recursion
      return null;
    }
		
    Iterator it = _childrenDevices.values().iterator();
    while (it.hasNext()) {
      Device childDevice = (Device) it.next();
      service = childDevice.getService(serviceID, true);
      if (service != null) {
	return service;
      }
    }
		
    return null;
  }
	
  public Service getService(String serviceID) {
    // Matches through ServiceId.is against the string form and, unlike the ServiceId overload,
    // runs without taking the instance lock.
    for (int i = 0; i < _services.size(); i++) {
      Service service = (Service) _services.get(i);
      if(service.getServiceID().is(serviceID)) {
	return service;
      }
    }
    return null;
  }
	
  public Service getService(String serviceID, boolean recurse) {
    Service service = this.getService(serviceID);
		
    if (service != null) {
      return service;
    }
		
    if (!recurse) {
      // no service found without recursion
      return null;
    }
		
    Iterator it = _childrenDevices.values().iterator();
    while (it.hasNext()) {
      Device childDevice = (Device) it.next();
      service = childDevice.getService(serviceID, true);
      if (service != null) {
	return service;
      }
    }
		
    return null;
  }
	
  public ServiceList getServiceList() {
    return getServiceList(false);
  }
	
  public synchronized ServiceList getServiceList(boolean recurse) {
    // Copy of this device's services; with recurse, every descendant's services are appended after
    // them.
    ServiceList serviceList = new ServiceList(_services);
		
    if (!recurse) {
      return serviceList;
    }
		
    Iterator it = _childrenDevices.values().iterator();
    while (it.hasNext()) {
      Device childDevice = (Device) it.next();
      serviceList.addAll(childDevice.getServiceList(true));
    }
		
    return serviceList;
  }
	
  public synchronized void addService(MutableService service) {
    // A clashing service ID is only logged: the given service is still appended and linked to this
    // device.
    if (getService(service.getServiceID()) != null) {
      log.warning("Service ids should be unique in device: " + getUDN());
      removeService(service);
    }
    _services.add(service);
    service.setParentDevice(this);
    this.invalidateXMLDescription();
  }
	
  public synchronized boolean removeService(MutableService service) {
    if (_services.remove(service)) {
      service.setParentDevice(null);
      this.invalidateXMLDescription();
      return true;
    }
    return false;
  }

  /* **************************************************
   * XML Desc management
   * **************************************************
   */

  /**
   * Forces the XML description to be rebuilt
   */
  private synchronized void invalidateXMLDescription() {
    _xmlDesc = null;
    _xmlNode = null;
  }
	

  public synchronized Node toXML() {
    // Built once by Parsing.toXML and reused until a change clears it; toXMLDescription renders
    // from this node, so both caches stay in step.
    if (_xmlNode != null) {
      return _xmlNode;
    }
    _xmlNode = Parsing.toXML(this);
    return _xmlNode;
  }
	
  /**
   * @return The XML device description
   */
  public synchronized String toXMLDescription() {
    if (_xmlDesc != null) {
      return _xmlDesc;
    }
    // The string is rendered from the cached node, so one node build serves both forms.
    _xmlDesc = toXML().toString();
    return _xmlDesc;
  }

  /* **************************************************
   * XML Desc tags
   * **************************************************
   */

  public synchronized void setXMLTags(DeviceProperties tags) {
    _deviceProperties = tags;
  }
	
  public synchronized DeviceProperties getXMLTags() {
    return _deviceProperties;
  }
	
  public synchronized DeviceType getDeviceType() {
    return _deviceProperties.deviceType;
  }
	
  public synchronized String getFriendlyName() {
    // Each property getter maps a missing value to an empty string, so callers never receive null;
    // equals and hashCode depend on this for the UDN.
    String result = _deviceProperties.friendlyName;
    if (result == null) {
      result = "";
    }
    return result;
  }
	
  public synchronized String getUDN() {
    String result = _deviceProperties.udn;
    if (result == null) {
      result = "";
    }
    return result;
  }
	
  public synchronized String getManufacturer() {
    String result = _deviceProperties.manufacturer;
    if (result == null) {
      result = "";
    }
    return result;
  }
	
  public synchronized String getManufacturerURL() {
    String result = _deviceProperties.manufacturerURL;
    if (result == null) {
      result = "";
    }
    return result;
  }
	
  public synchronized String getModelDescription() {
    String result = _deviceProperties.modelDescription;
    if (result == null) {
      result = "";
    }
    return result;
  }
	
  public synchronized String getModelName() {
    String result = _deviceProperties.modelName;
    if (result == null) {
      result = "";
    }
    return result;
  }
	
  public synchronized String getModelNumber() {
    String result = _deviceProperties.modelNumber;
    if (result == null) {
      result = "";
    }
    return result;
  }
	
  public synchronized String getModelURL() {
    String result = _deviceProperties.modelURL;
    if (result == null) {
      result = "";
    }
    return result;
  }
	
  public synchronized String getSerialNumber() {
    String result = _deviceProperties.serialNumber;
    if (result == null) {
      result = "";
    }
    return result;
  }
	
  public synchronized String getUPC() {
    String result = _deviceProperties.upc;
    if (result == null) {
      result = "";
    }
    return result;
  }
	
  public synchronized String getPresentationURL() {
    String result = _deviceProperties.presentationURL;
    if (result == null) {
      result = "";
    }
    return result;
  }
	
  public synchronized String getCertificateURL() {
    String result = _deviceProperties.certificateURL;
    if (result == null) {
      result = "";
    }
    return result;
  }
	
  public synchronized String getSignature() {
    String result = _deviceProperties.signature;
    if (result == null) {
      result = "";
    }
    return result;
  }
	
  public synchronized void setDeviceType(DeviceType deviceType) {
    // Every property setter clears the cached XML because each property appears in the
    // description.
    _deviceProperties.deviceType = deviceType;
    this.invalidateXMLDescription();
  }
	
  public synchronized void setFriendlyName(String friendlyName) {
    _deviceProperties.friendlyName = friendlyName;
    this.invalidateXMLDescription();
  }
	
  public synchronized void setManufacturer(String manufacturer) {
    _deviceProperties.manufacturer = manufacturer;
    this.invalidateXMLDescription();
  }
	
  public synchronized void setManufacturerURL(String manufacturerURL) {
    _deviceProperties.manufacturerURL = manufacturerURL;
    this.invalidateXMLDescription();
  }
	
  public synchronized void setModelDescription(String modelDescription) {
    _deviceProperties.modelDescription = modelDescription;
    this.invalidateXMLDescription();
  }
	
  public synchronized void setModelName(String modelName) {
    _deviceProperties.modelName = modelName;
    this.invalidateXMLDescription();
  }
	
  public synchronized void setModelNumber(String modelNumber) {
    _deviceProperties.modelNumber = modelNumber;
    this.invalidateXMLDescription();
  }
	
  public synchronized void setModelURL(String modelURL) {
    _deviceProperties.modelURL = modelURL;
    this.invalidateXMLDescription();
  }
	
  public synchronized void setPresentationURL(String presentationURL) {
    _deviceProperties.presentationURL = presentationURL;
    this.invalidateXMLDescription();
  }
	
  public synchronized void setSerialNumber(String serialNumber) {
    _deviceProperties.serialNumber = serialNumber;
    this.invalidateXMLDescription();
  }
	
  public void setUUID(String uuid) {
    // Children are looked up by UDN in the parent's map, so the device is removed under its old
    // UDN, renamed, then added back under the new one. The instance lock is held only for the
    // rename; the parent's methods take their own lock. For uuid "abc" the UDN becomes "uuid:abc".
    MutableDevice parent = (MutableDevice) getParentDevice();
    if (parent != null) {
      parent.removeChildDevice(this);
    }
    synchronized (this) {
      _deviceProperties.udn = "uuid:" + uuid;
      this.invalidateXMLDescription();
    }
    if (parent != null) {
      parent.addChildDevice(this);
    }
  }
	
  public synchronized void setUPC(String upc) {
    _deviceProperties.upc = upc;
    this.invalidateXMLDescription();
  }
	
  public void generateUUID() {
    // Uses a freshly generated UUID; the seeded overload passes its seed to
    // StringUtils.createUUID.
    setUUID(StringUtils.createUUID());
  }
	
  public void generateUUID(long seed) {
    setUUID(StringUtils.createUUID(seed));
  }
	
  public String getUUID() {
    // Returns the UDN without its "uuid:" prefix, for example "abc" from "uuid:abc", or null when
    // the UDN lacks that prefix.
    String result = null;
    if(_deviceProperties.udn.startsWith("uuid:")) {
      result = _deviceProperties.udn.substring("uuid:".length());
    }
    return result;
  }
	
  public boolean equals(Object obj) {
    // Devices are equal when their UDNs match; since getUDN gives an empty string for a missing
    // UDN, two devices without a UDN compare equal.
    if(!(obj instanceof Device)) {
      return false;
    }
    Device device = (Device) obj;
    return device != null && device.getUDN().equals(this.getUDN());
  }
	
  public int hashCode() {
    // Hashes the same UDN string that equals compares, keeping the two consistent.
    return this.getUDN().hashCode();
  }
	
  public boolean structuralEquals(Device device) {
    // Tests that the device has the same structure
    if (device == null) {
      return false;
    }
    if (!(device instanceof MutableDevice)) {
      return false;
    }
    if (this == device) {
      return true;
    }
		
    // Compares the UDN and the whole property set first, then this device's services matched by
    // ID, then direct children matched by UDN, each through its own structuralEquals, which
    // recurses down the tree. A count mismatch ends the check early.
    MutableDevice mutable = (MutableDevice) device;
    boolean result = true;
    result &= this.getUDN().equals(mutable.getUDN());
    result &= this.getXMLTags().equals(mutable.getXMLTags());
    if (!result) {
      return result;
    }

    ServiceList services = this.getServiceList();
    if (services.size() != mutable.getServiceList().size()) {
      return false;
    }

    Iterator it = services.iterator();
    while (it.hasNext()) {
      Service service = (Service) it.next();
      // A service missing on the other side yields null here, which
      // MutableService.structuralEquals treats as a mismatch.
      Service sService = mutable.getService(service.getServiceID());
      result &= service.structuralEquals(sService);
    }		
    if (!result) {
      return result;
    }
		
    Collection childrenDevices = this.getDeviceMap().values();		
    if (childrenDevices.size() != mutable.getDeviceMap().size()) {
      return false;
    }
    it = childrenDevices.iterator();
    while (it.hasNext()) {
      Device childDevice = (Device) it.next();
      Device childMutable = mutable.getDevice(childDevice.getUDN());
      result &= childDevice.structuralEquals(childMutable);
    }
		
    return result;
  }

  /**
   * Shared by all devices; addService writes the duplicate service ID warning to it.
   */
  public final static Logger log = Logger.getLogger(MutableDevice.class.getName());
}
