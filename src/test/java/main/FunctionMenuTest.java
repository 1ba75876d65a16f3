package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import dataframe.BaseImage;
import parser.Bookmark;
import parser.StreamProtocol;
import parser.VideoCodec;
import stubs.DeviceStub;
import sys.ErrorState;
import utility.TimeZoneConverter;

/** The DVR function menu's screens, from the main menu, against the stand-in. */
public class FunctionMenuTest {
	static final long REC_START = 1704067200L; // the stand-in's recording: 00:00 to 03:00 UTC

	private DeviceStub dvr;
	private FunctionMenuForm menu;

	/** Main menu, Connect to device, the stored DVR bookmark, Connect: the function menu. */
	@Before
	public void connect() throws Exception {
		dvr = new DeviceStub(false);
		int port = dvr.start(0);
		MidletDriver.start();
		Bookmark b = new Bookmark("FM DVR", 0, "127.0.0.1", port, DeviceStub.USER, DeviceStub.PASSWORD,
				StreamProtocol.toText(0), VideoCodec.toText(0), Bookmark.defaultReserved);
		MidletDriver.addBookmark(b);
		MidletDriver.connect("FM DVR");
		menu = MidletDriver.waitFor(FunctionMenuForm.class, "Function Selecting");
	}

	@After
	public void stop() throws Exception {
		LiveViewCanvas canvas = MidletDriver.canvas();
		// The canvas is null when the test never played a channel.
		if (canvas != null)
			canvas.stopStreamer();
		dvr.stop();
	}

	/** Waits for a frame to reach the canvas. */
	static BaseImage frame(LiveViewCanvas canvas) throws InterruptedException {
		// Polls for up to 15 s.
		for (int i = 0; i < 150; i++) {
			BaseImage f = canvas.baseImage;
			if (f != null)
				return f;
			Thread.sleep(100);
		}
		throw new AssertionError("no new frame");
	}

	@Test
	public void timePlaybackPlaysFromTheChosenTimeToTheEnd() throws Exception {
		MidletDriver.select(1);
		Form form = MidletDriver.waitFor(Form.class, "Normal Playback");
		DateField date = (DateField) MidletDriver.waitForItem(form, DateField.class);
		// toUtcMillis gives milliseconds; REC_START is in seconds.
		assertEquals(REC_START, TimeZoneConverter.toUtcMillis(date.getDate()) / 1000); // the range's start

		// a time after or before the range is refused with the screen's message
		Alert refused = null;
		// One value is an hour past the 3-hour range's end, the other a minute before its start.
		for (long outside : new long[] {REC_START + 4 * 3600, REC_START - 60}) {
			// The refusal alert replaces the form, so the form is made current again before each
			// try.
			Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(form);
			MidletDriver.waitFor(Form.class, "Normal Playback");
			date.setDate(TimeZoneConverter.toLocalDate(outside * 1000L));
			MidletDriver.command(form, "OK");
			// The old value is evaluated before the assignment, so each try must raise a new
			// Alert, not find the last one still shown.
			assertNotSame(refused, refused = MidletDriver.waitFor(Alert.class, null));
			assertEquals("The selected time must between start time and end time", refused.getString());
		}

		// The range ends at REC_START + 10800 s, so chosen is REC_START + 10780.
		long chosen = REC_START + 3 * 3600 - 20; // 20 s before the end
		date.setDate(TimeZoneConverter.toLocalDate(chosen * 1000L));
		MidletDriver.command(form, "OK");
		MidletDriver.waitFor(List.class, "Please Select Channel");
		MidletDriver.select(0); // Channel 1, Door: JPEG
		LiveViewCanvas canvas = MidletDriver.waitFor(LiveViewCanvas.class, null);
		BaseImage f = frame(canvas);
		long t = f.getTimestamp() / 1000;
		// The first frame shown must fall in the 20 s between the chosen time and the end.
		assertTrue(t + " from " + chosen, t >= chosen && t < chosen + 20);
		// Waits up to 10 s for error code 48, which the assertion below labels "End of playback".
		for (int i = 0; i < 100 && ErrorState.getErrorCode() != 48; i++)
			Thread.sleep(100);
		assertEquals("End of playback", 48, ErrorState.getErrorCode());
	}

