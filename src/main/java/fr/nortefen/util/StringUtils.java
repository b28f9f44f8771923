package fr.nortefen.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Random;
import java.util.UUID;

/**
 * Conversions of strings; a value that does not parse gives 0 (or null for a URI).
 */
public class StringUtils {

	private StringUtils() {
	}

	/** @return a new random UUID, without "uuid:" */
	public static String createUUID() {
		return UUID.randomUUID().toString();
	}

	/** @return a version 4 UUID drawn from the seed: the same seed gives the same UUID */
	public static String createUUID(long seed) {
		Random random = new Random(seed);
		long msb = (random.nextLong() & ~0xF000L) | 0x4000L;
		long lsb = (random.nextLong() & 0x3FFFFFFFFFFFFFFFL) | 0x8000000000000000L;
		return new UUID(msb, lsb).toString();
	}

	/** "1", "true" and "yes" (any case) are true */
	public static boolean toBoolean(String value) {
		if (value == null) {
			return false;
		}
		String v = value.trim();
		return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes");
	}

	/** @return the first character, or 0 */
	public static char toChar(String value) {
		return (value == null || value.length() == 0) ? (char) 0 : value.charAt(0);
	}

	public static double toDouble(String value) {
		try {
			return Double.parseDouble(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static float toFloat(String value) {
		try {
			return Float.parseFloat(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static int toInteger(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static long toLong(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** @return the URI, or null when it does not parse */
	public static URI toURI(String value) {
		if (value == null) {
			return null;
		}
		try {
			return new URI(value.trim());
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/** "1" for 1.0, "1.5" for 1.5 */
	public static String toString(float value) {
		if (value == (long) value) {
			return Long.toString((long) value);
		}
		return Float.toString(value);
	}
}
