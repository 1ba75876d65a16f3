/*
 * Checks that setting the month, day and time of day and then calling pack() leaves the type flag
 * and the year offset unchanged. Those two are set in the starting value at bits 29 and 21, and
 * everything is read back through a new PackedTimestamp.
 */
package parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PackedTimestampTest {

	@Test
	public void timeOfDayPacksWithoutTouchingOtherFields() {
		PackedTimestamp t = new PackedTimestamp((1L << 29) | (26L << 21)); // type 1, year offset 26
		t.setMonth(3);
		t.setDay(2);
		// 10:30 is 37800 seconds.
		t.setTime(10 * 3600 + 30 * 60);
		t.pack();
		PackedTimestamp back = new PackedTimestamp(t.getPacked());
		assertEquals(10 * 3600 + 30 * 60, back.getTotalSeconds());
		assertEquals(3, back.getMonth());
		assertEquals(2, back.getDay());
		assertEquals(26, back.yearOffset);
		assertEquals(1, back.typeFlag);
	}
}
