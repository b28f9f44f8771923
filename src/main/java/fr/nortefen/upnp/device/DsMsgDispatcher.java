/*
 * Drains a queue of DsMessage items on its own thread and routes each request by kind. HTTP
 * requests go first to the registered HTTPListener callbacks, then to the DeviceServer as a GET, a
 * SOAP action or a GENA subscription or unsubscription; anything else gets a bad-request reply.
 * SSDP packets go to the SSDPListener callbacks by packet type, and M-Search packets are also
 * answered from the shared thread pool after a random delay. Each listener list is guarded by its
 * own lock, so listeners can be added or removed from other threads during dispatch.
 */
package fr.nortefen.upnp.device;

import fr.nortefen.network.ServerRequest;
import fr.nortefen.network.gena.SubscriptionRequest;
import fr.nortefen.network.http.HTTPRequest;
import fr.nortefen.network.soap.ControlRequest;
import fr.nortefen.network.ssdp.SSDPPacket;
import fr.nortefen.upnp.DeviceServer;
import fr.nortefen.upnp.constants.UPnP;
import fr.nortefen.upnp.util.HTTPListener;
import fr.nortefen.upnp.util.SSDPListener;
import fr.nortefen.util.LinkedBlockingQueue;
import fr.nortefen.util.ReusableThread;
import fr.nortefen.util.ThreadPool;
import fr.nortefen.util.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DsMsgDispatcher extends ReusableThread {

	public static final Logger log =
		Logger.getLogger(DsMsgDispatcher.class.getName());

	private DeviceServer _server;
	private LinkedBlockingQueue _pendingMessages;
	private ThreadPool _threadPool;

	private final List _httpListenerList;
	private final List _ssdpListenerList;

	public DsMsgDispatcher(DeviceServer server, LinkedBlockingQueue queue) {
		super(server.getName()+" RequestsDispatcher");
		_server = server;
		_pendingMessages = queue;
		_threadPool = UPnP.getThreadPool();
		_httpListenerList = new ArrayList();
		_ssdpListenerList = new ArrayList();
	}

	public void run () {
		// The outer try spans the whole loop: an interrupt while blocked in take() exits through
		// the break below, while other failures are caught per message.
		while (true) try {
			/* to let this thread be not greedy... */
			java.lang.Thread.yield();
			// Blocks until a DsMessage is available on the queue given to the constructor.
			DsMessage dsMsg = (DsMessage) _pendingMessages.take();
			ServerRequest request = dsMsg.request;
			if (log.isLoggable(Level.FINEST))
				log.finest(request.toString());
			try {

				// GET is tested before SOAP and subscription, so a request matching several is
				// handled as the first match. Listeners are always called before the DeviceServer
				// handles the request.
				if (request instanceof HTTPRequest) {
					HTTPRequest httpReq = (HTTPRequest) request;
					if (httpReq.isGetRequest()) {
						performHTTP(httpReq);
						_server.treatHTTPGet(httpReq);
					}
					else if (httpReq.isSOAPAction()) {
						/* Constructing the ControlRequest... */
						ControlRequest cr = new ControlRequest(httpReq);
						performSoap(cr);
						_server.treatSOAP(cr);
					}
					/* If this is subscription request */
					else if (httpReq.isSubscribeRequest() ||
							httpReq.isUnsubscribeRequest()) {
						SubscriptionRequest subReq =
							new SubscriptionRequest(httpReq);
						performGenaSub(subReq);
						_server.treatGenaReq(dsMsg.source, subReq);
					}
					else {
						// Unrecognised HTTP requests still reach the HTTP listeners before the
						// bad-request reply.
						performHTTP(httpReq);
						httpReq.returnBadRequest();
					}
				}

				else if (request instanceof SSDPPacket) {
					SSDPPacket ssdpPacket = (SSDPPacket) request;
					performSSDPListener(ssdpPacket);
					// Discover packets are answered off this thread: each gets a pool task that
					// waits a random time scaled from the packet's MX (times 1000) before the
					// server replies, so these waits never hold up the queue.
					if (ssdpPacket.isDiscover()) {
						/* Multithreaded enabled search responses */
						_threadPool.execute(
								"Search Response to "
								+ ssdpPacket.getRemoteAddress()
								+":"+ssdpPacket.getRemotePort(),
								new Runnable() {
									public void run() {
										TimeUtils.waitRandomNoEx(ssdpPacket.getMX()*1000);
										_server.treatMSearch(dsMsg.source, ssdpPacket);
									}
								}
						);
					}
				}
			}
			catch (Throwable t) {
				log.log(Level.SEVERE, "The treatment of following message raised an exception:\n"  +
						"<**MESSAGE**>\n" + request.toString(), t);
			}
			finally {
				// Each HTTP request's socket is closed after handling, whether or not it failed,
				// so handlers must finish any reply before returning; close errors are ignored.
				if (request instanceof HTTPRequest)
					try {
						((HTTPRequest) request).getSocket().close();
					} catch (IOException e) {
					}
			}
		}
		catch (InterruptedException e) {
			log.finer("Requests Dispatcher thread <"
					+ getThreadName() + "> interrupted.");
			break;
		}
	}

	/*
	 * HTTP LISTENERS STUFF...
	 */
	public void addHTTPListener(HTTPListener hl) {
		synchronized (_httpListenerList) {
			_httpListenerList.add(hl);
		}
	}

	public void removeHTTPListener(HTTPListener hl) {
		synchronized (_httpListenerList) {
			_httpListenerList.remove(hl);
		}
	}

	/**
	 * Calls each listener in registration order while holding the list lock; a listener that
	 * throws is logged, and the rest still run.
	 */
	private void performHTTP(HTTPRequest httpReq)
	{
		HTTPListener hl;
		synchronized (_httpListenerList)
		{
			for (int i = 0; i < _httpListenerList.size(); i++)
			{
				hl = (HTTPListener) _httpListenerList.get(i);
				try
				{
					hl.httpReceived(httpReq);
				} catch (Throwable t)
				{
					log.severe("The HTTP listener raised an unexpected "
							+ "exception\n" + t.getMessage());
				}
			}
		}
	}

	/**
	 * Same locked, per-listener-isolated loop as performHTTP, calling genaSubscriptionReceived.
	 */
	private void performGenaSub(SubscriptionRequest subReq) {
		HTTPListener hl;
		synchronized (_httpListenerList) {
			for (int i = 0; i < _httpListenerList.size(); i++) {
				hl = (HTTPListener) _httpListenerList.get(i);
				try {
					hl.genaSubscriptionReceived(subReq);
				} catch (Throwable t) {
					log.severe("The HTTP listener raised an unexpected "
							+ "exception\n" + t.getMessage());
				}
			}
		}
	}

	/**
	 * Same loop as performHTTP, calling soapActionReceived.
	 */
	private void performSoap(ControlRequest cr) {
		HTTPListener hl;
		synchronized (_httpListenerList) {
			for (int i = 0; i < _httpListenerList.size(); i++) {
				hl = (HTTPListener) _httpListenerList.get(i);
				try {
					hl.soapActionReceived(cr);
				} catch (Throwable t) {
					log.severe("The HTTP listener raised an unexpected "
							+ "exception\n" + t.getMessage());
				}
			}
		}
	}

	/*
	 * SSDP LISTENERS STUFF...
	 */
	public void addSSDPListener(SSDPListener sl) {
		synchronized (_ssdpListenerList) {
			_ssdpListenerList.add(sl);
		}
	}

	public void removeSSDPListener(SSDPListener sl) {
		synchronized (_ssdpListenerList) {
			_ssdpListenerList.remove(sl);
		}
	}

	/**
	 * Picks exactly one callback per packet, tested in the order alive, byebye, update, discover;
	 * a packet matching none is treated as a search response.
	 */
	private void performSSDPListener (SSDPPacket packet) {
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

	/**
	 * Each of the SSDP perform methods below uses the same locked loop, isolating listener
	 * failures as performHTTP does.
	 */
	private void performSSDPAlive (SSDPPacket packet) {
		SSDPListener sl;
		synchronized (_ssdpListenerList) {
			for (int i = 0; i < _ssdpListenerList.size(); i++) {
				sl = (SSDPListener) _ssdpListenerList.get(i);
				try {
					sl.ssdpAliveReceived(packet);
				}
				catch(Throwable t) {
					log.severe(
							"The DeviceNotify listener raised an unexpected "
							+ "exception\n" + t.getMessage());
				}
			}
		}
	}

	private void performSSDPByeBye(SSDPPacket packet)
	{
		SSDPListener sl;
		synchronized (_ssdpListenerList)
		{
			for (int i = 0; i < _ssdpListenerList.size(); i++)
			{
				sl = (SSDPListener) _ssdpListenerList.get(i);
				try
				{
					sl.ssdpByebyeReceived(packet);
				} catch (Throwable t)
				{
					log.severe("The DeviceNotify listener raised an unexpected exception\n" + t.getMessage());
				}
			}
		}
	}

	private void performSSDPUpdate(SSDPPacket packet)
	{
		SSDPListener sl;
		synchronized (_ssdpListenerList)
		{
			for (int i = 0; i < _ssdpListenerList.size(); i++)
			{
				sl = (SSDPListener) _ssdpListenerList.get(i);
				try
				{
					sl.ssdpUpdateReceived(packet);
				} catch (Throwable t)
				{
					log.severe("The DeviceNotify listener raised an unexpected exception\n" + t.getMessage());
				}
			}
		}

	}

	private void performSSDPMSearch(SSDPPacket packet) {
		SSDPListener sl;
		synchronized (_ssdpListenerList) {
			for (int i = 0; i < _ssdpListenerList.size(); i++) {
				sl = (SSDPListener) _ssdpListenerList.get(i);
				try {
					sl.ssdpMSearchReceived(packet);
				}
				catch (Throwable t) {
					log.severe("The DeviceNotify listener raised an unexpected exception\n" + t.getMessage());
				}
			}
		}
	}

	private void performSSDPSearchResponse(SSDPPacket packet) {
		SSDPListener sl;
		synchronized (_ssdpListenerList) {
			for (int i = 0; i < _ssdpListenerList.size(); i++) {
				sl = (SSDPListener) _ssdpListenerList.get(i);
				try {
					sl.ssdpSearchResponseReceived(packet);
				}
				catch(Throwable t) {
					log.severe("The DeviceSearchResponse listener raised an unexpected exception\n" + t.getMessage());
				}
			}
		}
	}

}
