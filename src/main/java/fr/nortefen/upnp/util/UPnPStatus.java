/*
 * Result of a UPnP action as a numeric code plus a text description; ACTION_SUCCESS means success,
 * and shared instances cover success and invalid action.
 */
package fr.nortefen.upnp.util;

import fr.nortefen.upnp.constants.UPnPStatusCodes;

public class UPnPStatus {

	/**
	 * Ok and InvalidAction are single shared objects, so calling setCode or setDescription on them
	 * changes the status every holder sees.
	 */
	public static final UPnPStatus Ok = new UPnPStatus();


	public static final UPnPStatus InvalidAction = new UPnPStatus(UPnPStatusCodes.INVALID_ACTION);

	public static UPnPStatus MissingArgument(String name) {
		return new UPnPStatus(UPnPStatusCodes.INVALID_ARGS, "Missing argument: " + name);
	}
	
	public static UPnPStatus MissingArgument() {
		return new UPnPStatus(UPnPStatusCodes.INVALID_ARGS, "An argument id missing");
	}

	private int code;
	private String description;

	public UPnPStatus(UPnPStatus status) {
		code = status.code;
		description = status.description;
	}

	public UPnPStatus() {
		this(UPnPStatusCodes.ACTION_SUCCESS);
	}

	/**
	 * Looks up the description from the code through UPnPStatusCodes.code2String.
	 */
	public UPnPStatus(int code) {
		setCode(code);
		setDescription(UPnPStatusCodes.code2String(code));
	}

	public UPnPStatus(int code, String description) {
		setCode(code);
		setDescription(description);
	}
	
	/**
	 * Checks only the code; the description plays no part.
	 */
	public boolean isOk() {
		return code == UPnPStatusCodes.ACTION_SUCCESS;
	}

	/**
	 * @return Returns the code.
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @param code
	 *            The code to set.
	 */
	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            The description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String toString() {
		return getDescription();
	}
}
