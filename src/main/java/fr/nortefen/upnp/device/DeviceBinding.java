/*
 * Holds one network interface's sockets for a DeviceServer: an HTTP server, an SSDP M-Search
 * listener, and multicast emitters for GENA updates and SSDP advertisements. open() binds them to
 * the first usable interface address on which every socket opens, and close() stops them. Incoming
 * HTTP and search requests are handed back to the DeviceServer with this binding as their source.
 * The post methods then send notifications and search replies through the open sockets.
 */
package fr.nortefen.upnp.device;

import fr.nortefen.network.HostNetworkInterface;
import fr.nortefen.network.ServerListener;
import fr.nortefen.network.ServerRequest;
import fr.nortefen.network.UDPSocketMU;
import fr.nortefen.network.gena.GenaRequest;
import fr.nortefen.network.http.HTTPServer;
import fr.nortefen.network.ssdp.SSDPNotifyRequest;
import fr.nortefen.network.ssdp.SSDPPacket;
import fr.nortefen.network.ssdp.SSDPSearchDevServer;
import fr.nortefen.network.ssdp.SSDPSearchResponse;
import fr.nortefen.upnp.Device;
import fr.nortefen.upnp.DeviceServer;
import fr.nortefen.upnp.Service;
import fr.nortefen.upnp.constants.GENA;
import fr.nortefen.upnp.constants.SSDP;
import fr.nortefen.upnp.constants.UPnP;
import fr.nortefen.upnp.util.USN;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.logging.Logger;

public class DeviceBinding implements ServerListener {

	public static final Logger log =
		Logger.getLogger(DeviceBinding.class.getName());
	
	/**
	 * Starts as the requested port and, after a successful open, holds the port actually bound,
	 * which can be higher.
	 */
	protected int _httpPort;
	protected final DeviceServer _server;
	/**
	 * Null until open(ad) succeeds and again after close(); postVariableUpdate checks it before
	 * sending.
	 */
	protected InetAddress _bindingAddress;
	protected final NetworkInterface _ni;
	private HTTPServer _httpSocket;
	private UDPSocketMU _ssdpAdvertisementSocket;
	private UDPSocketMU _genaMulticastSocket;
	private SSDPSearchDevServer _ssdpSearchSocket;
	private boolean _isRunning;

	public DeviceBinding(DeviceServer server, int httpPort,
			NetworkInterface ni) {
		_server = server;
		_httpPort = httpPort;
		_bindingAddress = null;
		_ssdpAdvertisementSocket = null;
		_ni = ni;
		_httpSocket = null;
		_ssdpSearchSocket = null;
		_genaMulticastSocket = null;
		_isRunning = false;
	}

	public InetAddress getBindingAddress() {
		return _bindingAddress;
	}

	public int getHTTPPort() {
		return _httpPort;
	}

	public NetworkInterface getNetworkInterface() {
		return _ni;
	}

	/**
	 * Returns true if the device is running
	 */
	public boolean isRunning() {
		return _isRunning;
	}

	public boolean isIPv4() {
		return HostNetworkInterface.isIPv4Address(_bindingAddress);
	}

	public boolean isIPv6() {
		return HostNetworkInterface.isIPv6Address(_bindingAddress);
	}

	/**
	 * Returns false without change if already open. Otherwise tries each address that
	 * HostNetworkInterface deems usable, in enumeration order, stopping at the first one that
	 * opens; returns false if none does.
	 */
	public synchronized boolean open () {
		if (_isRunning)
			return false;
		/* Binds on the first usable address of the interface */
		Enumeration ads = _ni.getInetAddresses();
		while (ads.hasMoreElements() && !_isRunning) {
			InetAddress ad = (InetAddress)ads.nextElement();
			if (
					HostNetworkInterface.isUsableAddress(ad) 
					&& open(ad)
			)
				return true;
		}
		return false;
	}

	/**
	 * On any failure, close() stops the sockets already opened, the address and running state are
	 * reset and false is returned. _httpPort keeps the value it reached, so the next address tried
	 * starts its port search from there.
	 */
	private boolean open(InetAddress ad) {
		boolean initialize = true;
		try {
			int count = 0;
			_httpSocket = new HTTPServer("", ad, _httpPort, UPnP.getThreadPool());
			/* Tries up to 100 successive ports for the http server */
			do {
				_httpSocket.changePort(_httpPort);
				_httpSocket.changeThreadName(_server.getName()
						+ " HTTP server on " + ad + ":" + _httpPort
						+ " via ni: " + _ni.getName());
				count++;
				_httpPort++;
				// count exceeds SERVER_TRY_COUNT only after that many start attempts have failed,
				// which abandons this address.
				if (UPnP.SERVER_TRY_COUNT < count)
					throw new Exception("Could not open the http socket for ports between "
							+ (_httpPort-1-UPnP.SERVER_TRY_COUNT) + " and " + (_httpPort-1));
			} while (!_httpSocket.start());
			_httpPort--;
			_httpSocket.addRequestListener(this);
			// host is used only to build the search listener's thread name.
			String host = SSDP.getAddress(ad).toString();
			_ssdpSearchSocket = new SSDPSearchDevServer(
					_server.getName() + " M-Search listener on "
					+ host + ":" + SSDP.PORT
					+ " via ni: " + _ni.getName(),
					ad);
			if (!_ssdpSearchSocket.start())
				throw new Exception("Could not open ssdp search listener socket");
			_ssdpSearchSocket.addRequestListener(this);

			_genaMulticastSocket = new UDPSocketMU();
			// Both emitters are aimed at the multicast group that GENA.getAddress or
			// SSDP.getAddress returns for ad, with 0 as the local port.
			if (!_genaMulticastSocket.openEmitter(ad, 0,
					GENA.getAddress(ad), GENA.PORT)) {
				throw new Exception("Could not open Gena updates (multicast) socket");
			}

			_ssdpAdvertisementSocket = new UDPSocketMU();
			if (!_ssdpAdvertisementSocket.openEmitter(ad, 0,
					SSDP.getAddress(ad), SSDP.PORT)) {
				throw new Exception("Could not open ssdp advertisement (multicast) socket");
			}

			initialize = true;
			log.info("Successfully opened binding on address "
					+ ad + " http port: " + _httpPort);
			_bindingAddress = ad;
			_isRunning = true;
		}
		catch (Exception e) {
			initialize = false;
			close();
			log.warning("Could not open binding on address "
					+ ad + "\n" + e.getMessage());
			_bindingAddress = null;
			_isRunning = false;
		}
		return initialize;		
	}
	
