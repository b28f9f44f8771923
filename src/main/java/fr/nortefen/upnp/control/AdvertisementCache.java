package fr.nortefen.upnp.control;

import fr.nortefen.network.ssdp.SSDPPacket;
import fr.nortefen.upnp.ControlPoint;
import fr.nortefen.upnp.Device;
import fr.nortefen.upnp.util.DeviceListListener;
import fr.nortefen.upnp.util.DeviceMap;
import fr.nortefen.upnp.util.LocationProxy;
import fr.nortefen.upnp.util.ProxyList;
import fr.nortefen.upnp.util.ProxyListListener;
import fr.nortefen.upnp.util.USN;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class remember all devices connected to a Control Point.
 *
 * Base on notifications, this class updates the devices list of the control point. Appearing or disappearing devices
 * can be notified to some listeners.
 */
public class AdvertisementCache
{
  public static final Logger log = Logger.getLogger(AdvertisementCache.class.getName());
  
  private final ControlPoint _cp;

  /**
   * List of all connections received by discovery notifications.
   */
  private final List _connections;

  /**
   * List of listeners waiting for add/change/removal events
   */
  private final List _proxyListenerList;
  
  /**
   * List of listeners waiting for add/change/removal events for devices
   */
  private final List _deviceListenerList;

  /**
   * When true, every proxy of a connection is connected as soon as its root UDN becomes known.
   */
  private boolean _deviceAutoConnect;
  
  public AdvertisementCache (ControlPoint cp, boolean autoConnect)
  {
    _cp                = cp;
    _deviceAutoConnect = autoConnect;
    _connections       = new ArrayList();
    _proxyListenerList = new ArrayList();
    _deviceListenerList = new ArrayList();
  }

  /**
   * Treats a SSDP message
   */
  public synchronized void update (ControlPointBinding binding, SSDPPacket packet)
  {
    // Packets whose USN cannot be interpreted are dropped before any connection is looked up or
    // created.
    USN usn = packet.getInterpretedUSN();
    if (usn == null)
    {
      log.warning("Discard ssdp advertisement because USN does not comply with UPnP format:\n" +
          packet.toString());
      return;
    }

    String location = packet.getLocation();
    String udn = usn.getUDN();

    RootDeviceConnection rdc;
    
    // A byebye for an unknown UDN is ignored, and no connection is created for it.
    if (packet.isByeBye())
    {
      // Byebye !
      if ((rdc = findConnectionByUdn(udn)) != null)
        rdc.onByeBye(binding, usn);
    }
    else
    {
      // ALIVE - SEARCH - UPDATE
      // Search connection matching location or udn
      if ((rdc = findConnectionByLocation(location)) == null)
        rdc = findConnectionByUdn(udn);

      // No connection found -- create a new one
      if (rdc == null)
        rdc = createConnection(udn);
      
      // Taken before the packet is handled, so that the change from unknown to known root UDN is
      // seen only once. Merging and auto-connecting happen only on that change.
      boolean know = rdc.isRootUdnKnown();
      if (packet.isAlive() || packet.isSearchResponse())
      {
        rdc.onAliveOrSearch(binding, usn, packet);
      }
      else if (packet.isUpdate())
      {
        rdc.onUpdate(packet);
      }

      // Now root device info are known...
      if (!know && rdc.isRootUdnKnown())
      {
        // The merge may keep another connection than rdc, so rdc is replaced. rdc itself has this
        // root UDN, so the result is not null here.
        rdc = mergeDuplicateConnections(rdc.getRootUdn());
        // Autoconnect?
        if (_deviceAutoConnect)
          rdc.connectAllProxies();
      }
    }
  }

  /**
   * Create a new connection associated with the given udn.
   */
  private synchronized RootDeviceConnection createConnection (String udn)
  {
    // Several connections can exist for the same device until its root UDN is known and
    // mergeDuplicateConnections joins them.
    RootDeviceConnection rdc = new RootDeviceConnection(_cp, this, udn);
    _connections.add(rdc);
    return rdc;
  }
  
