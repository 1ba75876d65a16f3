package decoder.h264;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.Test;

public class SliceDecoderTest {
	private static final int W = 176, H = 144;

	/** SPS, PPS, SEI and IDR slice of the stand-in's first picture, up to the second SPS. */
	static byte[] firstPicture() throws Exception {
		byte[] clip = Files.readAllBytes(Paths.get("stubs/media/ch3.h264"));
		// The search starts past the first start code, so it finds the second SPS (NAL type 7).
		int end = 5;
		while (!(clip[end] == 0 && clip[end + 1] == 0 && clip[end + 2] == 1 && (clip[end + 3] & 0x1f) == 7)) end++;
		// end - 1 also leaves out the byte before 00 00 01, so a four-byte start code leaves
		// nothing behind.
		return Arrays.copyOf(clip, end - 1);
	}

	/** Squared error of the decoded Y, Cb and Cr planes against ffmpeg's decode, as PSNR in dB (99 when equal). */
	static void assertLikeFfmpeg() throws Exception {
		byte[] ref = Files.readAllBytes(Paths.get("stubs/media/ch3_frame0.yuv"));
		char[][] planes = {SliceDecoder.getLumaPlane(), SliceDecoder.getCbPlane(), SliceDecoder.getCrPlane()};
		int off = 0;
		for (int p = 0; p < 3; p++) {
			// 4:2:0 chroma is a quarter of luma: 176x144 gives 25344 Y samples and 6336 per chroma
			// plane, stored Y, Cb, Cr in the reference file.
			int n = p == 0 ? W * H : W * H / 4;
			double se = 0;
			for (int i = 0; i < n; i++) {
				int e = planes[p][i] - (ref[off + i] & 0xff);
				se += e * e;
			}
			off += n;
			// 99 marks identical planes, and it is the only value the assertion accepts.
			double psnr = se == 0 ? 99 : 10 * Math.log10(255.0 * 255.0 * n / se);
			// CAVLC intra decoding is exact: even one rounding slip in a predictor or the deblocking filter shows
			assertTrue("plane " + p + " PSNR " + psnr, psnr == 99);
		}
	}

	@Test
	public void findsStartCodeAfterOddLengthNal() throws Exception {
		// an access unit delimiter with a one-byte payload before the PPS, which follows a three-byte start code
		byte[] picture = firstPicture();
		// 0x68 is a NAL header with type 8 (PPS) in its low five bits.
		int pps = 4;
		while (!(picture[pps] == 0 && picture[pps + 1] == 0 && picture[pps + 2] == 1 && picture[pps + 3] == 0x68)) pps++;
		// The stream grows by five bytes: 00 00 01, the delimiter header 0x09 and one payload
		// byte.
		byte[] stream = new byte[picture.length + 5];
		System.arraycopy(picture, 0, stream, 0, pps);
		System.arraycopy(new byte[] {0, 0, 1, 9, (byte) 0xf0}, 0, stream, pps, 5);
		System.arraycopy(picture, pps, stream, pps + 5, picture.length - pps);
		// The decoder keeps static state, so it is reset before each stream.
		SliceDecoder.resetDecoder();
		SliceDecoder decoder = new SliceDecoder();
		SliceDecoder.setInterlaced(false);
		decoder.decodeStream(stream);
		assertLikeFfmpeg();
	}
}
