/*
 * Drives the MIDlet's main menu through MidletDriver. It checks the menu's four rows and that Exit
 * ends the MIDlet, opens Help, and opens About twelve times: the debug row appears at the sixth
 * opening, shows a logged line, and is gone again after the twelfth.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import utility.LogBuffer;

public class MainMenuTest {

	/**
	 * Joins each row with a trailing semicolon, so one assertEquals checks both order and count.
	 */
	private static String items(List menu) {
		String s = "";
		for (int i = 0; i < menu.size(); i++)
			s += menu.getString(i) + ";";
		return s;
	}

	@Test
	public void startShowsTheMainMenuAndExitEndsTheMidlet() throws Exception {
		DVRMobileViewMIDlet midlet = MidletDriver.start();
		assertEquals("Connect to device ...;Snapshot Viewer;Help;About;",
				items(MidletDriver.waitFor(List.class, "DVRMobileView")));
		MidletDriver.command("Exit");
		// Polls up to 5 s (50 × 100 ms) for the bridge's current MIDlet to stop being this one.
		for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
			Thread.sleep(100);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void helpAboutAndTheDebugLogForm() throws Exception {
		MidletDriver.start();
		List menu = MidletDriver.waitFor(List.class, "DVRMobileView");
		MidletDriver.select(2);
		Form help = MidletDriver.waitFor(HowToUseForm.class, null);
		assertTrue(help.size() > 5 && ((StringItem) help.get(1)).getText().startsWith("1. Bookmark Name"));
		MidletDriver.command("Back");

		// every sixth opening of About adds, then removes, the debug item
		for (int n = 1; n <= 12; n++) {
			MidletDriver.waitFor(List.class, "DVRMobileView");
			MidletDriver.select(3);
			MidletDriver.waitFor(AboutForm.class, null);
			MidletDriver.command("OK");
			// Openings 6 to 11 expect 5 rows and the others 4, so the twelfth opening takes the
			// debug row away.
			assertEquals(n + " openings", n >= 6 && n < 12 ? 5 : 4, menu.size());
			if (n == 6) {
				assertEquals("Secret Debuger", menu.getString(4));
				// Written before the debug form opens, so the form's first item must show this
				// line.
				LogBuffer.writeLine("device checking successfully");
				MidletDriver.waitFor(List.class, "DVRMobileView");
				MidletDriver.select(4);
				Form debug = MidletDriver.waitFor(SecretDebugForm.class, null);
				assertTrue(((StringItem) debug.get(0)).getText().contains("device checking successfully"));
				MidletDriver.command("Back");
			}
		}
	}
}
