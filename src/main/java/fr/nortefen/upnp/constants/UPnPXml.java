/*
 * Holds the fixed strings used to read and write UPnP device and service description XML. These
 * are the XML declaration, the namespace values, and the element names, attribute names and
 * literal values, all as public constants.
 */
package fr.nortefen.upnp.constants;

public class UPnPXml
{
  /**
   * Declaration written before a description document; it carries a version but no encoding.
   */
  final static public String XML_HEADER = "<?xml version=\"1.0\"?>";

  /******************************************************************************
   * Element and attribute names of the UPnP descriptions
   ******************************************************************************/
  public static final String ROOT = "root";
  /**
   * Root element name of a service description, whereas ROOT names the root of a device
   * description.
   */
  public static final String SCPD = "scpd";
  public static final String XMLNS = "xmlns";

  /**
   * Value for the xmlns attribute on the root of a device description; the service value below
   * belongs on the scpd root.
   */
  public static final String XMLNS_DEVICE_VALUE = "urn:schemas-upnp-org:device-1-0";
  public static final String XMLNS_SERVICE_VALUE = "urn:schemas-upnp-org:service-1-0";

  /**
   * An attribute name, not an element name like most constants here.
   */
  public static final String CONFIG_ATTRIBUTE = "configId";

  public static final String SPEC_VERSION = "specVersion";
  public static final String MINOR = "minor";
  public static final String MAJOR = "major";

  public static final String DEVICE = "device";
  public static final String FRIENDLYNAME = "friendlyName";
  public static final String DEVICETYPE = "deviceType";
  /**
   * XML names are case sensitive, so these keep their exact letter case, as with UDN, UPC and
   * SCPDURL.
   */
  public static final String UDN = "UDN";
  public static final String URLBASE = "URLBase";

  public static final String MANUFACTURER = "manufacturer";
  public static final String MANUFACTURERURL = "manufacturerURL";
  public static final String MODELDESCRIPTION = "modelDescription";
  public static final String MODELNAME = "modelName";
  public static final String MODELNUMBER = "modelNumber";
  public static final String MODELURL = "modelURL";
  public static final String SERIALNUMBER = "serialNumber";
  public static final String UPC = "UPC";

  public static final String PRESENTATIONURL = "presentationURL";

  public static final String ICONLIST = "iconList";
  public static final String ICON = "icon";
  public static final String MIMETYPE = "mimeType";
  public static final String WIDTH = "width";
  public static final String HEIGHT = "height";
  public static final String DEPTH = "depth";
  public static final String URL = "url";

  public static final String DEVICELIST = "deviceList";

  public static final String SERVICELIST = "serviceList";
  public static final String SERVICE = "service";
  public static final String SERVICEID = "serviceId";
  public static final String SERVICETYPE = "serviceType";
  public static final String SCPDURL = "SCPDURL";
  public static final String CONTROL_URL = "controlURL";
  public static final String EVENT_SUB_URL = "eventSubURL";
  public static final String SERVICESTATETABLE = "serviceStateTable";

  public static final String STATEVARIABLE = "stateVariable";
  /**
   * Three constants share the value name, for state variables, actions and arguments; the
   * enclosing element tells them apart.
   */
  public static final String STATEVARIABLENAME = "name";
  public static final String DATATYPE = "dataType";
  public static final String DATATYPETYPE = "type";

  public static final String SENDEVENTS = "sendEvents";
  public static final String SENDEVENTSATTRIBUTE = "sendEventsAttribute";
  /**
   * Literal values of sendEvents; MULTICAST_YES and MULTICAST_NO use the same two strings.
   */
  public static final String SENDEVENTS_YES = "yes";
  public static final String SENDEVENTS_NO = "no";

  public static final String MULTICAST = "multicast";
  public static final String MULTICAST_YES = "yes";
  public static final String MULTICAST_NO = "no";

  public static final String DEFAULT_VALUE = "defaultValue";

  public static final String ALLOWEDVALUELIST = "allowedValueList";
  public static final String ALLOWEDVALUE = "allowedValue";

  public static final String ALLOWEDVALUERANGE = "allowedValueRange";
  /**
   * Child names inside allowedValueRange; step is the increment between minimum and maximum.
   */
  public static final String ALLOWEDMINIMUM = "minimum";
  public static final String ALLOWEDMAXIMUM = "maximum";
  public static final String ALLOWEDSTEP = "step";

  public static final String ACTION = "action";
  public static final String ACTIONNAME = "name";
  public static final String ACTIONLIST = "actionList";
  public static final String ARGUMENT = "argument";
  public static final String ARGUMENTLIST = "argumentList";
  public static final String ARGUMENTNAME = "name";
  
  /**
   * Marker element placed inside an argument to flag it as the return value.
   */
  public static final String RETVAL = "retval";

  public static final String DIRECTION = "direction";
  /**
   * Values of an argument's direction element: in for inputs, out for outputs.
   */
  public static final String DIRECTIONIN = "in";
  public static final String DIRECTIONOUT = "out";
  /**
   * Names the state variable an argument is tied to, which gives the argument its data type.
   */
  public static final String RELATED_STATE_VARIABLE = "relatedStateVariable";
  
  /** Signature */
  public static final String UUID                          = "uuid:";
  /**
   * Names used for signed descriptions; UUID above is the uuid: prefix put before identifiers, not
   * an element name.
   */
  public static final String SIGNATURE                     = "signature";
  public static final String CERTIFICATE_URL               = "certificateURL"; 
}
