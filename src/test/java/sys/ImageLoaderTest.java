package sys;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ImageLoaderTest {

	@Test
	public void comparesAStringWithAShorterOne() {
		// A string that starts with the shorter one compares as -1.
		assertEquals(-1, ImageLoader.compareStrings("Yard 2", "Yard"));
	}

	/** Otherwise the bookmark list's sort swaps two such names for ever. */
	@Test
	public void theFirstDifferingCharacterDecides() {
		assertEquals(1, ImageLoader.compareStrings("HOme", "HoMe"));
		// Swapping the arguments flips the sign, so a sort sees one consistent order.
		assertEquals(-1, ImageLoader.compareStrings("HoMe", "HOme"));
	}
}
