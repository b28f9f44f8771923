/*
 * Picks the local interfaces and addresses the stack works on, using three static switches and a
 * replaceable NetworkBlacklist. getValidNetworkInterface walks every interface and keeps the ones
 * that are up, not blacklisted by name, and have at least one address that isUsableAddress
 * accepts. The switches and the filter are shared static state read on every call, so a change
 * affects only later calls. getHostURL turns a chosen address into an http URL.
 */
package fr.nortefen.network;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Chooses the network interfaces and addresses that the stack uses
 */
public class HostNetworkInterface {

	/**
	 * If both IPv4-only and IPv6-only are true, no address passes isUsableAddress.
	 */
	public static boolean USE_ONLY_IPV4_ADDR = false;
	public static boolean USE_ONLY_IPV6_ADDR = false;
	public static boolean USE_LOOPBACK_ADDR = false;

	private static NetworkBlacklist _filter = new NetworkBlacklist();

	public static void setNetworkFilter(NetworkBlacklist filter) {
		_filter = filter;
	}

	/**
	 * @return the interfaces that are up, not blacklisted, and hold a usable
	 *         address
	 */
	public static List getValidNetworkInterface() throws SocketException {
		List list = new ArrayList();
		Enumeration nis = NetworkInterface.getNetworkInterfaces();
		while (nis != null && nis.hasMoreElements()) {
			NetworkInterface ni = (NetworkInterface) nis.nextElement();
			// The name blacklist is checked before any address, so a blacklisted interface is
			// dropped even if its addresses would pass.
			if (!ni.isUp() || _filter.isBlacklisted(ni))
				continue;
			Enumeration ads = ni.getInetAddresses();
			while (ads.hasMoreElements()) {
				if (isUsableAddress((InetAddress) ads.nextElement())) {
					list.add(ni);
					// The break stops the address loop after the first match, so an interface is
					// listed once even with several usable addresses.
					break;
				}
			}
		}
		return list;
	}

	public static boolean isUsableAddress(InetAddress address) {
		if (USE_ONLY_IPV4_ADDR && !isIPv4Address(address))
			return false;
		if (USE_ONLY_IPV6_ADDR && !isIPv6Address(address))
			return false;
		if (address.isLoopbackAddress() && !USE_LOOPBACK_ADDR)
			return false;
		return !_filter.isBlacklisted(address);
	}

	public static boolean isIPv4Address(InetAddress address) {
		return address instanceof Inet4Address;
	}

	public static boolean isIPv6Address(InetAddress address) {
		return address instanceof Inet6Address;
	}

	public static String getHostURL(InetAddress address, int port, String path) {
		String host = address.getHostAddress();
		if (isIPv6Address(address)) {
			int scope = host.indexOf('%');
			host = "[" + (scope < 0 ? host : host.substring(0, scope)) + "]";
		}
		return "http://" + host + ":" + port + path;
	}

	public static String fullName(NetworkInterface ni) {
		return ni.getName() + " (" + ni.getDisplayName() + ")";
	}
}
