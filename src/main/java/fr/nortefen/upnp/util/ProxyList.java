/*
 * A list of LocationProxy objects with typed accessors; each accessor casts its element, so any
 * other element type makes it throw ClassCastException. filter returns a new list holding the
 * proxies that advertise the given UDN, and getUsnSet merges the advertised USNs of every proxy
 * into one set.
 */
package fr.nortefen.upnp.util;

import java.util.ArrayList;
import java.util.Collection;

public class ProxyList extends ArrayList {
	
	private static final long serialVersionUID = 8418679814363034439L;

	public ProxyList() {
		super();
	}
	
	public ProxyList(Collection le) {
		super(le);
	}

	public ProxyList filter(String udn) {
		ProxyList pl = new ProxyList();
		for (int i = 0; i < size(); i++) {
			LocationProxy dp = getProxy(i);
			if (dp.getAdvertisedUdns().contains(udn)) 
				pl.add(dp);
		}
		return pl;
	}

	public UsnSet getUsnSet() {
		UsnSet usns = new UsnSet();
		for (int i = 0; i < size(); i++) {
			LocationProxy dp = getProxy(i);
			UsnSet mySet = dp.getAdvertisedUsns();
			usns.addAll(mySet);
		}
		return usns;
	}
	
	/**
	 * first and last return null on an empty list instead of throwing.
	 */
	public LocationProxy first() {
		if (size() == 0) return null;
		return (LocationProxy)super.get(0);
	}
	
	public LocationProxy getProxy(int index) {
		return (LocationProxy)super.get(index);
	}
	
	public LocationProxy last() {
		if (size() == 0) return null;
		return (LocationProxy)super.get(size()-1);
	}
	
}
