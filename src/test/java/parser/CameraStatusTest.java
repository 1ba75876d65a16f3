/*
 * Checks parseResponse on a login reply: it returns 0, and CAMERA_TITLE holds one comma-separated
 * title per channel, with %XX pairs read as 16-bit little-endian characters.
 */
package parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CameraStatusTest {

	@Test
	public void decodesHexEncodedTitleWithLettersAtoFAndKeepsAnEmptyOne() {
		// "Joe" as %-encoded little-endian 16-bit characters: J=4A, o=6F, e=65
		String body = "ID=[7]MODEL_ID=[35]BRAND_ID=[0]CHANNELS=[3]DOME_PROTOCOL=[0,0,0,]DOME_PROTOCOL_NAME=[N,N,N,]"
				+ "DOME_ID=[0,0,0,]CAMERA_TITLE=[%4A%00%6F%00%65%00,Yard,,]TOTAL_PPS=[60]MJPEG=[1]TRANSCODER=[0]";
		CameraStatus status = new CameraStatus();
		assertEquals(0, status.parseResponse(body));
		// Channels are 1-based; "%4A%00" is one character, 'J'.
		assertEquals("Joe", status.getCameraTitle(1));
		assertEquals("Yard", status.getCameraTitle(2));
		// The empty third item gives "", not null.
		assertEquals("", status.getCameraTitle(3));
	}
}
