/*
 * Dividing 1 by 0 gives NaN, and log must return NaN within the five-second timeout.
 */
package decoder.mp4;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VlcTableTest {
	@Test(timeout = 5000)
	public void logOfNaNIsNaN() {
		VlcTable nan = new VlcTable(1L).divide(new VlcTable(0L));
		assertEquals("NaN", VlcTable.log(nan).toString());
	}
}
