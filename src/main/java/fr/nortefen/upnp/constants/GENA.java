/*
 * Holds GENA header names, level URIs and the multicast group addresses and port used for events.
 * getAddress picks the group from the local bind address: the IPv6 group, which setIPv6Address can
 * change at any time, for an IPv6 bind address, and otherwise the fixed IPv4 group.
 */
package fr.nortefen.upnp.constants;

import fr.nortefen.network.HostNetworkInterface;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class GENA {

    public static final int SUB_REQUEST_TIMEOUT = 30000; // in milliseconds

    /**
     * Equals 2^32 − 1, the largest value an unsigned 32-bit counter can hold.
     */
    public static final long SEQ_UPPER_LIMIT = 4294967295L;

    public static final String SVCID = "SVCID";
    public static final String SID = "SID";
    public static final String SEQ = "SEQ";
    public static final String CALLBACK = "CALLBACK";
    public static final String TIMEOUT = "TIMEOUT";

    public static final String LVL = "LVL";
    public static String LVL_EMERGENCY = "upnp:/emergency";
    public static String LVL_FAULT = "upnp:/fault";
    public static String LVL_WARNING = "upnp:/warning";
    public static String LVL_INFO = "upnp:/info";
    public static String LVL_DEBUG = "upnp:/debug";
    public static String LVL_GENERAL = "upnp:/general";

    public static final String IPV6_LINK_LOCAL_ADDRESS = "FF02::C";
    public static final String IPV6_SUBNET_ADDRESS = "FF03::C";
    public static final String IPV6_ADMINISTRATIVE_ADDRESS = "FF04::C";
    public static final String IPV6_SITE_LOCAL_ADDRESS = "FF05::C";
    public static final String IPV6_GLOBAL_ADDRESS = "FF0E::C";

    public static final int PORT = 7900;

    private static final String IPV4_ADDRESS = "239.255.255.246";
    /**
     * Static initialisers run in textual order, so this field is set before the static block
     * assigns the same link-local value again.
     */
    private static String IPV6_ADDRESS = GENA.IPV6_LINK_LOCAL_ADDRESS;
    static {
        setIPv6Address(GENA.IPV6_LINK_LOCAL_ADDRESS);
    }

    public static final InetAddress getAddress(InetAddress localBindAddress) {
        try {
            if (HostNetworkInterface
                .isIPv6Address(localBindAddress)) {
                return GENA.getIPv6InetAddress();
            }
            return InetAddress.getByName(IPV4_ADDRESS);
        } catch (UnknownHostException e) {
            // A failed lookup gives null, so callers must check the result.
            return null;
        }
    }

    public static final void setIPv6Address(String ipv6Address) {
        GENA.IPV6_ADDRESS = ipv6Address;
    }

    public static final String getIPv6Address() {
        return GENA.IPV6_ADDRESS;
    }

    public static final String getIPv4Address() {
        return GENA.IPV4_ADDRESS;
    }

    private static InetAddress getIPv6InetAddress() {
        try {
            // Reads the current address on each call, so a later setIPv6Address takes effect on
            // the next getAddress.
            return InetAddress.getByName(GENA.getIPv6Address());
        } catch (UnknownHostException e) {
            return null;
        }
    }

}
