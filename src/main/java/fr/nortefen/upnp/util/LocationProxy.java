/*
 * Tracks one SSDP-advertised description location for a control point: the USNs seen there with
 * their lease expiry, the boot and config ids announced remotely versus those of the last
 * downloaded description, and a connection state. connect hands a ConnectionTask to the UPnP
 * thread pool; the task downloads and parses the description, records the ids it used and the URL
 * base, and passes the parsed root device to the RootDeviceConnection. SSDP alive, search, update
 * and byebye messages arrive through onAliveOrSearch, onUpdate and onByeBye, and a raised id
 * triggers a fresh download when already connected. Mutable state is guarded by this object's
 * monitor.
 */
package fr.nortefen.upnp.util;

import fr.nortefen.network.ssdp.SSDPPacket;
import fr.nortefen.upnp.ControlPoint;
import fr.nortefen.upnp.common.MutableDevice;
import fr.nortefen.upnp.constants.SSDP;
import fr.nortefen.upnp.constants.UPnP;
import fr.nortefen.upnp.control.ControlPointBinding;
import fr.nortefen.upnp.control.RootDeviceConnection;
import fr.nortefen.util.BufferedFile;
import fr.nortefen.xml.Node;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p> The purpose of this class is to store the SSDP informations advertised for one location:
 * the location itself, the URL base of its description document and the advertised USNs.
 * @see RootDeviceConnection
 */
public class LocationProxy {

	public static final Logger log = Logger.getLogger(LocationProxy.class.getName());

	/**
	 * Int values held in _state; toString returns an empty string for any other number.
	 */
	public static class ConnectionState {
		public final static int NEVER_CONNECTED = 0;
		public final static int DOWNLOADING = 1;
		public final static int CONNECTED = 2;
		public final static int INVALID_LOCATION = 3;
		public final static int DISCONNECTED = 4;

		public static String toString(int state) {
			switch(state) {
				case NEVER_CONNECTED: return "Never connected";
				case DOWNLOADING: return "Downloading";
				case CONNECTED: return "Connected";
				case INVALID_LOCATION: return "Invalid location";
				case DISCONNECTED: return "Disconnected";
				default: return "";
			}
		}
	}

	private final RootDeviceConnection _connection;
	/**
	 * Maps each advertised USN to the expiry, in milliseconds, of its latest lease, stored as a
	 * Long.
	 */
	private final Map _usnExpirations;
	/**
	 * Set true by connect and cleared by disconnect; a ConnectionTask reads it when built to tell
	 * a first connection from a reconnection.
	 */
	private boolean _shouldAutoConnect;

	/**
	 * Failure of the last download, rethrown by waitConnection; cleared when connecting, when
	 * connected and on disconnect.
	 */
	private UnavailableDeviceException _connectionException;
	private Thread _asynchronousConnect;
	/**
	 * Latest expiry among all USN leases; starting at 0 makes isExpired report true until the
	 * first alive or search message.
	 */
	private long _expirationDate;
	private int _state;

	private final String _location; //IMMUTABLE
	/**
	 * URLBase value from the last parsed description, reset to empty by disconnect.
	 */
	public String _urlBase;
	private final ControlPointBinding _interface; //IMMUTABLE
	private final Map _vendorInformation;

	/**
	 * Remote ids are the highest announced over SSDP, local ids those in force when the
	 * description was last downloaded; -1 means none known, and updateNeeded compares the two
	 * pairs.
	 */
	private int _unicastSearchPort;
	private int _remoteBootId;
	private int _remoteConfigId;
	private int _localBootId;
	private int _localConfigId;

	public LocationProxy(RootDeviceConnection connection, ControlPointBinding binding, String location) {
		_connection = connection;
		_usnExpirations = new HashMap();
		_shouldAutoConnect = false;
		_interface = binding;
		_location = location;
		_asynchronousConnect = null;
		_connectionException = null;
		_expirationDate = 0L;
		_vendorInformation = new HashMap();
		_state = ConnectionState.NEVER_CONNECTED;
		_localConfigId = -1;
		_remoteConfigId = -1;
		_localBootId = -1;
		_remoteBootId = -1;
		_unicastSearchPort = SSDP.PORT;
		_urlBase = "";
	}

	public String toString() {
		return getLocation();
	}

	public RootDeviceConnection getDeviceConnection() {
		return _connection;
	}

	public String getLocation() {
		return _location;
	}

	public ControlPoint getControlPoint() {
		return _interface.getControlPoint();
	}

	public String getURLBase() {
		return _urlBase;
	}

	public synchronized int getConnectionState() {
		return _state;
	}

	public synchronized ControlPointBinding getNetworkBinding() {
		return _interface;
	}

	public synchronized boolean isConnected() {
		return _state == ConnectionState.CONNECTED;
	}

	/**
	 * Unsynchronized, so it is only called while the monitor is held, as in ConnectionTask.
	 */
	private void setConnected() {
		_state = ConnectionState.CONNECTED;
		_connectionException = null;
	}

