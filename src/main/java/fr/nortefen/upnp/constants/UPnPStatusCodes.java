/*
 * Defines UPnP control error codes and turns a code into readable text. code2String checks the
 * UPnP codes first and falls back to the HTTP status texts for any other code.
 */
package fr.nortefen.upnp.constants;

import fr.nortefen.network.http.HTTPStatus;

public class UPnPStatusCodes {

	public static final int ACTION_SUCCESS = 200;

	public static final int INVALID_ACTION = 401;

	public static final int INVALID_ARGS = 402;

	public static final int OUT_OF_SYNC = 403; // Deprecate in 1.1

	public static final int INVALID_VAR = 404;

	public static final int PRECONDITION_FAILED = 412;

	public static final int ACTION_FAILED = 501;

	public static final int ARGUMENT_VALUE_INVALID = 600;

	public static final int ARGUMENT_OUT_OF_RANGE = 601;

	public static final int NOT_IMPLEMENTED = 602;

	public static final int OUT_OF_MEMORY = 603;

	public static final int HUMAN_INTERVENTION_REQUIRED = 604;

	public static final int STRING_TOO_LONG = 605;

	public static final String code2String(int statusCode) {
		// UPnP meanings win where the numbers overlap HTTP codes; for example, 404 gives "Invalid
		// Variable" rather than the HTTP text.
		switch (statusCode) {
		case ACTION_SUCCESS:
			return "Success";
		case INVALID_ACTION:
			return "Invalid Action";
		case INVALID_ARGS:
			return "Invalid Arguments";
		case OUT_OF_SYNC:
			return "Out of Sync (Deprecated code in UPnP v1.1)";
		case INVALID_VAR:
			return "Invalid Variable";
		case PRECONDITION_FAILED:
			return "Precondition Failed";
		case ACTION_FAILED:
			return "Action Failed";
		case ARGUMENT_VALUE_INVALID:
			return "Argument value invalid";
		case ARGUMENT_OUT_OF_RANGE:
			return "Argument value out of range";
		case NOT_IMPLEMENTED:
			return "Optional action not implemented";
		case OUT_OF_MEMORY:
			return "Out of memory";
		case HUMAN_INTERVENTION_REQUIRED:
			return "Human intervention required";
		case STRING_TOO_LONG:
			return "String argument too long";

		default:
			String statusString = HTTPStatus.code2String(statusCode);
			// If HTTPStatus gives an empty string, "Unknown error" is returned instead.
			return statusString.length() != 0 ? statusString : "Unknown error";
		}
	}
}
