/*
 * Holds a device's descriptive text fields and its type as a public record, with equality defined
 * over every field.
 */
package fr.nortefen.upnp.util;

public class DeviceProperties {
	public String  friendlyName;
	public String  udn;
	public String  manufacturer;
	public String  manufacturerURL;
	public String  modelDescription;
	public String  modelName;
	public String  modelNumber;
	public String  modelURL;
	public String  serialNumber;
	public String  upc;
	public String  presentationURL;
	public String  certificateURL;
	public String  signature;
	public DeviceType deviceType = null;

	/**
	 * Every string starts empty rather than null, which equals relies on when it calls equals on
	 * each field directly; deviceType alone starts null.
	 */
	public DeviceProperties() {
	    friendlyName = "";
	    udn = "";
	    manufacturer = "";
	    manufacturerURL = "";
	    modelDescription = "";
	    modelName = "";
	    modelNumber = "";
	    modelURL = "";
	    serialNumber = "";
	    upc = "";
	    presentationURL = "";
	    certificateURL = "";
	    signature = "";
	}

	/**
	* Compares all properties from given device properties.
	*/
	public boolean equals(Object o) {
		if(o == null || !(o instanceof DeviceProperties)) {
			return false;
		}
		DeviceProperties that = (DeviceProperties)o;
		// deviceType is compared null-safely, so both null counts as a match; after that, all
		// thirteen strings must match exactly, case included, or the result is false at the first
		// difference.
		return (this.deviceType == null ? that.deviceType == null : this.deviceType.equals(that.deviceType))
			&& this.friendlyName.equals(that.friendlyName)
			&& this.udn.equals(that.udn)
			&& this.manufacturer.equals(that.manufacturer)
			&& this.manufacturerURL.equals(that.manufacturerURL)
			&& this.modelDescription.equals(that.modelDescription)
			&& this.modelName.equals(that.modelName)
			&& this.modelNumber.equals(that.modelNumber)
			&& this.modelURL.equals(that.modelURL)
			&& this.serialNumber.equals(that.serialNumber)
			&& this.upc.equals(that.upc)
			&& this.presentationURL.equals(that.presentationURL)
			&& this.certificateURL.equals(that.certificateURL)
			&& this.signature.equals(that.signature);
	}
}
