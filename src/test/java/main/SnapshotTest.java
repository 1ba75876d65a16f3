/*
 * Drives the MIDlet through MidletDriver against a DeviceStub DVR on a loopback port, and checks
 * that snapshots land in RecordStore and that the Snapshot Viewer lists them. A record counts as a
 * snapshot by its name: it contains '_' and '.', as in "20240101_120000.jpg". clearSnapshots
 * removes these records so each test starts with none. newSnapshot polls for a name it has not
 * seen yet. Every wait polls with Thread.sleep for a bounded number of tries and then fails with
 * an AssertionError, so a stuck stream ends the test instead of hanging it.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import dataframe.BaseImage;
import parser.Bookmark;
import parser.StreamProtocol;
import parser.VideoCodec;
import save.RecordStore;
import stubs.DeviceStub;
import sys.Settings;

/** Snapshots and the Snapshot Viewer, from the main menu. */
public class SnapshotTest {

	/** Deletes every snapshot record (names with '_' and '.'). */
	private static void clearSnapshots() {
		// Both characters must be present, so other records, such as the bookmark listing under
		// Settings.listingName, survive the clear.
		for (String name : RecordStore.listRecordNames())
			if (name.indexOf('_') != -1 && name.indexOf('.') != -1)
				RecordStore.deleteRecord(name);
	}

	/** Waits for a snapshot record other than the known ones; returns its name. */
	private static String newSnapshot(java.util.List<String> known) throws InterruptedException {
		// 100 tries of 100 ms is about 10 s; the failure message lists every record name that was
		// found.
		for (int i = 0; i < 100; i++) {
			// Only ".jpg" names match, so a .drv snapshot is never returned here; known lets the
			// second call skip the first snapshot.
			for (String name : RecordStore.listRecordNames())
				if (name.indexOf('_') != -1 && name.endsWith(".jpg") && !known.contains(name))
					return name;
			Thread.sleep(100);
		}
		throw new AssertionError("no new snapshot in " + Arrays.toString(RecordStore.listRecordNames()));
	}