	/**
	 * The choice-list time picker, for recordings in one minute, over months, over a year's end
	 * (each after the last): OK on its preselection takes the recording's start.
	 */
	@Test
	public void timeChoicesPreselectEachRecordingsStart() throws Exception {
		// Three ranges: 40 s inside one minute, day 14 to day 60, and an hour either side of
		// REC_START.
		long[][] ranges = {{REC_START + 10, REC_START + 50}, {REC_START + 14 * 86400, REC_START + 60 * 86400},
				{REC_START - 3600, REC_START + 3600}};
		// This is a static setting, so the finally block restores it and later tests get the
		// DateField picker.
		sys.Settings.useTimeChoices = true;
		try {
			for (long[] r : ranges) {
				dvr.recStart = r[0];
				dvr.recEnd = r[1];
				MidletDriver.select(1);
				Form form = MidletDriver.waitFor(Form.class, "Normal Playback");
				// command() throws AssertionError while the form has no OK yet. The loop retries
				// every 100 ms and rethrows after 150 tries.
				for (int i = 0;; i++) // OK comes once the picker is complete
					try {
						MidletDriver.command(form, "OK");
						break;
					} catch (AssertionError e) {
						if (i == 150)
							throw e;
						Thread.sleep(100);
					}
				MidletDriver.waitFor(List.class, "Please Select Channel");
				// selectedTime must equal the range's start, in seconds.
				assertEquals(r[0], MidletDriver.field(form, "selectedTime"));
				// Two Backs, from the channel list and then the playback form, return to the
				// function menu for the next range.
				MidletDriver.command("Back");
				MidletDriver.command(MidletDriver.waitFor(Form.class, "Normal Playback"), "Back");
				MidletDriver.waitFor(FunctionMenuForm.class, null);
			}
		} finally {
			sys.Settings.useTimeChoices = false;
		}
	}

	@Test
	public void eventPlaybackPagesTheListAndPlaysThePickedEvent() throws Exception {
		MidletDriver.select(2);
		List list = MidletDriver.waitFor(List.class, "Event playback");
		assertEquals(1, list.size()); // one group: the stand-in's 45 events
		MidletDriver.select(0);
		assertEquals("Event 1 - 20, Max - 45", list.getTitle());
		MidletDriver.command("Next 20");
		MidletDriver.command("Next 20");
		assertEquals("Event 41 - 45, Max - 45", list.getTitle());
		assertEquals(5, list.size());
		MidletDriver.command("Prev 20");
		assertEquals("Event 21 - 40, Max - 45", list.getTitle());
		MidletDriver.select(1); // event 22 (index 21): channel 1, 85 minutes into the recording
		// Event i starts at REC_START + 60 + i*240 s. For i = 21 that is 60 + 5040 = 5100 s, which
		// is 85 minutes.
		long at = REC_START + 60 + 21 * 240;
		BaseImage f = frame(MidletDriver.waitFor(LiveViewCanvas.class, null));
		// Channel numbers in the frame header are zero-based.
		assertEquals(0, ((dataframe.Frame) f).header.getChannel()); // channel 1
		long t = f.getTimestamp() / 1000;
		assertTrue(t + " from " + at, t >= at && t < at + 10);
	}

	/**
	 * Waits for the stand-in to record word on channel 1, then the STOP that follows it, then for
	 * the client to take the next dome command (it drops one while another is in flight).
	 */
	private void dome(Object client, String word) throws Exception {
		for (String w : new String[] {word, "STOP"}) {
			// Each word gets up to 5 s (250 polls of 20 ms).
			for (int i = 0; i < 250 && !w.equals(dvr.lastDome(1)); i++)
				Thread.sleep(20);
			assertEquals(w, dvr.lastDome(1));
		}
		// Stops waiting after 5 s even if domeBusy is still set.
		for (int i = 0; i < 250 && (Boolean) MidletDriver.field(client, "domeBusy"); i++)
			Thread.sleep(20);
	}

