package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

import dataframe.BaseImage;
import dataframe.Frame;
import dataframe.JpegData;
import http.NvrClient;
import parser.Bookmark;
import parser.StreamProtocol;
import parser.VideoCodec;
import stubs.DeviceStub;
import sys.ErrorState;
import sys.Settings;

public class NvrLiveTest {

	private static Bookmark nvr(String name, int port, String password, String streaming) {
		// Device type 4. The first reserved slot carries the streaming type, "0" or "1".
		return new Bookmark(name, 4, "127.0.0.1", port, DeviceStub.USER, password, StreamProtocol.toText(0),
				VideoCodec.toText(0), new String[] {streaming, "", "", "", ""});
	}

	/** Waits for two new frames of this kind on the canvas. */
	private static void frames(LiveViewCanvas canvas, Class<?> kind) throws InterruptedException {
		BaseImage last = null;
		// i counts polls and n counts new frames. The test fails after 150 polls, 15 s, without
		// two new frames.
		for (int i = 0, n = 0; n < 2; i++) {
			assertTrue("no frames of " + kind.getSimpleName(), i < 150);
			BaseImage f = canvas.baseImage;
			if (kind.isInstance(f) && f != last) {
				last = f;
				n++;
			}
			Thread.sleep(100);
		}
	}

	/** Connects an NVR bookmark from the main menu, checks the title and frames, exits, checks the logout. */
	private static void play(String name, int port, Class<?> kind) throws Exception {
		MidletDriver.connect(name);
		LiveViewCanvas canvas = MidletDriver.waitFor(LiveViewCanvas.class, null);
		frames(canvas, kind);
		// The canvas title must show "NetWatch".
		assertEquals("NetWatch", MidletDriver.field(canvas, "titleText"));
		// The device id is read before Exit, because the session's Forcekick URL needs it.
		String id = ((NvrClient) MidletDriver.field(canvas, "connection")).getProductStatus().getDeviceId();
		MidletDriver.command(canvas, "Exit");
		MidletDriver.waitFor(List.class, "DVRMobileView");
		// the session is gone: the stand-in already took its Forcekick
		URL kick = new URL("http://127.0.0.1:" + port + "/Forcekick.set?ITSELF&THREAD_ID=" + id);
		// A 403 here shows the session is already gone.
		assertEquals(403, ((HttpURLConnection) kick.openConnection()).getResponseCode());
	}

	@Test
	public void nvrBookmarkStreamsInBothModesAndLogsOut() throws Exception {
		DeviceStub stub = new DeviceStub(true);
		int port = stub.start(0);
		try {
			MidletDriver.start();
			MidletDriver.addBookmark(nvr("NVR", port, DeviceStub.PASSWORD, "0"));
			MidletDriver.addBookmark(nvr("NVR step", port, DeviceStub.PASSWORD, "1"));
			MidletDriver.addBookmark(nvr("NVR bad", port, "wrong", "0"));

			play("NVR", port, Frame.class); // mode 0: the @2 record stream
			// legacyMode is static; the finally block resets it so later tests run in the default
			// mode.
			Settings.legacyMode = true; // the bookmark's streaming type chooses the mode
			play("NVR step", port, JpegData.class); // mode 1, Single Step: one JPEG per request

			// The wrong password must show the error alert with the auth error code.
			MidletDriver.connect("NVR bad");
			MidletDriver.waitFor(Alert.class, "Error");
			assertEquals(ErrorState.ERR_21_AUTH_ERROR, ErrorState.getErrorCode());
		} finally {
			Settings.legacyMode = false;
			stub.stop();
		}
	}
}
