/*
 * Checks parseEvents on the device's HTML event table: each row after the header row becomes an
 * event. It also checks the return codes: 1 for null, 2 for "No available items!", 3 for a page
 * without the header, and -1 for a row that cannot be read.
 */
package parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventListTest {

	private static final String HEADER = "<table><tr><td>SN</td><td>TOS</td><td>Time</td><td>CH</td><td>Index</td><td>Type</td></tr>";

	@Test
	public void parsesEventRows() {
		EventList list = new EventList();
		String page = HEADER
				+ "<tr><td>1</td><td>0</td><td>1700000000</td><td>2</td><td>7</td><td>L</td></tr>"
				+ "<tr><td>2</td><td>1</td><td>1700000600</td><td>3</td><td>8</td><td>M</td></tr></table>";
		// Two rows give eventCount 2, and events[1] is the second row, with time 1700000600 on
		// channel 3.
		assertEquals(0, list.parseEvents(page));
		assertEquals(2, list.eventCount);
		assertEquals(1700000600L, list.events[1].timestamp);
		assertEquals(3, list.events[1].channel);
	}

	@Test
	public void reportsEmptyMissingHeaderAndMalformedPages() {
		EventList list = new EventList();
		assertEquals(1, list.parseEvents(null));
		assertEquals(2, list.parseEvents("No available items!"));
		assertEquals(3, list.parseEvents("<table></table>"));
		assertEquals(-1, list.parseEvents(HEADER + "<tr><td>x</td><td>0</td></tr>"));
	}
}
