/*
 * Holds the stack's defaults and its global configuration, which the static initialiser sets up
 * once when the class is first used. That block installs the JAXP XML parser and merges properties
 * with the youpi. prefix, first from a file and then from system properties. From these it applies
 * the log level, log file and network blacklist, and it then forces IPv4-only addressing.
 * setEnable, setDisable and isEnabled map the USE_ constants onto flags in HostNetworkInterface or
 * onto the SSDP IPv6 multicast scope, and getThreadPool lazily shares one thread pool that is
 * rebuilt after shutdown.
 */
package fr.nortefen.upnp.constants;

import fr.nortefen.network.HostNetworkInterface;
import fr.nortefen.network.NetworkBlacklist;
import fr.nortefen.util.Logging;
import fr.nortefen.util.ThreadPool;
import fr.nortefen.xml.JaxpParser;
import fr.nortefen.xml.Parser;

import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class UPnP {

    public static final int DEFAULT_MSEARCH_MX = 3;
    public static final int DEFAULT_MSEARCH_COUNT = 2;
    public static final int DEFAULT_TTL = 2;
    public static final int DEFAULT_GENA_REPEAT_COUNT = 2;
    public static final int UDP_MESSAGE_BUFSIZE = 2048;

    public static final int DEFAULT_THREAD_POOL_SIZE = 150;

    public static final int DEFAULT_CP_GENA_PORT = 8108;
    public static final int DEFAULT_CP_SSDP_PORT = 8008;
    public static final int DEFAULT_CP_EXPIRED_DEVICE_MONITORING_INTERVAL = 60;
    public static final int DEFAULT_CP_SUBSCRIPTION_RENEWAL_INTERVAL = 30 * 60; // 1800s
    public static final String DEFAULT_CP_EVENT_CALLBACK_URI = "/eventCallback";
    public static final String DEFAULT_CP_EVENT_SUB_URI = "/eventSub/";
    public static final String DEFAULT_CP_CONTROL_URI = "/control/";

    public static final int DEFAULT_DS_HTTP_PORT = 4004;
    public static final int DEFAULT_DS_LEASE_TIME = 60 * 60; // 3600s
    public static final String DEFAULT_DS_LOCATION_PATH_PREFIX = "DeviceDescription_";
    public static final String DEFAULT_DS_LOCATION_PATH_SUFFIX = ".xml";

    public static final int SERVER_TRY_COUNT = 100;
    public static final int DEFAULT_EXPIRED_DEVICE_EXTRA_TIME = 20;
    public static final int DEFAULT_DEVICE_LEASE_TIME = 1800;
    public static final int DEFAULT_SUBSCRIPTION_TIMEOUT = 3600;
    public static final int DEVICE_DESCRIPTION_TIMEOUT = 5000; // 5 seconds
    public static final String NAME = "Youpi";
    public static final String VERSION = "1.1";

    public static final String DEFAULT_PROPERTY_FILE = "youpi.prop";
    public static final String YOUPI_PROP_PREFIX = "youpi.";
    public static final String BLACKLIST_PROPERTY = YOUPI_PROP_PREFIX + "blacklist";
    private static final String LOG_LEVEL_PROPERTY = YOUPI_PROP_PREFIX + "log.level";
    private static final String LOG_FILE_PROPERTY = YOUPI_PROP_PREFIX + "log.file";

    /**
     * Holds only keys with the youpi. prefix; it is declared before the static block, so it
     * already exists when the block fills it.
     */
    private static final Properties youpiProperties = new Properties();

    public static final int USE_ONLY_IPV6_ADDR = 1;

    public static final int USE_LOOPBACK_ADDR = 2;

    public static final int USE_IPV6_LINK_LOCAL_SCOPE = 3;
    public static final int USE_IPV6_SUBNET_SCOPE = 4;
    public static final int USE_IPV6_ADMINISTRATIVE_SCOPE = 5;
    public static final int USE_IPV6_SITE_LOCAL_SCOPE = 6;
    public static final int USE_IPV6_GLOBAL_SCOPE = 7;

    public static final int USE_SSDP_SEARCHRESPONSE_MULTIPLE_INTERFACES = 8;

    public static final int USE_ONLY_IPV4_ADDR = 9;

    /**
     * Builds a server string; for example, os.name Linux and os.version 5.4 give "Linux/5.4
     * UPnP/1.1 " followed by NAME, a slash and VERSION.
     */
    public static final String getServerName() {
        // e.g. Windows NT/5.0 UPnP/1.1 product/version
        StringBuffer buff = new StringBuffer();

        String os_name = System.getProperty("os.name");
        String os_version = System.getProperty("os.version");

        buff.append(os_name);
        buff.append("/");
        buff.append(os_version);
        buff.append(" UPnP/1.1 ");
        buff.append(NAME);
        buff.append("/");
        buff.append(VERSION);
        return buff.toString();
    }

    /**
     * The IPv6 scope cases set SSDP's IPv6 address to the matching GENA group and set no boolean
     * flag, so isEnabled reports false for them.
     */
    public static final void setEnable(int stateType) {
        switch (stateType) {
            case UPnP.USE_ONLY_IPV6_ADDR:
                HostNetworkInterface.USE_ONLY_IPV6_ADDR = UPnP.enable;
                break;
            case UPnP.USE_LOOPBACK_ADDR:
                HostNetworkInterface.USE_LOOPBACK_ADDR = UPnP.enable;
                break;
            case UPnP.USE_IPV6_LINK_LOCAL_SCOPE:
                SSDP
                    .setIPv6Address(GENA.IPV6_LINK_LOCAL_ADDRESS);
                break;
            case UPnP.USE_IPV6_SUBNET_SCOPE:
                SSDP
                    .setIPv6Address(GENA.IPV6_SUBNET_ADDRESS);
                break;
            case UPnP.USE_IPV6_ADMINISTRATIVE_SCOPE:
                SSDP
                    .setIPv6Address(GENA.IPV6_ADMINISTRATIVE_ADDRESS);
                break;
            case UPnP.USE_IPV6_SITE_LOCAL_SCOPE:
                SSDP
                    .setIPv6Address(GENA.IPV6_SITE_LOCAL_ADDRESS);
                break;
            case UPnP.USE_IPV6_GLOBAL_SCOPE:
                SSDP
                    .setIPv6Address(GENA.IPV6_GLOBAL_ADDRESS);
                break;
            case UPnP.USE_ONLY_IPV4_ADDR:
                HostNetworkInterface.USE_ONLY_IPV4_ADDR = UPnP.enable;
                break;
            default:
                break;
        }
    }

    /**
     * Only the three address flags can be turned off; for any other value the call does nothing.
     */
    public static final void setDisable(int stateType) {
        switch (stateType) {
            case UPnP.USE_ONLY_IPV6_ADDR:
                HostNetworkInterface.USE_ONLY_IPV6_ADDR = UPnP.disable;
                break;
            case UPnP.USE_LOOPBACK_ADDR:
                HostNetworkInterface.USE_LOOPBACK_ADDR = UPnP.disable;
                break;
            case UPnP.USE_ONLY_IPV4_ADDR:
                HostNetworkInterface.USE_ONLY_IPV4_ADDR = UPnP.disable;
                break;
            default:
                break;
        }
    }

    public static final boolean isEnabled(int stateType) {
        switch (stateType) {
            case UPnP.USE_ONLY_IPV6_ADDR:
                return HostNetworkInterface.USE_ONLY_IPV6_ADDR;
            case UPnP.USE_LOOPBACK_ADDR:
                return HostNetworkInterface.USE_LOOPBACK_ADDR;
            case UPnP.USE_ONLY_IPV4_ADDR:
                return HostNetworkInterface.USE_ONLY_IPV4_ADDR;
            default:
                break;
        }
        return UPnP.disable;
    }

    private static final boolean enable = true, disable = false;

    static {
        // The parser is installed first, and setXMLParser also passes it to SOAP.
        setXMLParser(new JaxpParser());
        // set the XML Parser to default Java XML Parser
        Properties propsFromFile = UPnP
            .getPropertiesFromFile(UPnP.DEFAULT_PROPERTY_FILE);
        // File values are copied first and system properties second, so a -Dyoupi. key overrides
        // the same key in the file.
        UPnP.copyYoupiProperties(propsFromFile, youpiProperties);
        UPnP.copyYoupiProperties(System.getProperties(), youpiProperties);

        String level = UPnP.getProperty(LOG_LEVEL_PROPERTY);
        // Level.parse throws for a missing (null) or unknown level name, and the catch then falls
        // back to WARNING.
        try {
            Logging.setYoupiLevel(Level.parse(level));
        } catch (Throwable t) {
            Logging.setYoupiLevel(Level.WARNING);
        }
        String logFile = UPnP.getProperty(LOG_FILE_PROPERTY);
        if (logFile != null) {
            Logging.logYoupiToFile(logFile, true);
        }
        String blacklistProperty = UPnP.getProperty(BLACKLIST_PROPERTY);
        if (blacklistProperty != null) {
            // Semicolons separate the rules, so "a;b" adds two blacklist entries.
            String[] filterRules = blacklistProperty.split(";");
            NetworkBlacklist blacklist = new NetworkBlacklist();
            for (int i = 0; i < filterRules.length; i++) {
                blacklist.add(filterRules[i]);
            }
            HostNetworkInterface.setNetworkFilter(blacklist);
        }

        Logging.upnpLog
            .info("Uses the IPv4 addressing. In order to change this, modify UPnP.java");
        // Runs after the properties are read, so IPv4-only addressing is on whatever the
        // configuration says, until setDisable is called.
        setEnable(UPnP.USE_ONLY_IPV4_ADDR);

        Properties systemProperties = System.getProperties();
        // System.getProperties returns the live property set, so setProperty already changes it;
        // setProperties then passes the same object back.
        System.getProperties().setProperty("java.net.preferIPv4Stack", "true");
        System.setProperties(systemProperties);
    }

    /**
     * Calling this static method triggers class initialisation, which runs the static setup block
     * if it has not run yet.
     */
    public static final void initialize() {
    }

    public static String getProperty(String name) {
        return UPnP.youpiProperties.getProperty(name);
    }

    private static Properties getPropertiesFromFile(String propFileName) {
        Properties prop = new Properties();
        try {
            // A relative file name is resolved against the working directory.
            FileInputStream input = new FileInputStream(propFileName);
            try {
                prop.load(input);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            // A missing or unreadable file is not an error: the properties read so far, possibly
            // none, are returned.
            return prop;
        }
        return prop;
    }

    private static void copyYoupiProperties(Properties sourceProps,
                                            Properties targetProps) {
        for (Iterator/* String */it = sourceProps.stringPropertyNames()
                .iterator(); it.hasNext();) {
            String key = (String) it.next();
            // Only prefixed keys are kept, so unrelated system properties never reach getProperty.
            if (key.startsWith(YOUPI_PROP_PREFIX)) {
                targetProps.setProperty(key, sourceProps.getProperty(key));
            }
        }
    }

    /**
     * This field has no initialiser, so reaching its declaration does not overwrite the parser
     * that the earlier static block set.
     */
    private static Parser xmlParser;

    public static final void setXMLParser(Parser newxmlParser) {
        xmlParser = newxmlParser;
        SOAP.setXMLParser(xmlParser);
    }

    public static final Parser getXMLParser() {
        return xmlParser;
    }

    private static ThreadPool _upnpThreadPool;

    public synchronized static ThreadPool getThreadPool() {
        // The method is synchronized so that concurrent callers share one pool; a pool that has
        // been shut down is replaced by a new one built with DEFAULT_THREAD_POOL_SIZE.
        if (_upnpThreadPool == null || _upnpThreadPool.isShutdown())
            _upnpThreadPool = new ThreadPool(DEFAULT_THREAD_POOL_SIZE);
        return _upnpThreadPool;
    }
}
