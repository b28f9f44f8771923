/*
 * Opens and owns the four listening servers a control point needs on one network interface: a GENA
 * HTTP server, a GENA multicast listener, an SSDP notification listener and an SSDP search server.
 * open tries the interface's usable addresses in turn and keeps the first one where all four
 * start, registering this object as listener on each. requestReceived then forwards every request
 * to the ControlPoint with this binding as its source. postSearchRequest sends only between a
 * successful open and close.
 */
package fr.nortefen.upnp.control;

import fr.nortefen.network.HostNetworkInterface;
import fr.nortefen.network.ServerListener;
import fr.nortefen.network.ServerRequest;
import fr.nortefen.network.gena.GenaStateVarServer;
import fr.nortefen.network.http.HTTPServer;
import fr.nortefen.network.ssdp.SSDPNotificationCPServer;
import fr.nortefen.network.ssdp.SSDPSearchCPServer;
import fr.nortefen.upnp.ControlPoint;
import fr.nortefen.upnp.constants.GENA;
import fr.nortefen.upnp.constants.SSDP;
import fr.nortefen.upnp.constants.UPnP;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.logging.Logger;

public class ControlPointBinding implements ServerListener
{
  public static final Logger log = Logger.getLogger(ControlPointBinding.class.getName());

  /**
   * Starting port for the GENA HTTP server; open moves it past busy ports and leaves it at the
   * port actually bound.
   */
  protected int _genaPort;
  protected int _ssdpListeningPort;
  protected final ControlPoint _cp;
  protected final NetworkInterface _ni;
  /**
   * Set only when open succeeds and reset to null by close, so it is null whenever the binding is
   * not running.
   */
  protected InetAddress _bindingAddress;

  private HTTPServer          _genaHttpSocket;
  private SSDPNotificationCPServer _ssdpNotifySocket;
  private SSDPSearchCPServer       _ssdpSearch;
  private GenaStateVarServer   _genaMulticastSocket;
  
  private boolean _isRunning;
  
  public ControlPointBinding (ControlPoint cp, int genaPort, int ssdpPort, NetworkInterface ni)
  {
    _cp              = cp;
    _genaPort        = genaPort;
    _ssdpListeningPort = ssdpPort;
    
    // Network interface
    _bindingAddress = null;
    _ni = ni;

    _genaHttpSocket         = null;
    _genaMulticastSocket    = null;
    _ssdpNotifySocket       = null;
    _ssdpSearch             = null;

    _isRunning = false;
  }

  public ControlPoint getControlPoint ()
  {
    return _cp;
  }
  
  public synchronized InetAddress getBindingAddress ()
  {
    return _bindingAddress;
  }

  public synchronized int getGenaPort ()
  {
    return _genaPort;
  }

  public synchronized int getSSDPPort ()
  {
    return _ssdpListeningPort;
  }

  public NetworkInterface getNetworkInterface ()
  {
    return _ni;
  }

  @Override
  public void requestReceived (ServerRequest req)
  {
    // Every server's request arrives here and is tagged with this binding, so the ControlPoint
    // gets the interface it came through.
    _cp.requestReceived(this, req);
  }
  
  /**
   * This method must be called by the ControlPoint to open the binding
   */
  public synchronized boolean open ()
  {
    if (_isRunning)
      return false;

    Enumeration inetAddress;
    InetAddress address;

    // Stops at the first usable address where every server starts; on a failed address the private
    // open has already closed what it started.
    for (inetAddress = _ni.getInetAddresses();
         inetAddress.hasMoreElements() && !_isRunning; )
    {
      address = (InetAddress)inetAddress.nextElement();
      if (HostNetworkInterface.isUsableAddress(address))
        if (open(address))
          return true;
    }

    return false;
  }

