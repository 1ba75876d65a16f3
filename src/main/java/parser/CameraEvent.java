/*
 * Holds one event row and builds a readable description when it is constructed. The timestamp is
 * taken as seconds, converted to local milliseconds, and formatted through the static sharedDate.
 */
package parser;

import java.util.Date;

import utility.TimeZoneConverter;

/**
 * This class contains information of an event.
 */
public final class CameraEvent {

	public long timestamp;

	public int channel;

	public int eventCode;

	public char eventLetter;

	public String description;

	/**
	 * A single Date instance that every constructor call overwrites before formatting.
	 */
	public static Date sharedDate = new Date();

	public CameraEvent() {
	}

	public CameraEvent(int sn, int tos, long ts, int ch, int index, char eventLetter) {
		timestamp = ts;
		channel = ch;
		eventCode = index;
		this.eventLetter = eventLetter;

		// Multiplying by 1000L turns seconds into milliseconds in long arithmetic before the
		// time-zone conversion.
		sharedDate.setTime(TimeZoneConverter.toLocalMillis(timestamp * 1000L));
		description = "" + DateUtil.formatDateTime(sharedDate) + ", ";
		description += "on channel " + channel + ", " + this.eventLetter + " event";
	}

}
