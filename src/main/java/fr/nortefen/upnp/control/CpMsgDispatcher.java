/*
 * Drains a queue of CpMessage items on its own thread and routes each request by type. GENA
 * requests go straight to the ControlPoint. HTTP NOTIFY requests are wrapped as GENA events,
 * handed to the thread pool and answered OK, while other HTTP requests are answered as bad
 * requests. SSDP packets go to the ControlPoint together with the binding they came through. The
 * loop ends only when interrupted while waiting.
 */
package fr.nortefen.upnp.control;

import fr.nortefen.network.ServerRequest;
import fr.nortefen.network.gena.GenaRequest;
import fr.nortefen.network.http.HTTPRequest;
import fr.nortefen.network.ssdp.SSDPPacket;
import fr.nortefen.upnp.ControlPoint;
import fr.nortefen.upnp.constants.UPnP;
import fr.nortefen.util.LinkedBlockingQueue;
import fr.nortefen.util.ReusableThread;
import fr.nortefen.util.ThreadPool;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CpMsgDispatcher extends ReusableThread
{
  public static final Logger log = Logger.getLogger(CpMsgDispatcher.class.getName());

  private ControlPoint             _ctrlp;
  /**
   * Shared with whoever fills it; every element must be a CpMessage, since run casts each one.
   */
  private LinkedBlockingQueue      _pendingMessages;
  private ThreadPool               _threadPool;
  
  public CpMsgDispatcher (ControlPoint cp, LinkedBlockingQueue pm)
  {
    super(cp.getName()+" RequestsDispatcher");
    _ctrlp           = cp;
    _pendingMessages = pm;
    _threadPool   = UPnP.getThreadPool();
  }
  
  /**
   * Dispatches the pending messages until the thread is interrupted.
   */
  @Override
  public void run ()
  {
    try
    {
      while(true)
      {
        Thread.yield();
  
        // Blocks until a message arrives; an interrupt here ends the loop through the outer catch.
        CpMessage message = (CpMessage)_pendingMessages.take();
        final ServerRequest req = message.request;
        
        if(log.isLoggable(Level.FINEST))
          log.finest(req.toString());

        try
        {
          if (req instanceof GenaRequest)
          {
            GenaRequest gr = (GenaRequest)req; 
            // GENA event
            _ctrlp.treatGenaEvent(gr);
          }
          else if(req instanceof HTTPRequest)
          {
            final HTTPRequest httpReq = (HTTPRequest)req;
  
            if(httpReq.isNotifyRequest())
            {
              final GenaRequest genaReq = new GenaRequest(httpReq);
  
              // Event handling runs on the pool, so the OK reply and the socket close below don't
              // wait for it.
              _threadPool.execute("", new Runnable() {
                @Override
                public void run ()
                {
                  _ctrlp.treatGenaEvent(genaReq);
                }
              });
  
              httpReq.returnOK();
            }
            else // POST (control), M-POST (...?), GET (Presentation)
            {
              // Control point don't have to manage HTTP requests as a
              // UPnP device does.
              if(log.isLoggable(Level.FINE))
                log.fine("Received an incorrect HTTP request"+httpReq.toString());
              httpReq.returnBadRequest();
            }
  
            // Reached for every HTTP request, NOTIFY or not, after its reply has been sent.
            httpReq.getSocket().close();
          }
          else if(req instanceof SSDPPacket)
          {    
            SSDPPacket sr = (SSDPPacket)req;
            _ctrlp.treatSSDPEvent(message.source, sr);
          }
        } catch (Throwable e)
        {
          // Any Throwable from one message is logged with the message text, and the loop moves on
          // to the next message.
          log.log(Level.SEVERE, "The treatment of following message raised"+
                                     " an exception:\n"+
                                     "<**MESSAGE**>\n"+req.toString(), e);
        }
      }// Wait the next message
    }
    catch (InterruptedException e)
    {
      log.finer("Requests Dispatcher thread <"+
                         getThreadName()+">"+
                         " interrupted.");
    }
  }
}
