package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import dataframe.BaseImage;
import parser.Bookmark;
import parser.StreamProtocol;
import parser.VideoCodec;
import stubs.DeviceStub;
import sys.ErrorState;

public class LiveViewTest {

	/** Waits for a frame of this format, other than after, to reach the canvas. */
	private static BaseImage frame(LiveViewCanvas canvas, BaseImage after, int format) throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			BaseImage f = canvas.baseImage;
			if (f != null && f != after && f.format == format)
				return f;
			Thread.sleep(100);
		}
		throw new AssertionError("no new frame of format " + format);
	}

	@Test
	public void liveFramesReachTheCanvasAcrossChannelChangesAndNoVideoIsAnError() throws Exception {
		DeviceStub dvr = new DeviceStub(false);
		int port = dvr.start(0);
		DVRMobileViewMIDlet midlet = MidletDriver.start();
		LiveViewCanvas canvas = new LiveViewCanvas(midlet, null);
		Display.getDisplay(midlet).setCurrent(canvas);
		try {
			Bookmark b = new Bookmark("DVR", 0, "127.0.0.1", port, DeviceStub.USER, DeviceStub.PASSWORD,
					StreamProtocol.toText(0), VideoCodec.toText(0), Bookmark.defaultReserved);
			canvas.playChannel(1, b);
			BaseImage first = frame(canvas, null, 210); // JPEG
			assertTrue(canvas.image.getWidth() > 0);
			frame(canvas, first, 210);

			// Channel, channel2: the new channel's frames are shown and the canvas is playing again
			MidletDriver.command(canvas, "Channel");
			MidletDriver.command(canvas, "channel2");
			frame(canvas, frame(canvas, null, 226), 226); // MPEG-4
			MidletDriver.command(canvas, "Channel");
			MidletDriver.command(canvas, "channel3");
			frame(canvas, frame(canvas, null, 242), 242); // H.264
			assertEquals(5, canvas.getConnectState());
			assertEquals(0, ErrorState.getErrorCode());

			canvas.stopStreamer();
			canvas.playChannel(4, b);
			for (int i = 0; i < 200 && !ErrorState.isNoVideo(); i++)
				Thread.sleep(100);
			assertTrue("channel 4 gives no video", ErrorState.isNoVideo());
		} finally {
			canvas.stopStreamer();
			dvr.stop();
		}
	}
}
