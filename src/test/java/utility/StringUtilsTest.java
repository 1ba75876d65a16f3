/*
 * Checks that extractTagValue gives "" when the tag's value has no closing ']'.
 */
package utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void aTagWithoutItsClosingBracketGivesEmpty() {
		assertEquals("", StringUtils.extractTagValue("StartTime=[1700000000]EndTime=[1700003600", "EndTime"));
	}
}
