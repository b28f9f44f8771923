package fr.nortefen.upnp.control;

import fr.nortefen.upnp.Service;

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
		this.sequence  = -1;
	}
	public long getSEQ() {
		return sequence;
	}
	
	public void incrementSEQ() {
		sequence++;
		if (sequence >= 4294967295L)
			sequence = 0;
	}
	
	public void setSEQ(long val) {
		if (val >= 4294967295L)
			sequence = val % 4294967295L;
		else 
			sequence = val;
	}// setSEQ
}// class Subscription
