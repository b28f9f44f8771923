/*
 * Supplies SSDP addressing and search-target matching. getAddress picks the multicast group by the
 * family of the local binding address; for IPv6 it uses a replaceable address first taken from
 * GENA. ST tests whether an M-SEARCH target asks for every device, the root device, one UDN, or a
 * device or service type.
 */
package fr.nortefen.upnp.constants;

import fr.nortefen.upnp.util.DeviceType;
import fr.nortefen.upnp.util.FormatException;
import fr.nortefen.upnp.util.ServiceType;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SSDP {

    public static final int PORT = 1900;

    private static final String IPV4_ADDRESS = "239.255.255.250";
    private static String IPV6_ADDRESS = GENA.IPV6_LINK_LOCAL_ADDRESS;

    public static final InetAddress getAddress(InetAddress localBindAddress) {
        try {
            if (fr.nortefen.network.HostNetworkInterface
                .isIPv6Address(localBindAddress)) {
                return InetAddress.getByName(IPV6_ADDRESS);
            }
            return InetAddress.getByName(IPV4_ADDRESS);
        } catch (UnknownHostException e) {
            // A name that does not resolve gives null rather than an exception, so callers receive
            // null.
            return null;
        }
    }

    public static final void setIPv6Address(String ipv6Address) {
        SSDP.IPV6_ADDRESS = ipv6Address;
    }

    /**
     * The search targets of an M-SEARCH
     */
    public static class ST {

        public static final String ALL_DEVICE = "ssdp:all";
        public static final String ROOT_DEVICE = "upnp:rootdevice";

        public static final boolean isAllDevice(String st) {
            return ALL_DEVICE.equals(st);
        }

        public static final boolean isRootDevice(String st) {
            return ROOT_DEVICE.equals(st);
        }

        public static final boolean isUUIDDevice(String st, String udn) {
            // Plain string equality: st must match the udn exactly, including case and any prefix.
            return st.equals(udn);
        }

        /** true when st names this device type at the same or a lower version */
        public static final boolean isDeviceType(String st, DeviceType deviceType) {
            try {
                // The check runs from the device's own type against the parsed target. A target
                // that is not a valid type string counts as no match.
                return deviceType.isType(new DeviceType(st));
            } catch (FormatException e) {
                return false;
            }
        }

        /** true when st names this service type at the same or a lower version */
        public static final boolean isServiceType(String st, ServiceType serviceType) {
            try {
                return serviceType.isType(new ServiceType(st));
            } catch (FormatException e) {
                return false;
            }
        }
    }
}
