package fr.nortefen.upnp.util;

/** This class encapsulates all exceptions which occurs during document and description parsing, i.e. UPnP and XML compliance errors. */
public class ParserException extends java.lang.Exception {
	private static final long serialVersionUID = 1711175290664060059L;

	/**
	 * The cause stays reachable through getCause().
	 */
	public ParserException(Exception e) {
		super(e);
	}
	public ParserException(String message) {
		super(message);
	}
}