  /**
   * Search the connection related to the given udn
   *
   * @return null if not available
   */
  private synchronized RootDeviceConnection findConnectionByUdn (String udn)
  {
    RootDeviceConnection rdc;
    for (Iterator i = _connections.iterator(); i.hasNext(); )
      if ((rdc = (RootDeviceConnection)i.next()).hasUdn(udn))
        return rdc;

    return null;
  }

  /**
   * Search the connection related to the given location
   *
   * @return null if not available
   */
  private synchronized RootDeviceConnection findConnectionByLocation (String location)
  {
    RootDeviceConnection rdc;
    for (Iterator i = _connections.iterator(); i.hasNext(); )
      if ((rdc = (RootDeviceConnection)i.next()).hasLocation(location))
        return rdc;

    return null;
  }

  /**
   * If several advertisement where received at a startup for the same device,
   * then several connections where temporarly create, we merge them now that we receive
   * the UDN in the location file.
   *
   * @return the main connection in case of merge, null if no connections exists wuth this
   * rootUDN.
   */
  private synchronized RootDeviceConnection mergeDuplicateConnections(String rootUdn)
  {
    // The main connection is the last matching one that already has a root device, or else the
    // first match. All matches are removed and only the main one is added back, at the end of the
    // list.
    RootDeviceConnection first = null;
    RootDeviceConnection rdc;
    RootDeviceConnection mainRdc = null;
    List   duplicatedConnection = new ArrayList();
    
    // Search duplicated connection
    for (Iterator i = _connections.iterator(); i.hasNext(); )
    {
      rdc = (RootDeviceConnection)i.next();
      if (rootUdn.equals(rdc.getRootUdn()))
      {
        if (first == null)
          first = rdc;
        i.remove();
        duplicatedConnection.add(rdc);
        if (rdc.getRootDevice() != null)
          mainRdc = rdc;
      }
    }

    // No duplicated connections found
    if (duplicatedConnection.size() == 0)
      return null;
    
    // The main RDC is not yet available or it is the first
    if (mainRdc == null)
      mainRdc = first;
        
    // We merge all duplicated RDC with the main RDC
    for (Iterator i = duplicatedConnection.iterator(); i.hasNext(); )
    {
      rdc = (RootDeviceConnection)i.next();
      if (mainRdc != rdc)
      {
        mainRdc.merge(rdc);
      }
    }

    _connections.add(mainRdc);
    
    return mainRdc;
  }
  
  /**
   * Remove the RootDeviceConnection. This method can be called by RootDeviceConnection
   * if no available locations remain.
   */
  public synchronized void removeConnection (RootDeviceConnection rd)
  {
    _connections.remove(rd);
  }

  /**
   * Return all connections
   */
  public synchronized List getConnections ()
  {
    // A copy, so callers can iterate it without holding the cache lock.
    return new ArrayList(_connections);
  }

  /**
   * Iterates the live list without locking, so it may only be called while holding the cache lock.
   */
  private Iterator iterateConnections ()
  {
    return _connections.iterator();
  }

  /**
   * Return a proxy list corresponding all devices and services known.
   */
  public synchronized ProxyList getProxyList ()
  {
    ProxyList pl = new ProxyList();
    for (Iterator i = iterateConnections(); i.hasNext(); )
      pl.addAll(((RootDeviceConnection)i.next()).getProxyList());
    return pl;
  }

  /**
   * Connections whose root device is not yet known are left out.
   */
  public synchronized DeviceMap getRootDevices ()
  {
    DeviceMap devices = new DeviceMap();
    Device    device;
    
    for (Iterator i = iterateConnections(); i.hasNext(); )
      if ((device = ((RootDeviceConnection)i.next()).getRootDevice()) != null)
        devices.put(device);
    
    return devices;
  }
  
  /**
   * Remove clean expired devices.
   */
  public synchronized void clean ()
  {
    // Iterates a copy so the loop stays valid if a connection removes itself through
    // removeConnection during clean().
    for (Iterator ic = getConnections().iterator(); ic.hasNext(); )
      ((RootDeviceConnection)ic.next()).clean();
  }

