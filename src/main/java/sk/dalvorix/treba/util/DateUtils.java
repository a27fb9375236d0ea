/*
 * Compares dates by calendar day in the default time zone. Each date is cut to local midnight by
 * startOfDay, and the resulting Calendars are compared.
 */
package sk.dalvorix.treba.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * The start of tomorrow, 00:00:00.000 local time.
	 */
	public static Calendar getNextMidnight() {
		Calendar cal = startOfDay(new Date());
		// Adding to DAY_OF_MONTH rolls over month and year ends, so January 31 becomes February 1.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal;
	}

	public static boolean isToday(Date date) {
		return startOfDay(date).equals(startOfDay(new Date()));
	}

	public static boolean isTomorrow(Date date) {
		return startOfDay(date).equals(getNextMidnight());
	}

	private static Calendar startOfDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
}
