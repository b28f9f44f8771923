/*
 * Holds Service objects in a list and finds them by linear scans: by service ID text, by control
 * URL or by event subscription URL, each returning the first match or null. filter copies the
 * services whose type matches into a new list.
 */
package fr.nortefen.upnp.util;

import fr.nortefen.upnp.Service;

import java.util.ArrayList;
import java.util.Collection;

public class ServiceList extends ArrayList {
	private static final long serialVersionUID = 3596132068230955193L;

	public ServiceList() {
		super();
	}

	public ServiceList(Collection c) {
		super(c);
	}

	/**
	 * Compares the string form of each service ID to serviceId exactly; if two entries share an
	 * ID, the earlier one wins.
	 */
	public Service get(String serviceId) {
		Service s = null;
		for (int i = 0; i < size(); i++) {
			s = (Service) get(i);
			if (s.getServiceID().toString().equals(serviceId)) {
				return s;
			}
		}
		return null;
	}

	public boolean contains(Service s) {
		return super.contains(s);
	}

	public boolean contains(String serviceId) {
		Service s = null;
		for (int i = 0; i < size(); i++) {
			s = (Service) get(i);
			if (s.getServiceID().toString().equals(serviceId)) {
				return true;
			}
		}
		return false;
	}

	public Service findByControlURL(String controlURL) {
		Service service = null;
		for (int i = 0; i < size(); i++) {
			service = (Service) get(i);
			if (service.getControlURL().equals(controlURL)) {
				return service;
			}
		}
		return null;
	}

	public Service findByEventURL(String eventSU) {
		Service service = null;
		for (int i = 0; i < size(); i++) {
			service = (Service) get(i);
			if (service.getEventSubURL().equals(eventSU)) {
				return service;
			}
		}
		return null;
	}

	/**
	 * Casting here makes reading a non-Service element throw ClassCastException.
	 */
	public Object get(int i) {
		return (Service) super.get(i);
	}

	/**
	 * Builds a new list and leaves this one unchanged; because isType accepts any version at or
	 * above the one asked for, filter("schemas-upnp-org", "SwitchPower", 1) also keeps a version 2
	 * service.
	 */
	public ServiceList filter(String domain, String type, int version) {
		ServiceList result = new ServiceList();
		for (int i = 0; i < size(); i++) {
			Service s = (Service) this.get(i);
			if (s.getServiceType().isType(domain, type, version)) {
				result.add(s);
			}
		}
		return result;
	}

}
