/*
 * Runs DvrClient against a DeviceStub in DVR mode, shared by the class and listening on a port it
 * picks, plus extra stubs for single cases. The tests cover login data, an empty camera title,
 * redirect parsing, login error codes, commands after login, and the dome thread finishing after a
 * 404 reply.
 */
package http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import parser.Bookmark;
import parser.CameraStatus;
import parser.EnumParamSpec;
import parser.ParameterTableParser;
import parser.PlaybackMode;
import parser.StreamProtocol;
import parser.VideoCodec;
import stubs.DeviceStub;

public class DvrClientTest {

	private static DeviceStub stub;
	private static int port;

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new DeviceStub(false);
		// start(0) returns the port the stub took, which every bookmark below points at.
		port = stub.start(0);
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	/** As BookmarkEditorForm saves a DVR bookmark. */
	static Bookmark bookmark(int type, int port, String password) {
		// The reserved fields hold the playback mode text of mode 0 and four empty strings.
		String[] reserved = {PlaybackMode.toText(0), "", "", "", ""};
		return new Bookmark("device", type, "127.0.0.1", port, DeviceStub.USER, password,
				StreamProtocol.toText(0), VideoCodec.toText(0), reserved);
	}

	static int freePort() throws Exception {
		// Binding port 0 and closing again yields a port with no listener, so a login there fails
		// to connect.
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	@Test
	public void loginReadsDeviceData() {
		DvrClient client = new DvrClient();
		assertEquals(0, client.login(bookmark(0, port, DeviceStub.PASSWORD), true));
		CameraStatus data = client.getLoginData();
		assertTrue(data.getDeviceId().length() > 0);
		assertEquals(4, data.getChannelCount());
		assertEquals("Door", data.getCameraTitle(1));
		assertEquals("Hall", data.getCameraTitle(4));
		// Channel 1 has a protocol id and channel 2 has 0, as the stub is set up to answer.
		assertTrue(data.getProtocolId(1) != 0);
		assertEquals(0, data.getProtocolId(2));
		// forceKick ends the session so the next test starts without one.
		client.forceKick();
	}

	@Test
	public void emptyCameraTitleIsListed() throws Exception {
		DeviceStub titled = new DeviceStub(false);
		Field titles = DeviceStub.class.getDeclaredField("titles");
		titles.setAccessible(true);
		((String[]) titles.get(titled))[1] = "";
		int p = titled.start(0);
		try {
			DvrClient client = new DvrClient();
			// fetchCameraTitles runs without a prior login.
			assertEquals(0, client.fetchCameraTitles(bookmark(0, p, DeviceStub.PASSWORD), false));
			assertEquals(4, client.getChannelCount());
			assertEquals("", client.getCameraTitle(2));
		} finally {
			titled.stop();
		}
	}

	/** A DDNS reply "Location: http://h:p" (BaseSession.connect, queryDdnsServer) names no path. */
	@Test
	public void redirectAddressWithoutPath() throws Exception {
		// parseRedirectAddress is private and static, so it is reached by reflection and invoked
		// with a null target.
		Method parse = BaseSession.class.getDeclaredMethod("parseRedirectAddress", HttpRequest.class, String.class);
		parse.setAccessible(true);
		HttpRequest request = new HttpRequest();
		assertEquals(Boolean.TRUE, parse.invoke(null, request, "http://127.0.0.1:" + port));
		assertEquals("127.0.0.1", request.getHost());
		assertEquals(port, request.getPort());
	}

	@Test
	public void loginErrors() throws Exception {
		assertEquals(22, new DvrClient().login(bookmark(0, port, "wrong"), true));
		// With no listener the connect-failure code 2 comes back unchanged, and a refused password
		// gives 22.
		assertEquals(2, new DvrClient().login(bookmark(0, freePort(), DeviceStub.PASSWORD), true));
	}

	@Test
	public void commandsAreAnswered() throws Exception {
		DvrClient client = new DvrClient();
		Bookmark b = bookmark(0, port, DeviceStub.PASSWORD);

		// NormalPlayback asks for the time range without a login
		assertEquals(0, client.fetchPlaybackTime(b, true));
		// The time range must be non-empty: the start is above 0 and before the end.
		assertTrue(client.getStartTime() > 0 && client.getStartTime() < client.getEndTime());

		assertEquals(0, client.login(b, false));
		assertEquals(0, client.setBandwidth("LOW"));

		assertEquals(0, client.getPlaybackEventList("START"));
		assertTrue(client.getEventList().eventCount > 0);

		// the dome move runs on its own thread and sends STOP a second later
		client.controlDome(1, 7, 5);
		// The dome command works on its own thread, so this polls at most 50 times at 100 ms,
		// about five seconds, for it to finish.
		for (int i = 0; i < 50 && client.isDomeBusy(); i++)
			Thread.sleep(100);
		assertFalse(client.isDomeBusy());
		assertEquals("STOP", stub.lastDome(1));

		// ConfigMenu: language, read the menu, change one item, read it back
		assertEquals(0, client.setPcLanguage(0));
		assertEquals(0, client.getMenuConfig());
		assertEquals("60", configValue(client.getConfigData(), "Auto Lock Time"));
		// The setting goes out form-encoded with underscores, while the menu lists it under a
		// label with spaces.
		assertEquals(0, client.setMenuConfig("Auto_Lock_Time=120&"));
		assertEquals(0, client.getMenuConfig());
		assertEquals("120", configValue(client.getConfigData(), "Auto Lock Time"));

		client.forceKick();
		assertFalse(client.getLoginData().isLoaded());
		// After forceKick the login data is no longer loaded, and a command needing a login
		// returns 33.
		assertEquals(33, client.setBandwidth("LOW"));
	}

	/** A dome command answered 404 (here by an NVR, which has no dome page) must not block the next one. */
	@Test
	public void domeCommandAnsweredNotFound() throws Exception {
		DvrClient client = new DvrClient();
		assertEquals(0, client.login(bookmark(0, port, DeviceStub.PASSWORD), false));
		DeviceStub nvr = new DeviceStub(true);
		Field session = DvrClient.class.getDeclaredField("session");
		session.setAccessible(true);
		((HttpRequest) session.get(client)).setPort(nvr.start(0));
		try {
			client.controlDome(1, 7, 5);
			for (int i = 0; i < 50 && client.isDomeBusy(); i++)
				Thread.sleep(100);
			assertFalse(client.isDomeBusy());
		} finally {
			nvr.stop();
		}
	}

	/**
	 * Returns the first current value of the first entry among the table's count whose label
	 * matches, or null when none does.
	 */
	private static String configValue(ParameterTableParser table, String label) {
		EnumParamSpec[] entries = table.getEntries();
		for (int i = 0; i < table.getCount(); i++)
			if (entries[i].label.equals(label))
				return entries[i].currentValues[0];
		return null;
	}
}
