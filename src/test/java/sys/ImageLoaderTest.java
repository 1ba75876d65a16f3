package sys;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ImageLoaderTest {

	@Test
	public void comparesAStringWithAShorterOne() {
		assertEquals(-1, ImageLoader.compareStrings("Yard 2", "Yard"));
	}
}
