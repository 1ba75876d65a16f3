package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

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
			// Compared by identity with after, so only a newly decoded frame counts.
			if (f != null && f != after && f.format == format)
				return f;
			Thread.sleep(100);
		}
		throw new AssertionError("no new frame of format " + format);
	}

	/** Paints the canvas into a screen-sized image; returns its pixels, adds the drawn strings to text. */
	private static int[] paint(LiveViewCanvas canvas, final StringBuffer text) {
		int w = canvas.getWidth(), h = canvas.getHeight();
		Image into = Image.createImage(w, h);
		final Graphics real = into.getGraphics();
		// Only these four Graphics calls are forwarded to the real image. drawString also records
		// each string, one per line, in text.
		canvas.paint(new Graphics() {
			public void setColor(int rgb) { real.setColor(rgb); }
			public void fillRect(int x, int y, int w, int h) { real.fillRect(x, y, w, h); }
			public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) {
				real.drawRegion(i, sx, sy, w, h, t, x, y, a);
			}
			public void drawString(String s, int x, int y, int a) {
				text.append(s).append('\n');
				real.drawString(s, x, y, a);
			}
		});
		int[] rgb = new int[w * h];
		into.getRGB(rgb, 0, w, 0, 0, w, h);
		return rgb;
	}

	@Test
	public void liveFramesReachTheCanvasAcrossChannelChangesAndNoVideoIsAnError() throws Exception {
		DeviceStub dvr = new DeviceStub(false);
		int port = dvr.start(0);
		DVRMobileViewMIDlet midlet = MidletDriver.start();
		LiveViewCanvas canvas = new LiveViewCanvas(midlet, null);
		Display.getDisplay(midlet).setCurrent(canvas);
		try {
			// an IP camera run (device type 2; the stand-in sends no camera stream) ends and frees
			// the streamer for the next run
			canvas.playChannel(-1, new Bookmark("Cam", 2, "127.0.0.1", port, "", "", StreamProtocol.toText(0),
					VideoCodec.toText(0), Bookmark.defaultReserved));
			// Waits up to 15 s for the camera run to set an error. The streamer is then stopped so
			// the DVR run can start it anew.
			for (int i = 0; i < 150 && ErrorState.getErrorCode() == 0; i++)
				Thread.sleep(100);
			canvas.stopStreamer();
			Display.getDisplay(midlet).setCurrent(canvas);
			Bookmark b = new Bookmark("DVR", 0, "127.0.0.1", port, DeviceStub.USER, DeviceStub.PASSWORD,
					StreamProtocol.toText(0), VideoCodec.toText(0), Bookmark.defaultReserved);
			canvas.playChannel(1, b);
			BaseImage first = frame(canvas, null, 210); // JPEG
			assertTrue(canvas.image.getWidth() > 0);
			frame(canvas, first, 210);

			// Channel, channel2: the new channel's frames are shown and the canvas is playing again
			MidletDriver.command(canvas, "Channel");
			MidletDriver.command(canvas, "channel2");
			// Waits for two distinct frames of the new format, so a frame left over from the old
			// channel is never taken as proof.
			frame(canvas, frame(canvas, null, 226), 226); // MPEG-4
			MidletDriver.command(canvas, "Channel");
			MidletDriver.command(canvas, "channel3");
			frame(canvas, frame(canvas, null, 242), 242); // H.264
			assertEquals(5, canvas.getConnectState());
			assertEquals(0, ErrorState.getErrorCode());

			// Left, Right, Left, Right, Up, Down: the stream info overlay names codec, size and rates
			for (int a : new int[] { Canvas.LEFT, Canvas.RIGHT, Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN })
				canvas.keyPressed(canvas.getKeyCode(a));
			StringBuffer info = new StringBuffer();
			paint(canvas, info);
			assertTrue(info.toString(), info.indexOf("Img(264):176x144->") >= 0
					&& info.indexOf("Download spf:") >= 0 && info.indexOf("Frame count:") >= 0);
			// Zoom, Zoom In on the last frame: a larger picture, centred by a pan offset, painted
			// anew; key 4 pans it by 5 pixels
			MidletDriver.command(canvas, "Zoom");
			// With the streamer stopped and 500 ms allowed, no new frame can replace the picture
			// between the paints compared below.
			canvas.stopStreamer();
			Thread.sleep(500);
			int width = canvas.displayImage.getWidth();
			int[] fit = paint(canvas, info);
			MidletDriver.command(canvas, "Zoom In");
			int panX = (Integer) MidletDriver.field(canvas, "panX");
			assertTrue(canvas.displayImage.getWidth() > width && panX > 0);
			int[] zoomed = paint(canvas, info);
			assertFalse(Arrays.equals(fit, zoomed));
			canvas.keyPressed(Canvas.KEY_NUM4);
			// Key 4 moves panX by exactly 5.
			assertEquals(panX + 5, MidletDriver.field(canvas, "panX"));
			assertFalse(Arrays.equals(zoomed, paint(canvas, info)));

			// Channel, then a phone's END key: the canvas leaves, and the next stream shows no
			// channel command left from that mode
			MidletDriver.command(canvas, "Main menu");
			MidletDriver.command(canvas, "Channel");
			assertTrue(MidletDriver.find(canvas, "channel1") != null);
			// Registers an END button with key code -11 on the emulator device, so keyPressed(-11)
			// is handled as END.
			DeviceFactory.getDevice().getButtons()
					.add(new J2SEButton(2, "END", null, -11, "END", null, new Hashtable<Object, Object>(), false));
			canvas.setReturnScreen(canvas);
			canvas.keyPressed(-11);
			canvas.stopStreamer();
			canvas.playChannel(4, b);
			// The channel command from the earlier mode must not carry over to the new stream.
			assertEquals(null, MidletDriver.find(canvas, "channel1"));
			// Polls for up to 20 s.
			for (int i = 0; i < 200 && !ErrorState.isNoVideo(); i++)
				Thread.sleep(100);
			assertTrue("channel 4 gives no video", ErrorState.isNoVideo());
		} finally {
			canvas.stopStreamer();
			dvr.stop();
		}
	}
}