	public synchronized boolean isInvalidLocation() {
		return _state == ConnectionState.INVALID_LOCATION;
	}

	private void setInvalidLocation(UnavailableDeviceException e) {
		_state = ConnectionState.INVALID_LOCATION;
		_connectionException = e;
	}

	public synchronized boolean isConnecting() {
		return _state == ConnectionState.DOWNLOADING;
	}

	private synchronized void setConnecting() {
		_state = ConnectionState.DOWNLOADING;
		_connectionException = null;
	}

	public synchronized boolean isDisconnected() {
		return _state == ConnectionState.DISCONNECTED;
	}

	/**
	 * The thread is read under the lock but interrupted outside it; a task that then reaches its
	 * synchronized check sees DISCONNECTED and ends without notifying. When called from isExpired
	 * or onByeBye the caller still holds the monitor during onProxyDisconnected.
	 */
	public void disconnect(boolean isByeBye) {
		Thread tmp = null;
		synchronized(this) {
			tmp = _asynchronousConnect;
		}
		if(tmp != null) {
			log.fine("Interrupt the downloading thread");
			tmp.interrupt();
		}
		synchronized(this) {
			_state = ConnectionState.DISCONNECTED;
			_shouldAutoConnect = false;
			_connectionException = null;
			_asynchronousConnect = null;

			_usnExpirations.clear();

			_urlBase = "";
			_vendorInformation.clear();

			_remoteConfigId = -1;
			_remoteBootId = -1;
			_localConfigId = -1;
			_localBootId = -1;
			_unicastSearchPort = SSDP.PORT;
		}
		log.fine("Disconnected");
		_connection.onProxyDisconnected(this, isByeBye);
	}

	/**
	 * Has a side effect: an expired location is disconnected with isByeBye false before true is
	 * returned.
	 */
	public synchronized boolean isExpired() {
		if(System.currentTimeMillis() > _expirationDate) {
			disconnect(false);
			return true;
		}
		else {
			return false;
		}
	}

