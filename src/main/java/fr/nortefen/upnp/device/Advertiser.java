/*
 * Re-announces the server forever on its own thread: each pass waits a random delay derived from
 * the lease time, then calls announce(), until an interrupt ends the loop.
 */
package fr.nortefen.upnp.device;

import fr.nortefen.upnp.DeviceServer;
import fr.nortefen.util.ReusableThread;
import fr.nortefen.util.TimeUtils;

import java.util.logging.Logger;

public class Advertiser extends ReusableThread {

	public final static Logger log = Logger.getLogger(Advertiser.class.getName());
	private DeviceServer _server;

	public Advertiser (DeviceServer server) {
		super("Advertiser " + server.getName());
		_server = server;
	}

	public void run () {
		/* Waiting and periodic re- advertisement */
		try {
			while(true) {
				// The lease time is multiplied by 1000 before the wait, so a lease of 1800 becomes
				// 1800000.
				TimeUtils.waitRandom(_server.getLeaseTime()*1000);
				_server.announce();
			}
		}
		catch (InterruptedException ie) {
			log.fine("The Advertiser thread "+getThreadName()+" is closed");
		}
	}
}