  /**
   * Clear the cache by stopping all devices
   */
  public synchronized void clear ()
  {
    // Iterates a copy while proxies are disconnected, then empties the list in one step.
    for (Iterator ir = getConnections().iterator(); ir.hasNext(); )
      ((RootDeviceConnection)ir.next()).disconnectAllProxies();
    _connections.clear();
  }

  /******************************************************************************
   * Listener notification
   ******************************************************************************/
  /**
   * Adds the given listener to the list of proxy listeners.  Each of 
   * these listeners will be notified when the state of the cache
   * changes.
   * 
   * @param l  The new proxy listener.
   */
  public void addProxyListener(ProxyListListener l)
  {
    // Listener lists use their own locks, apart from the cache lock held by update().
    synchronized(_proxyListenerList)
    {
      _proxyListenerList.add(l);
    }
  }

  /**
   * Removes the given listener from the list of proxy listeners.
   * 
   * @param l  The proxy listener to be removed.
   */
  public void removeProxyListener(ProxyListListener l)
  {
    synchronized(_proxyListenerList)
    {
      _proxyListenerList.remove(l);
    }
  }
    
  /**
   * Notifies all listeners that have registered interest for
   * notification on this event type.  This is blocking, unsafe method !
   * 
   * @param lp      The added proxy.
   */
  public void performProxyAdded(LocationProxy lp)
  {
    synchronized(_proxyListenerList)
    {
      // Listeners are called while the list lock is held. A listener on another thread that adds
      // or removes a listener blocks until this notification ends. A Throwable from one listener
      // is logged by message only, and the others are still called.
      Object[] listeners = _proxyListenerList.toArray();
      for (int i = 0; i < listeners.length; i++)
      {
        ProxyListListener listener = (ProxyListListener)listeners[i];
        try
        {
          listener.proxyAdded(lp);
        }
        catch (Throwable e)
        {
          log.severe("The proxyAdded listener raised an unexpected exception\n"+
              e.getMessage());
        }
      }
    }
  }

  /**
   * Notifies all listeners that have registered interest for
   * notification on this event type.  This is blocking, unsafe method !
   * 
   * @param lp      The changed proxy.
   */
  public void performProxyChange(LocationProxy lp)
  {
    synchronized(_proxyListenerList)
    {
      Object[] listeners = _proxyListenerList.toArray();
      for (int i = 0; i < listeners.length; i++)
      {
        ProxyListListener listener = (ProxyListListener)listeners[i];
        try
        {
          listener.proxyChange(lp);
        }
        catch (Throwable e)
        {
          log.severe("The proxyChange listener raised an unexpected exception\n"+
              e.getMessage());
        }
      }
    }
  }

  /**
   * Notifies all listeners that have registered interest for
   * notification on this event type.  This is blocking, unsafe method !
   * 
   * @param lp      The removed proxy.
   */
  public void performProxyRemoved(LocationProxy lp, boolean unregisterRequest)
  {
    synchronized(_proxyListenerList)
    {
      Object[] listeners = _proxyListenerList.toArray();
      for (int i = 0; i < listeners.length; i++)
      {
        ProxyListListener listener = (ProxyListListener)listeners[i];
        try
        {
          listener.proxyRemoved(lp, unregisterRequest);
        }
        catch (Throwable e)
        {
          log.severe("The proxyRemoved listener raised an unexpected exception\n"+
              e.getMessage());
        }
      }
    }
  }
  
  /**
   * Adds the given listener to the list of listeners waiting for events.
   */
  public void addDeviceChangeListener(DeviceListListener l)
  {
    synchronized(_deviceListenerList)
    {
      _deviceListenerList.add(l);
    }
  }

  /**
   * Removes the given listener from the list of listeners waiting for events.
   *
   * @param l  The device listener to be removed.
   */
  public void removeDeviceChangeListener(DeviceListListener l)
  {
    synchronized(_deviceListenerList)
    {
      _deviceListenerList.remove(l);
    }
  }