	/* Starts the description download in a pooled thread, unless already downloading or up to date */
	public synchronized void connect() {
		// Starts only when no download runs and either no description is held or the ids moved;
		// for example, connected with local config id 3 and remote 4 starts a new download.
		if(!isConnecting() && (!isConnected() || updateNeeded())) {
			setConnecting(); //IMMEDIATELY ADVERTISE TO OTHER THREADS
			// The task is built before _shouldAutoConnect is set, so after construction or a
			// disconnect it sees false and flags its run as a first connection.
			ConnectionTask task = new ConnectionTask(this);
			_shouldAutoConnect = true;
			try {
				// If the pool wait is interrupted, the location is marked invalid with that cause
				// and the thread's interrupt status is restored.
				_asynchronousConnect = UPnP.getThreadPool().execute("Connection to " + getLocation(), task);
			} catch (InterruptedException e) {
				_asynchronousConnect = null;
				setInvalidLocation(new UnavailableDeviceException(e));
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Joins outside the lock because the task synchronizes on this object to finish; returns at
	 * once when already connected and up to date.
	 */
	public void waitConnection() throws InterruptedException, UnavailableDeviceException {
		Thread thread;
		synchronized(this) {
			connect();
			thread = _asynchronousConnect;
		}
		if(thread != null) {
			thread.join();
		}
		synchronized(this) {
			if(_connectionException != null) {
				throw _connectionException;
			}
		}
	}

	public synchronized String getErrorMessage() {
		if(_connectionException != null) {
			return _connectionException.getMessage();
		}
		return "";
	}

	public boolean hostsUdn(String udn) {
		return getAdvertisedUdns().contains(udn);
	}

	/**
	 * Several USNs of one device share a UDN, so the set keeps each UDN once.
	 */
	public synchronized Set getAdvertisedUdns() {
		Set udnSet = new HashSet();
		Iterator usnIt = _usnExpirations.keySet().iterator();
		while(usnIt.hasNext()) {
			udnSet.add( ((USN)usnIt.next()).getUDN() );
		}
		return udnSet;
	}

	public synchronized UsnSet getAdvertisedUsns() {
		return new UsnSet(_usnExpirations.keySet());
	}

	/**
	 * Ignores byebyes received on another binding, compared by identity, or naming a USN not
	 * advertised here.
	 */
	public synchronized void onByeBye(ControlPointBinding controlPointInterface, USN usn) {
		if(_interface != controlPointInterface || !_usnExpirations.containsKey(usn)) {
			return;
		}
		disconnect(true); //such a disconnection has no automatic reconnection
	}

	public synchronized void onAliveOrSearch(USN usn, SSDPPacket ssdp) {
		// Expiry is the packet time plus the lease in seconds times 1000; a 1800 s lease at time
		// 10,000 gives 1,810,000, and the proxy lives as long as its longest lease.
		long expirationDate = ssdp.getTimeStamp() + (ssdp.getLeaseTime()*1000);
		_usnExpirations.put( usn, new Long(expirationDate) );
		if(expirationDate > _expirationDate) {
			_expirationDate = expirationDate;
		}
		int bootId = ssdp.getBootId();
		if(bootId > _remoteBootId) {
			_remoteBootId = bootId;
		}
		update(ssdp);
	}

	public synchronized void onUpdate(SSDPPacket ssdp) {
		// When the announced bootId equals the local one, the local id advances with nextBootId,
		// so an update for the description already held does not force a download; for example
		// local 5 with bootId 5 and next 6 sets both ids to 6.
		int nextBootId = ssdp.getNextBootId();
		int bootId = ssdp.getBootId();
		if(_localBootId == bootId && nextBootId > _localBootId) {
			_localBootId = nextBootId;
		}
		_remoteBootId = nextBootId;
		update(ssdp);
	}

	/**
	 * connect itself checks updateNeeded, so a connected proxy downloads again only if an id
	 * moved; both callers are synchronized, so onProxyChange still runs under the monitor.
	 */
	private void update(SSDPPacket ssdp) {
		synchronized(this) {
			int configId = ssdp.getConfigId();
			if(configId > _remoteConfigId) {
				_remoteConfigId = configId;
			}
			if(isConnected()) {
				connect();
			}
		}
		_connection.onProxyChange(this);
	}

	public synchronized long getExpirationDate() {
		return _expirationDate;
	}

	/**
	 * Returns the internal map itself, not a copy.
	 */
	public synchronized Map getVendorInformation() {
		return _vendorInformation;
	}

	public synchronized int getLocalBootId() {
		return _localBootId;
	}

	public synchronized int getLocalConfigId() {
		return _localConfigId;
	}

	public synchronized int getRemoteBootId() {
		return _remoteBootId;
	}

	public synchronized int getRemoteConfigId() {
		return _remoteConfigId;
	}

	public synchronized int getUnicastSearchPort() {
		return _unicastSearchPort;
	}

	/**
	* getLocalConfigId() != getRemoteConfigId() || getLocalBootId() != getRemoteBootId()
	*/
	public synchronized boolean updateNeeded() {
		return getLocalConfigId() != getRemoteConfigId() ||
			getLocalBootId() != getRemoteBootId();
	}


	private static class ConnectionTask implements Runnable {
		private final LocationProxy _caller;
		private final boolean _firstConnection;

		public ConnectionTask(LocationProxy caller) {
			_caller = caller;
			_firstConnection = !caller._shouldAutoConnect;
		}

		public void run() {
			boolean parseOk = false;
			MutableDevice rootDevice = null;
			// The ids are read at the start of each attempt so the stored local ids match the
			// announcements known when that download began.
			int remoteBootId = -1;
			int remoteConfigId = -1;

			do {
				log.finer("Tries to connect");
				try {
					remoteBootId = _caller.getRemoteBootId();
					remoteConfigId = _caller.getRemoteConfigId();

					final int downloadTimeout = UPnP.DEVICE_DESCRIPTION_TIMEOUT;
					final URL url = new URL(_caller.getLocation());
					final BufferedFile description = new BufferedFile(url, downloadTimeout);

					log.fine("Tries to parse description");
					final Node tree = Parsing.parseXmlFile(description);
					final String urlBase = tree.getNodeValue("URLBase");
					rootDevice = Parsing.parseRootDeviceNode(_caller, urlBase, description.getLocation(), tree, downloadTimeout);

					synchronized(_caller) {
						if (_caller.isDisconnected())
							break; //disconnected meanwhile: the device stays dropped
						log.finer("Parsing ok");

						_caller._localConfigId = remoteConfigId;
						_caller._localBootId = remoteBootId;
						_caller._urlBase = urlBase;

						// Ids announced during the download leave updateNeeded true; continue
						// reaches the always-true condition and downloads again.
						if( _caller.updateNeeded() ) {
							continue; //No reason to block here, let's start a new description download
						} else {
							_caller._asynchronousConnect = null;
							_caller.setConnected();
							parseOk = true;
							break;
						}
					}

				} catch(Exception e) {
					synchronized(_caller) {
						parseOk = false;

						if(e instanceof IOException) { //Could not download the description
							log.warning("DEVICE DISCARDED: Could not download file from location " + _caller.getLocation() + "\n" + e.getMessage());
						}
						else if(e instanceof ParserException) { //Corrupted file (compliance error)
							log.warning("DEVICE DISCARDED: Could not parse file from location " + _caller.getLocation() + "\n" + e.getMessage());
						}
						else { //Unexpected failure
							log.log(Level.WARNING, "DEVICE DISCARDED: Unexpected exception during connection to " + _caller.getLocation(), e);
						}

						_caller.setInvalidLocation( new UnavailableDeviceException(e) );
					}
				}
				// Without a continue, the loop runs once.
				break; //exits loop
			} while(true);

			log.finer("Perform listeners");

			if(parseOk) {
				log.fine( "Successfully connected to " + _caller.getLocation() );
				// The last argument is true when this run is a reconnection rather than a first
				// connection.
				_caller._connection.onProxyConnected(_caller, rootDevice, !_firstConnection);
			}

			log.finer("End of connection thread");
		}
	}
}
