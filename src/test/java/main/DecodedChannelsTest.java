package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

import dataframe.BaseImage;
import decoder.FrameDecoder;
import decoder.ImageDecoder;
import http.DvrClient;
import parser.Bookmark;
import parser.StreamProtocol;
import parser.VideoCodec;
import posting.Poster;
import posting.SeekPoster;
import stubs.DeviceStub;

public class DecodedChannelsTest {
	/**
	 * The reference .yuv files are planar 4:2:0 at this size: a Y plane of W*H bytes, then U and V
	 * planes of a quarter of that each.
	 */
	private static final int W = 176, H = 144;

	/**
	 * The stand-in's first MPEG-4 (channel 2) and H.264 (channel 3) records, read off its live
	 * stream by the posting reader and decoded by FrameDecoder as StreamWorker hands them over:
	 * the picture given to the canvas is ffmpeg's decode (stubs/media) put through the same
	 * YUV to RGB conversion.
	 */
	@Test
	public void decodedChannelsMatchFfmpeg() throws Exception {
		DeviceStub dvr = new DeviceStub(false);
		int port = dvr.start(0);
		LiveViewCanvas canvas = new LiveViewCanvas(MidletDriver.start(), null);
		DvrClient client = new DvrClient();
		try {
			assertEquals(0, client.login(new Bookmark("DVR", 0, "127.0.0.1", port, DeviceStub.USER,
					DeviceStub.PASSWORD, StreamProtocol.toText(0), VideoCodec.toText(0), Bookmark.defaultReserved), true));
			// Channels 2 and 3 only, the MPEG-4 and H.264 ones; each gets its own SeekPoster on a
			// freshly opened stream.
			for (int ch = 2; ch <= 3; ch++) {
				Poster poster = new SeekPoster(ch);
				poster.start(client.openVideoStream(ch, 0, false).getStream(), true);
				BaseImage frame = (BaseImage) poster.readFrame();
				client.reconnect();
				new FrameDecoder(canvas).decodeFrame(frame);
				assertSame(frame, canvas.baseImage);
				byte[] ref = Files.readAllBytes(Paths.get("stubs/media/ch" + ch + "_frame0.yuv"));
				// With W=176 and H=144, Y is bytes 0 to 25344, U is 25344 to 31680 and V is 31680
				// to 38016.
				ImageDecoder.decodeBytes(Arrays.copyOf(ref, W * H), Arrays.copyOfRange(ref, W * H, W * H * 5 / 4),
						Arrays.copyOfRange(ref, W * H * 5 / 4, W * H * 3 / 2), W, H, 0, false, null);
				int[] rgb = new int[W * H], expected = new int[W * H];
				canvas.image.getRGB(rgb, 0, W, 0, 0, W, H);
				ImageDecoder.getImage().getRGB(expected, 0, W, 0, 0, W, H);
				double se = 0;
				for (int i = 0; i < W * H; i++)
					for (int shift = 0; shift < 24; shift += 8) {
						// Only the low 24 bits, the three 8-bit colour channels, are compared; the
						// alpha byte is left out.
						int e = (rgb[i] >> shift & 0xff) - (expected[i] >> shift & 0xff);
						se += e * e;
					}
				// The peak term counts every sample in the three channels. Identical pictures give
				// se 0, which is scored as 99 instead of taking the log of an infinite ratio.
				double psnr = se == 0 ? 99 : 10 * Math.log10(255.0 * 255.0 * 3 * W * H / se);
				// H.264 CAVLC intra decoding is exact; MPEG-4's IDCT may differ from ffmpeg's by rounding
				assertTrue("channel " + ch + " PSNR " + psnr, psnr > (ch == 3 ? 98 : 60));
			}
		} finally {
			client.forceKick();
			dvr.stop();
		}
	}
}
