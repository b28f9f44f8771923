/*
 * Indexes GENA subscribers two ways: by a generated subscription id and by the USN of the service
 * they follow. Both maps are updated together on add and remove.
 */
package fr.nortefen.upnp.device;

import fr.nortefen.network.gena.Subscriber;
import fr.nortefen.upnp.Service;
import fr.nortefen.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class SubscriberMap {

	/**
	 * Keyed by service USN; each value lists that service's subscribers.
	 */
	private final Map _subscribersByService = new HashMap();
	private final Map _subscribersById = new HashMap();

	public void addSubscriber(Subscriber subscriber) {
		String id;
		// Draws UUIDs until one is unused, so each id maps to one subscriber; it overwrites any
		// sid the subscriber already had.
		do {
			id = StringUtils.createUUID();
		}
		while (_subscribersById.containsKey(id));
		subscriber.sid = id;
		_subscribersById.put(id, subscriber);
		List list = get(subscriber.service);
		if (list == null)
		{
			list = new ArrayList();
			_subscribersByService.put(subscriber.service.getUSN(), list);
		}
		// The contains check keeps a subscriber from appearing twice in its service list.
		if (!list.contains(subscriber))
			list.add(subscriber);
		subscriber.renew();
	}

	public Subscriber get(String subscriberId) {
		return (Subscriber) _subscribersById.get(subscriberId);
	}

	public List get(Service service) {
		return (List) _subscribersByService.get(service.getUSN());
	}

	public void removeSubscriber(Subscriber subscriber) {
		_subscribersById.remove(subscriber.sid);
		List list = get(subscriber.service);
		if (list != null)
		{
			for (ListIterator i = list.listIterator(); i.hasNext();)
			{
				Subscriber s = (Subscriber) i.next();
				// Matches by identity, not equals. A service list left empty is dropped, so
				// get(service) then returns null rather than an empty list.
				if (s == subscriber)
					i.remove();
			}
		}
		if (list != null && list.isEmpty())
			_subscribersByService.remove(subscriber.service.getUSN());
	}
}
