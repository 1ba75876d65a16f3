/*
 * Decodes the first intra-coded VOP of an MPEG-4 clip with Mp4Parser, Mp4Demuxer and BlockDecoder,
 * then converts the Y, Cb and Cr planes to RGB with ImageDecoder and checks two colour bar pixels.
 * parseSequence runs first, then the demuxer's decodeFrame, decodeBlock and finishFrame, in that
 * order.
 */
package decoder.mp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import decoder.ImageDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class Mp4DecoderTest {
	private static final int W = 176, H = 144;

	/** The first VOP of the stand-in's clip with its VOS/VOL headers, decoded to Y, U, V planes. */
	private static byte[][] decodeFirstVop() throws Exception {
		byte[] clip = Files.readAllBytes(Paths.get("stubs/media/ch2.m4v"));
		int end = 4;
		while (!(clip[end] == 0 && clip[end + 1] == 0 && clip[end + 2] == 1 && (clip[end + 3] & 0xff) == 0xb0)) end++;
		byte[] es = Arrays.copyOf(clip, end);
		assertTrue(Mp4Parser.parseSequence(es));
		assertTrue(Mp4Parser.isIntraCoded());
		Mp4Demuxer decoder = new Mp4Demuxer();
		decoder.decodeFrame();
		decoder.decodeBlock(es);
		// The plane arrays are fetched before finishFrame, and the frame size is checked against
		// the 176x144 clip.
		byte[][] planes = {BlockDecoder.getLumaPlane(), BlockDecoder.getCbPlane(), BlockDecoder.getCrPlane()};
		assertEquals(W, BlockDecoder.getFrameWidth());
		assertEquals(H, BlockDecoder.getFrameHeight());
		decoder.finishFrame();
		return planes;
	}

	@Test
	public void convertsDecodedColourBars() throws Exception {
		main.EmulatorDevice.start();

		byte[][] p = decodeFirstVop();
		ImageDecoder.decodeBytes(p[0], p[1], p[2], W, H, 0, false, null);
		Image image = ImageDecoder.getImage();
		// flat bars of testsrc: blue at (84,40), yellow at (100,40)
		int[][] expected = {{84, 40, 0x0000ff}, {100, 40, 0xffff00}};
		for (int[] e : expected) {
			int[] rgb = new int[1];
			image.getRGB(rgb, 0, 1, e[0], e[1], 1, 1);
			for (int shift = 0; shift < 24; shift += 8) {
				// Compares the red, green and blue bytes one at a time, allowing 3 levels of
				// difference for the rounding of the colour conversion.
				assertEquals("pixel " + e[0] + "," + e[1], e[2] >> shift & 0xff, rgb[0] >> shift & 0xff, 3);
			}
		}
		ImageDecoder.reset();
	}
}
