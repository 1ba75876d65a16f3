package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

import parser.Bookmark;
import parser.StreamProtocol;
import parser.VideoCodec;
import stubs.DeviceStub;
import sys.ErrorState;

public class DeviceErrorTest {

	private static Bookmark dvr(String name, int port, String password) {
		return new Bookmark(name, 0, "127.0.0.1", port, DeviceStub.USER, password, StreamProtocol.toText(0),
				VideoCodec.toText(0), Bookmark.defaultReserved);
	}

	/** Bookmark, Connect, Live Monitoring: the channel list fetches the titles (no login). */
	private static void liveMonitoring(String name) throws Exception {
		MidletDriver.connect(name);
		MidletDriver.waitFor(List.class, "Function Selecting");
		MidletDriver.select(0);
	}

	/** From the channel list, plays the channel in this row: the stream logs in. */
	private static void channel(int row) throws Exception {
		MidletDriver.waitFor(List.class, "Please Select Channel");
		MidletDriver.select(row);
	}

	/** The device error alert is up with this error; its Back clears the error and shows the main menu. */
	private static void alertThenBack(int error) throws Exception {
		Alert alert = MidletDriver.waitFor(Alert.class, "Error");
		assertEquals(error, ErrorState.getErrorCode());
		// The alert text must end with the same code that ErrorState holds.
		assertTrue(alert.getString(), alert.getString().endsWith("(code = " + error + ")"));
		MidletDriver.command("Back");
		assertEquals(0, ErrorState.getErrorCode());
		MidletDriver.waitFor(List.class, "DVRMobileView");
	}

	@Test
	public void wrongPasswordUnreachableDeviceAndNoVideoAreShownThenCleared() throws Exception {
		DeviceStub stub = new DeviceStub(false);
		int port = stub.start(0);
		int closed;
		// Binding port 0 and closing the socket yields a local port with no listener, for the
		// unreachable bookmark.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		try {
			MidletDriver.start();
			MidletDriver.addBookmark(dvr("Wrong password", port, "wrong"));
			MidletDriver.addBookmark(dvr("Unreachable", closed, DeviceStub.PASSWORD));
			MidletDriver.addBookmark(dvr("DVR", port, DeviceStub.PASSWORD));

			liveMonitoring("Wrong password");
			// The channel list needs no login, so the wrong password only fails once a channel is
			// played.
			channel(0);
			alertThenBack(ErrorState.ERR_21_AUTH_ERROR);

			liveMonitoring("Unreachable");
			// No channel() call here: the connect fails before the channel list is ever shown.
			alertThenBack(ErrorState.ERR_11_SOCKET_FAIL);

			// no video: the canvas keeps the error on its own screen (resumeOrExit); Exit clears it
			liveMonitoring("DVR");
			channel(3);
			LiveViewCanvas canvas = MidletDriver.waitFor(LiveViewCanvas.class, null);
			// Polls for up to 20 s.
			for (int i = 0; i < 200 && !ErrorState.isNoVideo(); i++)
				Thread.sleep(100);
			assertTrue("channel 4 gives no video", ErrorState.isNoVideo());
			// The canvas must still be current, not replaced by the error alert.
			assertSame(canvas, MidletDriver.current());
			MidletDriver.command(canvas, "Exit");
			assertEquals(0, ErrorState.getErrorCode());
			MidletDriver.waitFor(List.class, "DVRMobileView");
		} finally {
			stub.stop();
		}
	}
}
