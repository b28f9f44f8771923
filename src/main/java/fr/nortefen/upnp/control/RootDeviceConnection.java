/*
 * Tracks one root device that may be reached through several advertised locations. It keeps a
 * LocationProxy per location URL, the UDNs seen and the current device. SSDP events from the
 * control point (alive, search reply, update, byebye) are routed to the proxies. The proxies
 * report back through onProxyConnected and onProxyDisconnected, which update the current device
 * and relay events to the AdvertisementCache after the object lock is released. New proxies
 * connect by themselves only while auto-connect is on, and connectAllProxies turns it on.
 */
package fr.nortefen.upnp.control;

import fr.nortefen.network.ssdp.SSDPPacket;
import fr.nortefen.upnp.ControlPoint;
import fr.nortefen.upnp.Device;
import fr.nortefen.upnp.Service;
import fr.nortefen.upnp.common.MutableDevice;
import fr.nortefen.upnp.util.LocationProxy;
import fr.nortefen.upnp.util.USN;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class RootDeviceConnection {
	public static final Logger log = Logger.getLogger(RootDeviceConnection.class.getName());
	/**
	 * Maps a location URL to its LocationProxy, so each location has at most one proxy in this
	 * connection.
	 */
	private Hashtable _proxys; // Map
	/**
	 * Holds every UDN advertised to this connection, starting with the constructor's; merge adds
	 * the other connection's set.
	 */
	private HashSet _udns;
	/**
	 * Stays null until a root-device packet or a connected device supplies it; merge does nothing
	 * while either side lacks it.
	 */
	private String _rootUdn;
	private ControlPoint _cp;
	/**
	 * Gates onAliveOrSearch; connectAllProxies and disconnectAllProxies set it together with the
	 * auto-connect flag.
	 */
	private boolean _acceptSSDP;
	private boolean _isAutoConnecting;
	private AdvertisementCache _cache;
	private Device 		  _currentRootDevice; 
	
	public RootDeviceConnection(ControlPoint controlPoint,AdvertisementCache cache,String udn) {
		this.setAcceptSSDP(true);
		this.setAutoConnecting(false);
		this._cp = controlPoint;
		this._proxys = new Hashtable();
		this._cache = cache;
		this._udns = new HashSet();
		this._udns.add(udn);
		this._rootUdn = null;
		_currentRootDevice = null;
	}
	
	public String toString() {
		if (getRootUdn() == null)
			return "[Connection to: <unknown root> ]";
		else
			return "[Connection to: "+getRootUdn() + "]";
	}
	
	public synchronized void merge(RootDeviceConnection connection) {
		/*
		 *  On merge: when another root device connection rumored to the 
		 *  same device has been found. Try to inject as much information 
		 *  to the current connection.
		 */
		synchronized(connection) {
			// Connections are merged only when both root UDNs are known and equal.
			if (!this.isRootUdnKnown()                   ||
				!connection.isRootUdnKnown()             ||
				!this.getRootUdn().equals(connection.getRootUdn())
				)
				return;
			
			// copy connections
			Iterator i = connection._proxys.values().iterator();
			while (i.hasNext()) {
				LocationProxy proxy = (LocationProxy) i.next();
			
				// A proxy for a location not yet held is adopted; a proxy that duplicates an
				// existing location is disconnected instead.
				if (!this._proxys.containsKey(proxy.getLocation())) {
					// note: no proxy is ever created here
					this._proxys.put(proxy.getLocation(), proxy);
					if (this.isAutoConnecting())
						proxy.connect();
				}
				else 
					proxy.disconnect(false);
				// Because the proxy is removed from the other map, the disconnectAllProxies call
				// below finds no proxies there and only switches that connection's flags off.
				i.remove();
			}// while
			// copy usns
			this._udns.addAll(connection._udns);
			// destroy old connections
			connection.disconnectAllProxies();
		}// sync
	}// merge
	
	
	public synchronized boolean isRootUdnKnown() {
		return _rootUdn != null;
	}
	
	public synchronized String getRootUdn() {
		return _rootUdn;
	}
	
	/**
	 * A conflicting UDN is logged but still overwrites the old one, so the last report wins; both
	 * callers hold the lock.
	 */
	private void setRootUdn(String udn) {
		if (_rootUdn != null && !_rootUdn.equals(udn))
			log.severe("Different root devices are advertised on the same location\n"+
					   _rootUdn+"\n"+udn);
		_rootUdn = udn;
	}
	
	public synchronized Set getUdns() {
		return new HashSet(_udns);
	}
	
	public synchronized boolean hasUdn(String udn) {
		return _udns.contains(udn);
	}
	
	public synchronized Device getRootDevice() {
		return _currentRootDevice;
	}
	
	/**
	 * The udn argument is not used; a copy of every location key is returned.
	 */
	public Set getLocations(String udn) {
		return new HashSet(_proxys.keySet());
	}
	
	public boolean hasLocation(String location) {
		return _proxys.containsKey(location);
	}
	
	
	public synchronized List getProxyList() {
		return new ArrayList(_proxys.values());
	}

	/**
	 * Calls isExpired on each proxy without using the answers here, so any effect comes from
	 * LocationProxy itself.
	 */
	public void clean() {
		List proxies = this.getProxyList();
		Iterator i = proxies.iterator();
		while (i.hasNext()) {
			LocationProxy proxy = (LocationProxy) i.next();
			proxy.isExpired();
		}
	}// clean()
	
	/**
	 * Iterates a snapshot from getProxyList, so proxy callbacks that edit the map during
	 * connection cannot disturb the loop.
	 */
	public void connectAllProxies() {
		this.setAutoConnecting(true);
		this.setAcceptSSDP(true);

		List proxies = this.getProxyList();
		Iterator i = proxies.iterator();
		while (i.hasNext()) {
			LocationProxy proxy = (LocationProxy) i.next();
			proxy.connect();
		}
	}// connectAll()
	
	public void disconnectAllProxies() {
		this.setAutoConnecting(false);
		this.setAcceptSSDP(false);

		List proxies = this.getProxyList();
		Iterator i = proxies.iterator();

		while (i.hasNext()) {
			LocationProxy proxy = (LocationProxy) i.next();
			proxy.disconnect(false);
		}
	}// disconnectAll()
	
	
	private synchronized boolean acceptSSDP() {
		return this._acceptSSDP;
	}
	
	private synchronized void setAcceptSSDP(boolean accept) {
		this._acceptSSDP = accept;
	}
	
	private synchronized boolean isAutoConnecting() {
		return _isAutoConnecting;
	}
	
	private synchronized void setAutoConnecting(boolean connecting) {
		_isAutoConnecting = connecting;
	}
	
	/**
	 * Returns false only when there is no current device. Otherwise it points the device at the
	 * proxy and renews the subscription of each service from getServiceList(true).
	 */
	private synchronized boolean switchConnectionTo(LocationProxy proxy) {
		if (_currentRootDevice != null) {
			// sync the proxy being used for this connection
			((MutableDevice)_currentRootDevice).setProxy(proxy);
			
			// re-subscribe all the services 
			List services = _currentRootDevice.getServiceList(true);
			Iterator i = services.iterator();
			while (i.hasNext())
				_cp.renewSubscription( (Service) i.next());
			return true;
		}
		return false;
	}
	
	// Event rising up from the control point, back to the proxy.
	public void onAliveOrSearch(ControlPointBinding binding,USN usn,SSDPPacket packet) {
		// After disconnectAllProxies or a merge, packets are ignored here.
		if (!this.acceptSSDP())
			return;
		
		String location = packet.getLocation();
		
		synchronized(this) {
			// Only root-device packets set the root UDN; other UDNs are just collected.
			if (packet.isRootDevice())
				this.setRootUdn(usn.getUDN());
			this._udns.add(usn.getUDN()); 
		}

		LocationProxy proxy = (LocationProxy) this._proxys.get(location);

		// The first packet from a location creates its proxy and announces it to the cache.
		if (proxy == null) {
			// Create a model proxy for this device
			proxy = new LocationProxy(this,binding,location);
			_proxys.put(location, proxy);
			_cache.performProxyAdded(proxy);
		}
		
		// Without auto-connect, the proxy is kept and fed packets but is not connected.
		if (isAutoConnecting())
			proxy.connect();
		
		proxy.onAliveOrSearch(usn,packet);
		
		this.logDuplicateLocations();
	}// Event.onAliveOrSearch()
	
	public void onUpdate(SSDPPacket packet) {
		LocationProxy proxy = (LocationProxy) this._proxys.get(packet.getLocation());
		if (proxy != null)
			proxy.onUpdate(packet);
	}
	
		/**
		 * Each proxy receives the byebye; the snapshot keeps the loop valid if a proxy leaves the
		 * map meanwhile.
		 */
		public void onByeBye(ControlPointBinding binding,USN usn) {
			List proxies = this.getProxyList();
			Iterator i = proxies.iterator();
			while (i.hasNext()) {
				LocationProxy proxy = (LocationProxy) i.next();
				proxy.onByeBye(binding,usn);
			}// for each proxy
		}

	public void onProxyChange(LocationProxy proxy) {
		_cache.performProxyChange(proxy);
	}
	
			
	// on Connection success ...
	public void onProxyConnected(LocationProxy proxy,Device newDevice,boolean force) {
		boolean newRootDevice = false;
		boolean rootDeviceConfigChanged = false;
		Device previousRootDevice = null;
		
		_cache.performProxyChange(proxy);
		
		synchronized(this) {
			
			setRootUdn(newDevice.getUDN());
			if (_currentRootDevice == null) {
				_currentRootDevice = newDevice;
				newRootDevice = true;
			}
			else {
				//------------ Debugging
				
				LocationProxy p1 = _currentRootDevice.getProxy();
				//------------ Debugging - End
			
				if (_currentRootDevice.structuralEquals(newDevice)) {
					// Same Device -- do nothing					
				}
				else {
					previousRootDevice = _currentRootDevice;
					rootDeviceConfigChanged = true;
					
					_currentRootDevice = newDevice;
					
					if (!force) {
						log.severe("Two structurally different devices have been found with the same UDN: "+_currentRootDevice.getUDN()+"\nlocation1: "+p1.getLocation()+"\nlocation2: "+proxy.getLocation());
					}// if (not force)
				}// if (!structuralEquals)
//TODO: Compare proxies to know whether there's still one connection or not 					
				switchConnectionTo(proxy);
			}// if (currentdevice not null)
		}// sync
		
		if (newRootDevice)
			_cache.performRootDeviceAppeared(newDevice);
		
		if (rootDeviceConfigChanged)
			_cache.performRootDeviceConfigUpdate(previousRootDevice,newDevice);
		
	}// onProxyConnected()
	
	
	
	/**
	 * Removes the proxy, and if the current device was using it, the next proxy in the map takes
	 * over. The device is non-null in that branch, so switchConnectionTo succeeds on the first
	 * proxy tried; the loop fails only when no proxy is left.
	 */
	public void onProxyDisconnected(LocationProxy proxy,boolean force) {
		Device oldRootDevice = null;
		boolean rootDeviceDropped;
		synchronized(this) {
			oldRootDevice = this._currentRootDevice;
			
			this._proxys.remove(proxy.getLocation());
			
			// Only do this operation in case we are trying to disconnect its current connection
			if (_currentRootDevice != null && _currentRootDevice.getProxy() == proxy) {
				// This proxy was in-use --> switch the connection to another one
				
				Iterator i = this._proxys.values().iterator();
				boolean success = false;
				while (!success && i.hasNext()) {
					LocationProxy nextProxy = (LocationProxy) i.next();
					success = switchConnectionTo(nextProxy);
					if (!success)
						nextProxy.disconnect(force);
				}
				
				// With no proxy left, the device is dropped and the connection is removed from the
				// cache.
				if (!success) {
					// no other proxy could take over: drop this connection
					this._currentRootDevice = null;

					this._proxys.clear();
					this._cache.removeConnection(this);
				}// if (!success)
			}
			// This is also true when no device existed before; the null check on oldRootDevice
			// below stops the disappeared event from firing in that case.
			rootDeviceDropped = this._currentRootDevice == null;
		}// synchronized
		
		
		_cache.performProxyRemoved(proxy,force);

		if (rootDeviceDropped)
			if (oldRootDevice != null) {
				_cache.performRootDeviceDisappeared(oldRootDevice,force);
			}
	}// onProxyDisconnected(LocationProxy)
	
	
	private void logDuplicateLocations() {
	}// logDuplicateLocations	

}// class
