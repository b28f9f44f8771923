package fr.nortefen.network;

/**
 * Listens to the requests received by a Server
 */
public interface ServerListener {
	public void requestReceived(ServerRequest request);
}
