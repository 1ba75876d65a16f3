package utility;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * <p> Provides support for adjusting epoch time values to actual time zone.
 */
public final class TimeZoneConverter {

  /**
   * Last computed time zone offset used in back-and-forth conversions.
   */
  private static long offset = 0;
  /**
   * The zone, calendar and date are shared, so concurrent calls would overwrite each other's
   * state.
   */
  private static TimeZone tz = TimeZone.getDefault();
  private static Calendar cal = Calendar.getInstance();
  private static Date date = new Date();

  /**
   * Updates the currently used time zone offset.
   */
  private static void updateOffset(long epoch) {

    // Check the time zone characteristics
    if (tz.useDaylightTime()) {

      // Prepare calendar parameters
      date.setTime(epoch);
      cal.setTime(date);

      // Get offset with consideration of daylight savings (era 1 = AD)
      offset = tz.getOffset(1, cal.get(cal.YEAR), cal.get(cal.MONTH), cal.get(cal.DATE), cal.get(cal.DAY_OF_WEEK), cal.get(cal.HOUR_OF_DAY)*60*60*1000 + cal.get(cal.MINUTE)*60*1000 + cal.get(cal.SECOND)*1000 + cal.get(cal.MILLISECOND));
    } else {

      // No daylight savings, the raw offset is enough
      offset = tz.getRawOffset();
    }
  }

  /**
   * Retrieves the input epoch time adjusted (shifted) to fit system time zone. Handles daylight
   * savings.
   */
  public static long toLocalMillis(long epoch) {

    // Update
    updateOffset(epoch);

    // Apply
    if (offset != 0) {
      // The offset is subtracted here and added back in toUtcMillis, so the two are inverse only
      // when both see the same offset.
      epoch -= offset;
    }

    return epoch;
  }

  /**
   * Retrieves the input epoch time adjusted (shifted) to fit system time zone (returned as 
   * {@link java.util.Date}).
   */
  public static Date toLocalDate(long epoch) {

    // Update
    updateOffset(epoch);

    // Apply
    if (offset != 0) {
      return new Date(epoch - offset);
    } else {
      return new Date(epoch);
    }
  }

  /**
   * Converts given 'local' date to UTC epoch time value.
   */
  public static long toUtcMillis(Date localDate) {

    // Update
    updateOffset(localDate.getTime());

    // Apply
    if (offset != 0) {
      return localDate.getTime() + offset;
    } else {
      return localDate.getTime();
    }
  }
}