	/**
	 * The null checks let this run on a partly opened binding, as the failure path of open(ad)
	 * does.
	 */
	public synchronized void close() {
		if (_httpSocket != null)
			_httpSocket.stop();
		if (_ssdpSearchSocket != null)
			_ssdpSearchSocket.stop();
		if (_genaMulticastSocket != null)
			_genaMulticastSocket.close();
		if (_ssdpAdvertisementSocket != null)
			_ssdpAdvertisementSocket.close();
		_isRunning = false;
		_bindingAddress = null;
	}

	/*
	 * From ServerListener Interface
	 */

	public void requestReceived(ServerRequest request) {
		// Passes this binding along as the source, so replies can go out through the same
		// interface.
		_server.requestReceived(this, request);
	}

	/*
	 * Posting / Advertising routines....
	 */

	public void postVariableUpdate(GenaRequest gr, int mx, int repeat) {
		// Sends only while open; otherwise the update is logged and dropped. Host is set to the
		// GENA multicast group and port for the bound address, and the same text is posted repeat
		// times, each passing mx to the socket.
		if (_bindingAddress != null && _isRunning) {
			gr.setHost(GENA.getAddress(_bindingAddress).getHostAddress(), GENA.PORT);
			for (int i = 0; i < repeat; i++) {
				_genaMulticastSocket.post(gr.toString(), mx);
			}
		}
		else {
			log.warning("Could not post the Gena multicast update, " +
					"the binding is not connected");
		}
	}

	/**
	 * The four post methods share one pattern: overwrite Host with the SSDP multicast group, set
	 * NT and USN for the kind of entity announced, then hand the request and repeat to the
	 * advertisement socket.
	 */
	public void postRootDevice(SSDPNotifyRequest request, Device device,
			int repeat) {
		request.setHost(SSDP.getAddress(_bindingAddress).getHostAddress(), SSDP.PORT);
		request.setNT("upnp:rootdevice");
		request.setUSN(USN.createRootDeviceUSN(device.getUDN()).toString());
		_ssdpAdvertisementSocket.post(request, repeat);
	}

	public void postDevice(SSDPNotifyRequest request, Device device,
			int repeat) {
		request.setHost(SSDP.getAddress(_bindingAddress).getHostAddress(), SSDP.PORT);
		request.setNT(device.getUDN());
		request.setUSN(USN.createDeviceUSN(device.getUDN()).toString());
		_ssdpAdvertisementSocket.post(request, repeat);
	}

	public void postDeviceType(SSDPNotifyRequest request, Device device,
			int repeat) {
		request.setHost(SSDP.getAddress(_bindingAddress).getHostAddress(), SSDP.PORT);
		request.setNT(device.getDeviceType().toString());
		request.setUSN(USN.createDeviceTypeUSN(device.getUDN(),
				device.getDeviceType()).toString());
		_ssdpAdvertisementSocket.post(request, repeat);
	}

	public void postServiceType(SSDPNotifyRequest request, Service service,
			int repeat) {
		request.setHost(SSDP.getAddress(_bindingAddress).getHostAddress(), SSDP.PORT);
		request.setNT(service.getServiceType().toString());
		request.setUSN(service.getUSN().toString());
		_ssdpAdvertisementSocket.post(request, repeat);
	}

	/**
	 * Replies by unicast to the sender of an M-Search. It returns false and sends nothing if the
	 * binding is not running or the server has no location for this interface.
	 */
	public boolean postSearchResponse(SSDPPacket request, int repeat, String st,
			USN usn, String myname) {
		String location = _server.getLocation(_ni);
		if (!_isRunning || location == null)
			return false;
		SSDPSearchResponse ssdpRsp = new SSDPSearchResponse();
		ssdpRsp.setLeaseTime(_server.getLeaseTime());
		ssdpRsp.setDate(Calendar.getInstance());
		ssdpRsp.setST(st);
		ssdpRsp.setUSN(usn.toString());
		ssdpRsp.setLocation(location);
		ssdpRsp.setBootId(_server.getBootId());
		ssdpRsp.setConfigId(_server.getConfigId());
		// The search port field is set only when the unicast search port is positive.
		if (0 < _server.getUnicastSearchPort())
			ssdpRsp.setSearchPort(_server.getUnicastSearchPort());
		ssdpRsp.setMYNAME(myname);
		InetAddress requesterAddress = request.getRemoteAddress();
		int requesterPort = request.getRemotePort();
		log.finer(ssdpRsp.toString());

		// The same response is sent repeat times to the requester's own address and port; a repeat
		// of 0 sends nothing yet still returns true.
		for (int i = 0; i < repeat; i++) {
			_ssdpSearchSocket.post(requesterAddress,
					requesterPort, ssdpRsp);
		}

		return true;
	}

}
