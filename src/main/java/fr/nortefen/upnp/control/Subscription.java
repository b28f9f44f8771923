/*
 * Holds the state of one event subscription to a service: its id, timeout, time stamp and an event
 * sequence number that wraps to 0 at GENA.SEQ_UPPER_LIMIT.
 */
package fr.nortefen.upnp.control;

import fr.nortefen.upnp.Service;
import fr.nortefen.upnp.constants.GENA;

public class Subscription {
	public final Service service;
	public String id;
	public long timeout;
	public long timeStamp;
	private long sequence;
	
	public Subscription(Service service) {
		this.service 	 = service;
		this.id          = "";
		this.timeout     = 0;
		this.timeStamp   = 0;
		// The value -1 marks that no event has arrived yet, so the first incrementSEQ yields 0.
		this.sequence  = -1;
	}
	public long getSEQ() {
		return sequence;
	}
	
	public void incrementSEQ() {
		sequence++;
		if (sequence >= GENA.SEQ_UPPER_LIMIT)
			sequence = 0;
	}
	
	public void setSEQ(long val) {
		if (val >= GENA.SEQ_UPPER_LIMIT)
			sequence = val % GENA.SEQ_UPPER_LIMIT;
		else 
			sequence = val;
	}// setSEQ
}// class Subscription