	@Test
	public void ptzOnTheDomeChannelSendsEachCommandThenStop() throws Exception {
		MidletDriver.select(0);
		MidletDriver.waitFor(List.class, "Please Select Channel");
		MidletDriver.select(0); // Channel 1 has the dome
		LiveViewCanvas canvas = MidletDriver.waitFor(LiveViewCanvas.class, null);
		frame(canvas);
		// Waits up to 5 s for connect state 5; the loop does not fail if that state never comes.
		for (int i = 0; i < 50 && canvas.getConnectState() != 5; i++)
			Thread.sleep(100);
		canvas.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM0); // PTZ mode
		// In PTZ mode, key 6 moves the dome right; dome() expects RIGHT.
		canvas.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM6);
		Object client = MidletDriver.field(canvas, "connection");
		dome(client, "RIGHT");
		// Each pair holds the canvas command label and the word DeviceStub records for it.
		String[][] commands = {{"AutoFocus", "AUTO_FOCUS"}, {"IrisOpen", "IRIS_OPEN"}, {"FocusNear", "FOCUS_NEAR"},
				{"ZoomFar", "ZOOM_OUT"}};
		for (String[] c : commands) {
			MidletDriver.command(canvas, c[0]);
			dome(client, c[1]);
		}
	}

	/** Function menu, Menu Config, System Setup: the settings form's Auto Lock Time field. */
	private static TextField autoLockTime() throws Exception {
		MidletDriver.select(3);
		List groups = MidletDriver.waitFor(List.class, "Menu Config");
		assertEquals("System Setup", groups.getString(0));
		MidletDriver.select(0);
		Form form = MidletDriver.waitFor(Form.class, "Menu Config");
		for (int i = 0; i < form.size(); i++)
			if (form.get(i).getLabel().startsWith("Auto Lock Time"))
				return (TextField) form.get(i);
		throw new AssertionError("no Auto Lock Time");
	}

	@Test
	public void menuConfigSavesAChangedSettingThatReadsBack() throws Exception {
		TextField lock = autoLockTime();
		// 60 is the value before any change.
		assertEquals("60", lock.getString());
		lock.setString("120");
		MidletDriver.command("OK");
		// OK saves the setting and returns to the same function menu instance.
		assertEquals(menu, MidletDriver.waitFor(FunctionMenuForm.class, null));
		assertEquals("120", autoLockTime().getString());
	}

	/** Waits for an alert with this text. */
	private static void alert(String text) throws InterruptedException {
		assertEquals(text, MidletDriver.waitFor(Alert.class, null).getString());
	}

	/**
	 * Menu Config, Schedule Setup in a zone an hour east of UTC: OK on the untouched times changes
	 * nothing; a day start that overlaps the night is refused.
	 */
	@Test
	public void scheduleSetupKeepsUntouchedTimesAndRefusesAnOverlap() throws Exception {
		// TimeZoneConverter keeps its zone in the private static field tz. It is swapped for
		// GMT+01:00 here and restored in the finally block, so other tests keep their zone.
		java.lang.reflect.Field zone = TimeZoneConverter.class.getDeclaredField("tz");
		zone.setAccessible(true);
		Object utc = zone.get(null);
		zone.set(null, java.util.TimeZone.getTimeZone("GMT+01:00"));
		try {
			MidletDriver.select(3);
			MidletDriver.waitFor(List.class, "Menu Config");
			MidletDriver.select(3); // Schedule Setup
			Form form = MidletDriver.waitFor(Form.class, "Menu Config");
			// Nothing has been edited yet, so OK must report no change.
			MidletDriver.command("OK");
			alert("nothing changed, no updatation we need");
			Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(form);
			MidletDriver.waitFor(Form.class, "Menu Config");
			((DateField) form.get(0)).setDate(TimeZoneConverter.toLocalDate(6 * 3600 * 1000L)); // 06:00-20:00
			MidletDriver.command(form, "OK");
			alert("no overlapping between day time setup and night time setup");
		} finally {
			zone.set(null, utc);
		}
	}

	/** The stand-in's open logins (its sessions map). */
	private int sessions() throws Exception {
		synchronized (dvr) {
			return ((java.util.Map<?, ?>) MidletDriver.field(dvr, "sessions")).size();
		}
	}

	@Test
	public void leavingTheFunctionScreensKicksTheirSessions() throws Exception {
		autoLockTime();
		// Opening the settings screen holds exactly one login on DeviceStub.
		assertEquals(1, sessions());
		MidletDriver.command("Back"); // settings, then the menu tree
		MidletDriver.command(MidletDriver.waitFor(List.class, "Menu Config"), "Back");
		assertEquals(menu, MidletDriver.waitFor(FunctionMenuForm.class, null));
		// Backing out of Menu Config must have kicked that login.
		assertEquals(0, sessions());

		MidletDriver.select(0);
		MidletDriver.waitFor(List.class, "Please Select Channel");
		MidletDriver.select(0);
		LiveViewCanvas canvas = MidletDriver.waitFor(LiveViewCanvas.class, null);
		frame(canvas);
		assertEquals(1, sessions());
		MidletDriver.command(canvas, "Exit");
		// Exit from the live canvas kicks its session too.
		assertEquals(0, sessions());
	}
}
