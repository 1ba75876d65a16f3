package parser;

import java.util.Date;

/**
 * This class parse and store date string #Mon Nov 21 13:41:54 2005
 */
public final class DateUtil {

	// Parts of the last parsed date string
	private static String monthName;

	private static String monthNumber;

	private static String dayOfMonth;

	private static String year;

	private static String timeText;

	private static int hour;

	private static int minute;

	public final static String[] MONTH_NAMES = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
			"Oct", "Nov", "Dec" };

	/**
	 * Assumes Date.toString layout "Mon Nov 21 13:41:54 CET 2005": the fields are split on single
	 * spaces, the zone token is skipped, and the year is the last four characters.
	 */
	private static void parseDateString(String s) {
		int i = s.indexOf(" ", 0) + 1;
		int j = s.indexOf(" ", i);
		// This is the month name, not its number, so formatDateTime gives "2005-Nov-21 13:41:54".
		monthName = s.substring(i, j);

		int k = j + 1;
		int l = s.indexOf(" ", k);
		dayOfMonth = s.substring(k, l);

		int i1 = l + 1;
		int j1 = s.indexOf(" ", i1);
		timeText = s.substring(i1, j1);
		int ii = 0;
		int jj = 0;
		ii = timeText.indexOf(":", 0);
		hour = Integer.parseInt(timeText.substring(0, ii));
		jj = ii + 1;
		ii = timeText.indexOf(":", jj);
		minute = Integer.parseInt(timeText.substring(jj, ii));
		jj = ii + 1;
		ii = timeText.length();
		int k1 = Integer.parseInt(timeText.substring(jj, ii));

		int l1 = s.length();
		year = s.substring(l1 - 4, l1);
		// An unknown month name leaves monthNumber with its value from the previous call.
		for (int i2 = 0; i2 < 12; i2++)
			if (monthName.equals(MONTH_NAMES[i2])) {
				if (i2 < 9)
					monthNumber = "0" + Integer.toString(i2 + 1);
				else
					monthNumber = Integer.toString(i2 + 1);
				break;
			}
	}

	/**
	 * All methods write shared static fields, so calls from several threads at once can mix parts
	 * of different dates.
	 */
	public static String formatDateTime(Date date) {
		parseDateString(date.toString());
		return year + "-" + monthName + "-" + dayOfMonth + " " + timeText;
	}

	public static String formatDate(Date date) {
		parseDateString(date.toString());
		return year + "-" + monthName + "-" + dayOfMonth;
	}

	public static String getTime(Date date) {
		parseDateString(date.toString());
		return timeText;
	}

	public static int getYear(Date date) {
		parseDateString(date.toString());
		return Integer.parseInt(year);
	}

	public static int getMonth(Date date) {
		parseDateString(date.toString());
		return Integer.parseInt(monthNumber);
	}

	public static int getDay(Date date) {
		parseDateString(date.toString());
		return Integer.parseInt(dayOfMonth);
	}

	public static int getHour(Date date) {
		parseDateString(date.toString());
		return hour;
	}

	public static int getMinute(Date date) {
		parseDateString(date.toString());
		return minute;
	}

	/**
	 * Strips the colons: 13:41:54 on 21 Nov 2005 gives "20051121_134154"; timeText is overwritten
	 * as a side effect.
	 */
	public static String formatFileName(Date date) {
		parseDateString(date.toString());
		int i = 0;
		String s = year + "" + monthNumber + "" + dayOfMonth + "_";
		i = timeText.indexOf(":");
		s = s + timeText.substring(0, i);
		i++;
		timeText = timeText.substring(i, timeText.length());
		i = timeText.indexOf(":");
		s = s + timeText.substring(0, i);
		i++;
		s = s + timeText.substring(i, timeText.length());

		return s;
	}

}
