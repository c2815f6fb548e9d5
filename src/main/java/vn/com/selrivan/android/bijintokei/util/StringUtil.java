/*
 * Small string helpers: join puts the separator only between items, so {"a","b","c"} with "-"
 * gives "a-b-c" and an empty array gives "". getCurrentTimeLabel zero-pads the 24-hour time to
 * HH:mm:ss.
 */
package vn.com.selrivan.android.bijintokei.util;

import java.util.Calendar;

public class StringUtil {
	/**
	 * Joins the items with the separator between each two of them.
	 */
	public static String join(String[] items, String separator) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				result.append(separator);
			}
			result.append(items[i]);
		}
		return result.toString();
	}

	/**
	 * The current time as the clock label shows it, such as "09:05:30".
	 */
	public static String getCurrentTimeLabel() {
		Calendar c = Calendar.getInstance();
		return String.format("%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}
}
