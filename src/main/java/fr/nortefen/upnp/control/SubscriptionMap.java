/*
 * Indexes the same Subscription objects both by service USN and by subscription id. Every method
 * is synchronized, so both maps change together.
 */
package fr.nortefen.upnp.control;

import fr.nortefen.upnp.Service;

import java.util.HashMap;
import java.util.Map;

public class SubscriptionMap {
	private final Map _subscriptionsByService = new HashMap(); // Map<upnp::USN,Subscription>
	private final Map _subscriptionsById = new HashMap();
	
	/**
	 * Reuses the service's existing Subscription and stamps it with the current time. When the id
	 * changes, the old id key is dropped, so a lookup by the old id then returns null.
	 */
	public synchronized void renewSubscription(Service service,long timeout,String id) {
		Subscription sub = getSubscription(service);
		if (sub != null && !sub.id.equals(id)) {
			_subscriptionsById.remove(sub.id);
		}		
		if (sub == null)
			sub = new Subscription(service);
		sub.timeStamp = System.currentTimeMillis();
		sub.timeout = timeout;
		sub.id = id;
		
		_subscriptionsByService.put(service.getUSN(),sub);
		_subscriptionsById.put(sub.id,sub);
	}// renewSubscription
	
	public synchronized Subscription getSubscription(Service service) {
		return (Subscription) _subscriptionsByService.get(service.getUSN());
	}

	public synchronized Subscription getSubscription(String id) {
		return (Subscription) _subscriptionsById.get(id);
	}

	
	public synchronized boolean isSubscribed(Service service) {
		return getSubscription(service) != null;
	}
	
	/**
	 * Both keys are removed together; a service with no subscription is ignored.
	 */
	public synchronized void removeSubscription(Service service) {
		Subscription r = getSubscription(service);
		if (r != null) {
			// Remove both instances.
			_subscriptionsById.remove(r.id);
			_subscriptionsByService.remove(service.getUSN());
		}
	}
}// class SubscriptionMap
