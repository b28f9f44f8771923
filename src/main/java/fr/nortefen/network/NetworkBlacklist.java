package fr.nortefen.network;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

/**
 * The interfaces and addresses that the stack must not use: each rule is an
 * interface name or an address
 */
public class NetworkBlacklist {

	private final List _rules = new ArrayList();

	public void add(String rule) {
		if (rule.trim().length() != 0)
			_rules.add(rule.trim());
	}

	public boolean isBlacklisted(NetworkInterface ni) {
		return _rules.contains(ni.getName());
	}

	public boolean isBlacklisted(InetAddress address) {
		String host = address.getHostAddress();
		int scope = host.indexOf('%');
		return _rules.contains(scope < 0 ? host : host.substring(0, scope));
	}
}
