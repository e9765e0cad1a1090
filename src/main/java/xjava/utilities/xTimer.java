/*
 * Splits a millisecond count into whole days, hours within the day and minutes within the hour.
 */
package xjava.utilities;

import java.util.Locale;

/**
 * Formats elapsed times.
 */
public class xTimer {

	/**
	 * Returns the time as days, hours, minutes and seconds, e.g. 65250 ms gives "0d 0h 1m 5.250s".
	 */
	public static String calcDHMS(long milliseconds) {
		long d = milliseconds / 86400000;
		long h = milliseconds / 3600000 % 24;
		long m = milliseconds / 60000 % 60;
		double s = milliseconds % 60000 / 1000.0;
		// Locale.ROOT keeps the decimal point a '.' on every system.
		return String.format(Locale.ROOT, "%dd %dh %dm %.3fs", d, h, m, s);
	}
}