  /**
   * Opens all the sockets of the binding on the given address
   */
  private boolean open (InetAddress ia)
  {
    try
    {
      int attempt = 0, maxAttempt = UPnP.SERVER_TRY_COUNT;
      // http port 
      _genaHttpSocket = new HTTPServer("", ia, _genaPort, UPnP.getThreadPool());

      // Find a valid port number.
      do
      {
        // Each pass moves the server to the current port and advances _genaPort before start is
        // tried, so after a success the field is one past the bound port. Starting at 5000 with
        // that port free, the loop ends at 5001 and the decrement below restores 5000.
        _genaHttpSocket.changePort(_genaPort);
      
        _genaHttpSocket.changeThreadName(
            _cp.getName()+" Gena server on "+ia+":"+_genaPort+
            " via ni: "+_ni.getName());
        attempt++;
        _genaPort++;
      
        if(maxAttempt < attempt)
          throw new Exception("Could not open the Gena http socket for ports "+
              "between "+(_genaPort-1-maxAttempt)+" and "+(_genaPort-1));
      }
      while(!_genaHttpSocket.start());
      _genaPort--;
      _genaHttpSocket.addRequestListener(this);

      // Unlike the two port searches, the multicast and notification listeners get no retry; a
      // failed start abandons this address.
      _genaMulticastSocket = new GenaStateVarServer(_cp.getName()+" Gena notification on "+
          GENA.getAddress(ia)+":"+GENA.PORT+
          " via ni: "+_ni.getName(), 
          ia);
      _genaMulticastSocket.addRequestListener(this);
      if(!_genaMulticastSocket.start())
        throw new Exception("Could not open Gena updates (multicast) socket");

      _ssdpNotifySocket = new SSDPNotificationCPServer(_cp.getName()+" SSDP notification on "+
          SSDP.getAddress(ia)+":"+SSDP.PORT+
          " via ni: "+_ni.getName(), 
          ia);
      _ssdpNotifySocket.addRequestListener(this);
      if(!_ssdpNotifySocket.start())
        throw new Exception("Could not open ssdp notify listener socket");

      attempt = 0;
      do
      {
        try
        {
          // A constructor failure is swallowed so the next port is tried; the loop repeats while
          // no server exists or start returns false.
          _ssdpSearch = new SSDPSearchCPServer("", ia, _ssdpListeningPort, _ni);
          _ssdpSearch.changeThreadName(
              _cp.getName()+" Search server on "+ia+":"+_ssdpListeningPort+
              " via ni: "+_ni.getName());
        }
        catch (IOException e)
        {
        }
        attempt++;
        _ssdpListeningPort++;
      
        if(attempt > maxAttempt)
          throw new Exception("Could not open ssdp search sockets for ports "+
              "between "+(_ssdpListeningPort-1-maxAttempt)+" and "+(_ssdpListeningPort-1));
      }
      while(_ssdpSearch == null || !_ssdpSearch.start());
      _ssdpListeningPort--;
      _ssdpSearch.addRequestListener(this);

      log.info("Successfully opened binding on address "+ia+
                     " gena port: "+_genaPort+
                     " ssdp port: "+_ssdpListeningPort);

      _isRunning = true;
      _bindingAddress = ia;
      
      return true;      
    }
    catch (Exception e)
    {
      // close releases whatever servers this attempt already started and leaves the binding not
      // running, so the caller can try the next address.
      close();
      log.warning("Could not open binding on address "+ia+"\n"+
                         e.getMessage());
      return false;
    }
  }

  /**
   * Close the binding.
   */
  public synchronized void close ()
  {
    if(_genaMulticastSocket != null)
      _genaMulticastSocket.stop();
    if(_genaHttpSocket != null)
      _genaHttpSocket.stop();
    if(_ssdpNotifySocket != null)
      _ssdpNotifySocket.stop();
    if(_ssdpSearch != null)
      _ssdpSearch.stop();

    // Servers are stopped but their references are kept; only the address and the running flag are
    // reset.
    _bindingAddress  = null;

    _isRunning = false;
  }

  /**
   * Check if the binding is running.
   */
  public synchronized boolean isRunning ()
  {
    return _isRunning;
  }

  /**
   * Test if the address is an IPv4 address (4 bytes).
   */
  public synchronized boolean isIPv4 ()
  {
    return HostNetworkInterface.isIPv4Address(_bindingAddress);
  }

  /**
   * Test if the address is an IPv6 address (16 bytes).
   */
  public synchronized boolean isIPv6 ()
  {
    return HostNetworkInterface.isIPv6Address(_bindingAddress);
  }

  /**
   * Post a search request on the SSDP search socket, if the binding is connected.
   */
  public synchronized void postSearchRequest (String st, int mx, int timeout)
  {
    // Requires both a bound address and the running flag; otherwise nothing is sent and only a
    // warning is logged.
    if (_bindingAddress != null && _isRunning)
      _ssdpSearch.postSearch(st, mx, timeout);
    else
      log.warning("Could not post the M-SEARCH request, the binding is not connected");
  }
}
