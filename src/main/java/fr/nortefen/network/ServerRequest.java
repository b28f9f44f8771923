package fr.nortefen.network;

/**
 * A request received by a Server and handed to its listeners
 * 
 * @see Server
 * @see ServerListener
 */
public interface ServerRequest {
}
