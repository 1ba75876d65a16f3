/*
 * Formats and splits a Date by parsing the text of Date.toString, which has the form "EEE MMM dd
 * HH:mm:ss zzz yyyy". Every public method first calls parseDateString, which overwrites the static
 * fields, and then reads the parts it needs from those fields. Each result therefore comes from
 * the parse done within the same call.
 */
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
	 * Walks the space-separated tokens: month name after the first space, then day, then
	 * "HH:mm:ss". The year is taken as the last four characters, so the zone token between them is
	 * skipped.
	 */
	private static void parseDateString(String s) {
		int monthStart = s.indexOf(" ", 0) + 1;
		int monthEnd = s.indexOf(" ", monthStart);
		monthName = s.substring(monthStart, monthEnd);

		int dayStart = monthEnd + 1;
		int dayEnd = s.indexOf(" ", dayStart);
		dayOfMonth = s.substring(dayStart, dayEnd);

		int timeStart = dayEnd + 1;
		int timeEnd = s.indexOf(" ", timeStart);
		timeText = s.substring(timeStart, timeEnd);
		int fieldEnd = 0;
		int fieldStart = 0;
		fieldEnd = timeText.indexOf(":", 0);
		hour = Integer.parseInt(timeText.substring(0, fieldEnd));
		fieldStart = fieldEnd + 1;
		fieldEnd = timeText.indexOf(":", fieldStart);
		minute = Integer.parseInt(timeText.substring(fieldStart, fieldEnd));
		fieldStart = fieldEnd + 1;
		fieldEnd = timeText.length();
		int second = Integer.parseInt(timeText.substring(fieldStart, fieldEnd));

		int length = s.length();
		year = s.substring(length - 4, length);
		// Converts the month name to a two-digit number, for example "Mar" to "03". An unmatched
		// name leaves monthNumber at its previous value.
		for (int month = 0; month < 12; month++)
			if (monthName.equals(MONTH_NAMES[month])) {
				if (month < 9)
					monthNumber = "0" + Integer.toString(month + 1);
				else
					monthNumber = Integer.toString(month + 1);
				break;
			}
	}

	public static String formatDateTime(Date date) {
		parseDateString(date.toString());
		// The month is kept as its name, so Mon Nov 21 13:41:54 2005 gives "2005-Nov-21 13:41:54".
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
	 * Removes both colons from the time, so Nov 21 2005 13:41:54 gives "20051121_134154". timeText
	 * is shortened in place, so it no longer holds the full time after this call.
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
