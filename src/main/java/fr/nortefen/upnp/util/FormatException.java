/*
 * Checked exception for malformed text; the no-argument form supplies a default message.
 */
package fr.nortefen.upnp.util;

public class FormatException extends java.lang.Exception {
	private static final long serialVersionUID = 650008699803753227L;

	public FormatException(String msg) {
		super(msg);
	}
	public FormatException() {
		super("Format exception");
	}
}