	/**
	 * Polls up to 15 s for a canvas.baseImage whose format equals the value the caller passes,
	 * while getConnectState() is 5, and returns that frame.
	 */
	private static BaseImage frame(LiveViewCanvas canvas, int format) throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			BaseImage f = canvas.baseImage;
			if (f != null && f.format == format && canvas.getConnectState() == 5)
				return f;
			Thread.sleep(100);
		}
		throw new AssertionError("no frame of format " + format);
	}

	@Test
	public void liveSnapshotsOfAJpegAndAnMpeg4ChannelAreSavedAndListed() throws Exception {
		// DeviceStub(false) is the DVR variant; start(0) binds a free port and returns it for the
		// bookmark.
		DeviceStub dvr = new DeviceStub(false);
		int port = dvr.start(0);
		MidletDriver.start();
		clearSnapshots();
		try {
			Bookmark b = new Bookmark("Snap DVR", 0, "127.0.0.1", port, DeviceStub.USER, DeviceStub.PASSWORD,
					StreamProtocol.toText(0), VideoCodec.toText(0), Bookmark.defaultReserved);
			// Stored under Settings.listingName, so the Bookmark List shows "Snap DVR".
			assertTrue(RecordStore.addRecord(Settings.listingName, b.getTextBytes()));
			MidletDriver.select(0); // Connect to device
			List list = MidletDriver.waitFor(List.class, "Bookmark List");
			// Selects by title rather than by position, because the list may also hold bookmarks
			// left by other tests.
			for (int i = 0; i < list.size(); i++)
				if (list.getString(i).equals("Snap DVR"))
					list.setSelectedIndex(i, true);
			MidletDriver.command("Connect");
			MidletDriver.waitFor(FunctionMenuForm.class, "Function Selecting");
			MidletDriver.select(0); // Live Monitoring
			MidletDriver.waitFor(List.class, "Please Select Channel");
			MidletDriver.select(0); // channel 1: JPEG
			LiveViewCanvas canvas = MidletDriver.waitFor(LiveViewCanvas.class, null);

			// Snapshot command on the JPEG channel: the frame is stored as it came
			frame(canvas, 210);
			MidletDriver.command(canvas, "Snapshot");
			java.util.List<String> names = new java.util.ArrayList<String>();
			names.add(newSnapshot(names));
			// The stored record is decoded with ImageIO; a width equal to canvas.image's width
			// shows that the frame was kept as received.
			BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(RecordStore.readRecord(names.get(0), -1)));
			assertEquals(canvas.image.getWidth(), jpeg.getWidth());

			// FIRE on the MPEG-4 channel, a second later (names are timestamps): encoded as JPEG
			MidletDriver.command(canvas, "Channel");
			MidletDriver.command(canvas, "channel2");
			frame(canvas, 226);
			// Snapshot names are timestamps with seconds, so waiting over a second keeps this name
			// apart from the first one.
			Thread.sleep(1100);
			canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
			names.add(newSnapshot(names));
			BufferedImage mp4 = ImageIO.read(new ByteArrayInputStream(RecordStore.readRecord(names.get(1), -1)));
			// For this channel the saved picture has the view size, not the frame size.
			int w = canvas.getViewSize().getX(), h = canvas.getViewSize().getY();
			assertEquals(w + "x" + h, mp4.getWidth() + "x" + mp4.getHeight()); // the view, as shown
			int[] shown = new int[w * h];
			canvas.displayImage.getRGB(shown, 0, w, 0, 0, w, h);
			// Sums the absolute differences of the blue, green and red bytes (shifts 0, 8, 16)
			// over every pixel. The assertion allows a mean below 10 per channel: a 100x80 view
			// has 8000 pixels, so the limit is 240000.
			long diff = 0;
			for (int i = 0; i < shown.length; i++)
				for (int s = 0; s < 24; s += 8)
					diff += Math.abs(((shown[i] >> s) & 0xFF) - ((mp4.getRGB(i % w, i / w) >> s) & 0xFF));
			assertTrue("mean difference " + diff / (3 * shown.length), diff < 10 * 3 * shown.length);

			// raw frame format: the stream record as it came
			Settings.snapshotFormat = Settings.SNAP_DRV;
			Thread.sleep(1100);
			canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
			String drv = null;
			// Polls up to 5 s for any ".drv" name; only one such record can exist after
			// clearSnapshots.
			for (int i = 0; i < 50 && drv == null; i++, Thread.sleep(100))
				for (String name : RecordStore.listRecordNames())
					if (name.endsWith(".drv"))
						drv = name;
			Settings.snapshotFormat = Settings.SNAP_JPG;
			// The raw record starts with the bytes '@' and '2', as DeviceStub.header writes them.
			assertEquals("@2", new String(RecordStore.readRecord(drv, -1), 0, 2, "ISO-8859-1"));
			MidletDriver.command(canvas, "Exit");

			// The viewer lists all three
			MidletDriver.waitFor(List.class, "DVRMobileView");
			// Index 1 of the main list opens the Snapshot Viewer; it should list the two .jpg
			// snapshots and the .drv one.
			MidletDriver.select(1);
			assertEquals(3, MidletDriver.waitFor(SnapshotListForm.class, null).size());
		} finally {
			// The streamer is stopped before the stub, so the canvas does not go on reading from a
			// closed socket.
			LiveViewCanvas canvas = MidletDriver.canvas();
			if (canvas != null)
				canvas.stopStreamer();
			dvr.stop();
		}
	}

	@Test
	public void viewerListsAsManySnapshotsAsItKeepsWhenTheStoreHoldsMore() throws Exception {
		MidletDriver.start();
		clearSnapshots();
		// Writes maxSnapshots + 1 one-byte records, each with a distinct six-digit time, e.g.
		// 20240101_100000.jpg.
		for (int i = 0; i <= Settings.maxSnapshots; i++)
			assertTrue(RecordStore.updateRecord("20240101_" + (100000 + i) + ".jpg", -1, new byte[] {1}));
		MidletDriver.select(1); // Snapshot Viewer
		assertEquals(Settings.maxSnapshots, MidletDriver.waitFor(SnapshotListForm.class, null).size());
		// Removes the extra records so later tests in this class start empty.
		clearSnapshots();
	}

	/** The RGB of the shown picture at x, y, rounded to the nearest of red and blue. */
	private static String colour(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Green is ignored; a pixel is "red" when its red byte exceeds its blue byte.
		return ((rgb[0] >> 16) & 0xFF) > (rgb[0] & 0xFF) ? "red" : "blue";
	}

	@Test
	public void viewerPlaysRotatesMirrorsAndDeletesASnapshot() throws Exception {
		MidletDriver.start();
		clearSnapshots();
		// a 64x48 JPEG snapshot: red top-left quarter, the rest blue
		BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		// Red covers x < 32 and y < 24, so (2,2) is red and (61,45) is blue; JPEG blur at the edge
		// does not reach these points.
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				picture.setRGB(x, y, x < 32 && y < 24 ? 0xFF0000 : 0x0000FF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture, "jpg", out);
		assertTrue(RecordStore.updateRecord("20240101_120000.jpg", -1, out.toByteArray()));

		MidletDriver.select(1); // Snapshot Viewer
		SnapshotListForm list = MidletDriver.waitFor(SnapshotListForm.class, null);
		assertEquals(1, list.size());
		MidletDriver.command("Play");
		LiveViewCanvas canvas = MidletDriver.waitFor(LiveViewCanvas.class, null);
		// Waits up to 5 s for the decoded picture to reach its full 64-pixel width.
		for (int i = 0; i < 50 && (canvas.image == null || canvas.image.getWidth() != 64); i++)
			Thread.sleep(100);
		assertEquals(48, canvas.image.getHeight());
		assertEquals("red", colour(canvas.image, 2, 2));
		assertEquals("blue", colour(canvas.image, 61, 45));
		// Rotating 180 degrees swaps the corners: the red quarter moves to the bottom right.
		MidletDriver.command(canvas, "Rotate 180");
		assertEquals("blue", colour(canvas.image, 2, 2));
		assertEquals("red", colour(canvas.image, 61, 45));
		// The asserts expect red at the bottom left, which is a left-right flip of the rotated
		// picture.
		MidletDriver.command(canvas, "Mirror");
		assertEquals("red", colour(canvas.image, 2, 45));
		assertEquals("blue", colour(canvas.image, 61, 45));
		// The zoom check reads displayImage, the scaled copy, because image keeps the decoded
		// size.
		int width = canvas.displayImage.getWidth();
		MidletDriver.command(canvas, "Zoom In");
		assertTrue(canvas.displayImage.getWidth() > width);

		// Exit goes back to the list; Delete removes the snapshot from the store and the list
		MidletDriver.command(canvas, "Exit");
		MidletDriver.waitFor(SnapshotListForm.class, null);
		// Deleting the only snapshot makes the viewer show "There is no snapshot." as its last
		// item.
		MidletDriver.command("Delete");
		Form viewer = MidletDriver.waitFor(SnapshotViewer.class, null);
		assertFalse(Arrays.asList(RecordStore.listRecordNames()).contains("20240101_120000.jpg"));
		assertEquals("There is no snapshot.", ((StringItem) viewer.get(viewer.size() - 1)).getLabel());

		// Dir Setup: snapshots are kept in the record store, not in files
		MidletDriver.command("Dir Setup");
		Form setup = MidletDriver.waitFor(SnapshotSetupForm.class, null);
		// The setup form shows a notice instead of a directory chooser.
		assertTrue(((StringItem) setup.get(0)).getText().contains("does not allow local file accessing"));
	}
}
