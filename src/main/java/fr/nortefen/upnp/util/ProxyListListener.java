package fr.nortefen.upnp.util;

/**
 * Listener notified of changes in a list of location proxies
 * 
 */
public interface ProxyListListener {

	public void proxyAdded(LocationProxy proxy);
	
	public void proxyChange(LocationProxy proxy);
	
	public void proxyRemoved(LocationProxy proxy, boolean bye);

}