  /**
   * This method must be called when a root device is added. It takes care of notify
   * embedded devices add.
   */
  public void performRootDeviceAppeared(Device rootd)
  {
    // Notify root device change
    performDeviceAppeared(rootd);
    
    // Notify all embedded devices change.
    for (Iterator i = rootd.getDeviceMap(true).values().iterator(); i.hasNext(); )  
      performDeviceAppeared((Device)i.next());
  }
  
  /**
   * This method must be called when a root device changes its configId. It takes care of notify
   * embedded devices add and remove.
   */
  public void performRootDeviceConfigUpdate(Device oldrootd, Device newrootd)
  {
    // The root gets an update event, not appeared. Embedded devices are matched by UDN: those only
    // in the old map are reported as disappeared with byebye true, then those only in the new map
    // as appeared. Unchanged ones get no event.
    Iterator id;
    // Notify root device change
    performDeviceConfigUpdate(newrootd);
    
    DeviceMap odl = oldrootd.getDeviceMap(true);
    DeviceMap ndl = newrootd.getDeviceMap(true);

    Device device;
    
    // Notify all removed embedded devices.
    for (id = odl.values().iterator(); id.hasNext(); )
      if (ndl.get((device = (Device)id.next()).getUDN()) == null)
        performDeviceDisappeared(device, true);
    
    // Notify all added embedded devices.
    for (id = ndl.values().iterator(); id.hasNext(); )
      if (odl.get((device = (Device)id.next()).getUDN()) == null)
        performDeviceAppeared(device);
  }
  
  /**
   * This method must be called when a root device removed. It takes care of notify
   * embedded devices remove.
   */
  public void performRootDeviceDisappeared(Device rootd, boolean byebye)
  {
    // Notify root device change
    performDeviceDisappeared(rootd, byebye);
    
    // Notify all embedded devices change.
    for (Iterator i = rootd.getDeviceMap(true).values().iterator(); i.hasNext(); )  
      performDeviceDisappeared((Device)i.next(), byebye);
  }
  
  /**
   * Notifies all listeners that have registered interest for
   * notification on this event type.  This is blocking, unsafe method !
   * 
   * @param d The appeared device
   */
  private void performDeviceAppeared(Device d)
  {
    synchronized(_deviceListenerList)
    {
      Object[] listeners = _deviceListenerList.toArray();
      for (int i = 0; i < listeners.length; i++)
      {
        DeviceListListener listener = (DeviceListListener)listeners[i];
        try
        {
          listener.deviceAppeared(d);
        }
        catch (Throwable e)
        {
          log.severe("The deviceAppeared listener raised an unexpected exception\n"+
              e.getMessage());
        }
      }
    }
  }

  /**
   * Notifies all listeners that have registered interest for
   * notification on this event type.  This is blocking, unsafe method !
   * 
   * @param d The updated device
   */
  private void performDeviceConfigUpdate(Device d)
  {
    synchronized(_deviceListenerList)
    {
      Object[] listeners = _deviceListenerList.toArray();
      for (int i = 0; i < listeners.length; i++)
      {
        DeviceListListener listener = (DeviceListListener)listeners[i];
        try
        {
          listener.deviceUpdated(d);
        }
        catch (Throwable e)
        {
          log.severe("The deviceUpdated listener raised an unexpected exception\n"+
              e.getMessage());
        }
      }
    }
  }
  
  /**
   * Notifies all listeners that have registered interest for
   * notification on this event type.  This is blocking, unsafe method !
   * 
   * @param d The removed device
   * @param byebye true if the device has been removed by ssdp:byebye notification
   */
  private void performDeviceDisappeared(Device d, boolean byebye)
  {
    synchronized(_deviceListenerList)
    {
      Object[] listeners = _deviceListenerList.toArray();
      for (int i = 0; i < listeners.length; i++)
      {
        DeviceListListener listener = (DeviceListListener)listeners[i];
        try
        {
          listener.deviceDisappeared(d, byebye);
        }
        catch (Throwable e)
        {
          log.severe("The deviceDisappeared listener raised an unexpected exception\n"+
              e.getMessage());
        }
      }
    }
  }
}
