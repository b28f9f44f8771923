/*
 * Small timing helpers: formatting a millisecond time for log output and sleeping with
 * interruption reported as a boolean.
 */
package fr.nortefen.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeUtils {
	private static SimpleDateFormat	timeFormatter	= new SimpleDateFormat(
															"HH:mm:ss (SSS)");

	/**
	 * Synchronized because SimpleDateFormat keeps internal state while formatting; e.g. a time in
	 * the default zone formats as "14:03:07 (042)".
	 */
	public final static synchronized String timeToString(long time) {
		return timeFormatter.format(new Date(time));
	}

	/**
	 * Returns false if sleep throws, e.g. on interruption or a negative duration; the interrupt
	 * flag stays cleared.
	 */
	public final static boolean waitNoEx(long millis) {
		try {
			Thread.sleep(millis);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public static final void waitRandom(long maxMilliseconds) throws InterruptedException {
		// Sleeps a random duration from 0 up to, but not including, maxMilliseconds.
		Thread.sleep((int)(Math.random()*maxMilliseconds));
	}
	
	public static final boolean waitRandomNoEx(long maxMilliseconds) {
		try {
			Thread.sleep((int)(Math.random()*maxMilliseconds));
		} catch (InterruptedException e) {
			// Unlike waitNoEx, true here means the sleep was interrupted.
			return true;
		}
		return false;
	}

}
