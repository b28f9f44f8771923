package fr.nortefen.upnp.control;

import fr.nortefen.network.ServerRequest;

/**
 * Keeps a received request together with the binding it was received from.
 */
public class CpMessage
{
  /**
   * The binding the request arrived on, passed on with SSDP packets to treatSSDPEvent.
   */
  public ControlPointBinding source;
  public ServerRequest      request;

  public CpMessage (ControlPointBinding b, ServerRequest s)
  {
    source = b;
    request = s;
  }
}
