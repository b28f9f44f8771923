/*
 * Runs a background loop that periodically tells the control point to renew its event
 * subscriptions. The interval is read again before each sleep, so a changed value applies from the
 * next cycle.
 */
package fr.nortefen.upnp.control;

import fr.nortefen.upnp.ControlPoint;
import fr.nortefen.util.ReusableThread;

import java.util.logging.Logger;

public class RenewSubscriber  extends ReusableThread {
	public static final Logger log = Logger.getLogger(RenewSubscriber.class.getName()); 
	private ControlPoint ctrlPoint;
	
	// The Thread constructor parameter name is the one of the controlPoint	
	public RenewSubscriber(ControlPoint ctrlPoint){
		super(ctrlPoint.getName()+" Renew Subscriber");
		setControlPoint(ctrlPoint);
	}

	public void setControlPoint(ControlPoint controlPoint) {
		ctrlPoint = controlPoint;
	}
	
	public ControlPoint getControlPoint() {
		return ctrlPoint;
	}
	
	public void run() {
		ControlPoint ctrlPoint = getControlPoint();

		try {
			for (;;) {
				long renewalInterval = ctrlPoint.getSubscriptionRenewalInterval();
				
		    	// Seconds become milliseconds here: an interval of 60 waits 60000 ms before the
		    	// renewal.
		    	Thread.sleep(renewalInterval*1000);
				ctrlPoint.renewSubscription();
			}
		}
		catch (InterruptedException e) {
			// An interrupt during the sleep is what ends the loop.
			log.fine("The Renewsubscriber thread "+this.getThreadName()+" is closed");
		}// catch
	}// run
}
