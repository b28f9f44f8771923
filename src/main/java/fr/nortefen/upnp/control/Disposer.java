/*
 * Runs a background loop that repeatedly asks the control point to drop expired devices. The
 * interval is read again on each cycle, and the loop ends only when the thread is interrupted.
 */
package fr.nortefen.upnp.control;

import fr.nortefen.upnp.ControlPoint;
import fr.nortefen.util.ReusableThread;

import java.util.logging.Logger;

public class Disposer extends ReusableThread {
	public static final Logger log = Logger.getLogger(Disposer.class.getName()); 
	private ControlPoint ctrlPoint;
	
	// The Thread constructor parameter name is the one of the controlPoint	
	public Disposer(ControlPoint ctrlPoint){
		super(ctrlPoint.getName()+" Disposer");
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
				long monitoringInterval = ctrlPoint.getExpiredDeviceMonitoringInterval();
				
		    	// The interval is in seconds, so a value of 30 sleeps 30000 ms before each
		    	// cleanup.
		    	Thread.sleep(monitoringInterval*1000);			
				ctrlPoint.cleanupExpired();
			}
		}
		catch (InterruptedException e) {
			log.fine("The Disposer thread "+this.getThreadName()+" is closed");
		}// catch
	}// run
	

}
