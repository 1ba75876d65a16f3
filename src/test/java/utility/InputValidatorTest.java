/*
 * Checks that isValidIpAddress rejects an address whose last part has too many digits for an int.
 */
package utility;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class InputValidatorTest {

	@Test
	public void aNumberTooLongForAnIntIsNoIpAddress() {
		assertFalse(InputValidator.isValidIpAddress("192.168.1.10000000000"));
	}
}
