package parser;

/**
 * Holds a date and time packed into one long; see the bit layout on each field.
 */
public final class PackedTimestamp {

	int monthIndex; // power(2,0) - power(2,3), so range : 0~15, and the truth
					// month number is monthIndex+1

	int dayIndex; // power(2,4) - power(2,6), 0~7, truth day number is
					// dayIndex+1

	int weekday; // power(2,7) - power(2,9), 0~7

	int hours; // power(2,10) - power(2,14), 0~31

	int minutes; // power(2,15) - power(2,20), 0~63, the minutes of the hour

	int yearOffset; // power(2,21) - power(2,27), range : 0~127

	int typeFlag; // power(2,29) - power(2,31)

	long packed;

	public final int getMonth() {
		return monthIndex + 1;
	}

	public final int getDay() {
		return dayIndex + 1;
	}

	public final int getWeekday() {
		return weekday;
	}

	/**
	 * hours is kept in whole hours and minutes as the remaining minutes, so 3 hours plus 20
	 * minutes gives 12000.
	 */
	public final long getTotalSeconds() {
		return hours * 3600 + minutes * 60;
	}

	public final long getPacked() {
		return packed;
	}

	public final void setMonth(int month) {
		monthIndex = month - 1;
		if (monthIndex < 0)
			monthIndex = 0;
		else if (monthIndex > 11)
			monthIndex = 11;
	}

	/**
	 * Day is clamped to 1..5 even though the three-bit field could hold up to 8.
	 */
	public final void setDay(int day) {
		dayIndex = day - 1;
		if (dayIndex < 0)
			dayIndex = 0;
		else if (dayIndex > 4)
			dayIndex = 4;
	}

	public final void setWeekday(int weekday) {
		this.weekday = weekday;
		if (this.weekday < 0)
			this.weekday = 0;
		else if (this.weekday > 6)
			this.weekday = 6;
	}

	/**
	 * 12000 seconds gives hours 3 and minutes 20 (leftover seconds are dropped);
	 * values over 31 hours overflow their field when packed.
	 */
	public final void setTime(long totalSeconds) {
		minutes = (int) (totalSeconds % 3600 / 60);
		hours = (int) (totalSeconds / 3600);
	}

	public PackedTimestamp(long value) {
		monthIndex = 0;
		dayIndex = 0;
		weekday = 0;
		hours = 0;
		minutes = 0;
		yearOffset = 0;
		typeFlag = 0;
		packed = value;
		monthIndex = (int) (value & 15L);
		value = value >> 4;
		dayIndex = (int) (value & 7L);
		value = value >> 3;
		weekday = (int) (value & 7L);
		value = value >> 3;
		hours = (int) (value & 31L);
		value = value >> 5;
		minutes = (int) (value & 63L);
		value = value >> 6;
		yearOffset = (int) (value & 127L);
		// Shifts 8, not 7, so bit 28 is skipped and typeFlag comes from bits 29 to 31; pack()
		// mirrors this.
		value = value >> 8;
		typeFlag = (int) (value & 7L);
	}

	/**
	 * Uses shift-and-add, so a field larger than its width spills into the next higher field.
	 */
	public final void pack() {// Rebuild packed from the fields
		packed = typeFlag;
		packed = (packed << 8) + yearOffset;
		packed = (packed << 6) + minutes;
		packed = (packed << 5) + hours;
		packed = (packed << 3) + weekday;
		packed = (packed << 3) + dayIndex;
		packed = (packed << 4) + monthIndex;
	}

}
