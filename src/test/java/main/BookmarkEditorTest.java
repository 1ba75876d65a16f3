/*
 * Drives the running MIDlet through MidletDriver from the main menu to the bookmark list and
 * editor, and checks what the screens show. The tests add, edit, duplicate and delete bookmarks,
 * reopening the list each time so it is read back from the record store; they also check the DDNS
 * layout of the editor and the alert shown when the store refuses a save.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import parser.Bookmark;
import parser.StreamProtocol;
import parser.VideoCodec;
import save.RecordStore;
import sys.Settings;

public class BookmarkEditorTest {

	private static void set(Form form, String label, String text) {
		for (int i = 0; i < form.size(); i++)
			if (label.equals(form.get(i).getLabel())) {
				((TextField) form.get(i)).setString(text);
				// Stops at the first item with that label; a label no item has throws
				// AssertionError so a renamed field fails the test.
				return;
			}
		throw new AssertionError("no field " + label);
	}

	@Test
	public void addsBookmarkInTheRunningMidlet() throws Exception {
		MidletDriver.start();
		assertEquals("Connect to device ...", ((List) MidletDriver.current()).getString(0));
		MidletDriver.select(0);
		MidletDriver.waitFor(Form.class, "Bookmark List");
		MidletDriver.command("New");
		Form editor = MidletDriver.waitFor(Form.class, "Bookmark Editor");
		set(editor, "Bookmark Name", "Door DVR");
		set(editor, "DVR Address, http://", "127.0.0.1");
		set(editor, "User Name", "admin");
		set(editor, "Password", "1234");

		// a port out of range is refused: an alert, and the editor names the field
		set(editor, "Port (1-65535 or empty)", "70000");
		// 70000 is above 65535, so Save shows an alert and the editor title names the field with a
		// "To Fixed:" prefix.
		MidletDriver.command("Save");
		assertTrue(MidletDriver.current() instanceof Alert);
		assertEquals("To Fixed: port number", editor.getTitle());

		set(editor, "Port (1-65535 or empty)", "8080");
		// Save is sent to the editor by name, since the display was showing the alert just before.
		MidletDriver.command(editor, "Save");
		List list = MidletDriver.waitFor(List.class, "Bookmark List");
		assertEquals(1, list.size());
		assertEquals("Door DVR", list.getString(0));
	}

	/** Waits for the bookmark list to show these names, or for the empty-list form ("" names). */
	private static void shows(String names) throws Exception {
		// Polls up to 150 times, 100 ms apart after the first look, about fifteen seconds in all.
		String seen = null;
		for (int i = 0; i < 150 && !names.equals(seen); i++) {
			Thread.sleep(i == 0 ? 0 : 100);
			Object d = MidletDriver.current();
			// Gives "" for the empty-list form with its one item, the names each followed by ";"
			// for the list screen (two Yard DVR entries give "Yard DVR;Yard DVR;"), and "-" for
			// any other screen, which never matches.
			seen = d instanceof BookmarkListForm && ((Form) d).size() == 1 ? "" : d instanceof BookmarkListScreen ? "" : "-";
			for (int j = 0; d instanceof BookmarkListScreen && j < ((List) d).size(); j++)
				seen += ((List) d).getString(j) + ";";
		}
		assertEquals(names, seen);
	}

	/** Leaves the list for the main menu and opens it again: the list is read back from RMS. */
	private static void reopen(String names) throws Exception {
		shows(names);
		MidletDriver.command("Exit");
		MidletDriver.waitFor(List.class, "DVRMobileView");
		MidletDriver.select(0);
		shows(names);
	}

	@Test
	public void editsDuplicatesAndDeletesBookmarksKeptInTheRecordStore() throws Exception {
		MidletDriver.start();
		MidletDriver.select(0);
		shows("");
		MidletDriver.command("New");
		// A null title waits for the editor form whatever its title.
		Form editor = MidletDriver.waitFor(BookmarkEditorForm.class, null);
		set(editor, "Bookmark Name", "Door DVR");
		set(editor, "User Name", "admin");
		set(editor, "Password", "1234");
		// an address the validator refuses
		set(editor, "DVR Address, http://", "dvr..local");
		MidletDriver.command("Save");
		assertTrue(MidletDriver.current() instanceof Alert);
		assertEquals("To Fixed: device address", editor.getTitle());
		set(editor, "DVR Address, http://", "http://127.0.0.1");
		MidletDriver.command(editor, "Save");
		reopen("Door DVR;");

		MidletDriver.command("Edit");
		set(MidletDriver.waitFor(BookmarkEditorForm.class, null), "Bookmark Name", "Yard DVR");
		MidletDriver.command("Save");
		reopen("Yard DVR;");
		MidletDriver.command("Edit");
		assertEquals("127.0.0.1", ((TextField) MidletDriver.waitFor(BookmarkEditorForm.class, null).get(2)).getString());
		MidletDriver.command("Back");
		shows("Yard DVR;");
		MidletDriver.command("Duplicate");
		reopen("Yard DVR;Yard DVR;");

		MidletDriver.command("Delete");
		shows("Yard DVR;");
		MidletDriver.command("Delete");
		reopen("");
	}

	@Test
	public void aLoadedBookmarkOnADdnsBuildShowsDdnsAndAReadOnlyPort() throws Exception {
		MidletDriver.start();
		// The flag is read when the bookmark screens are first built, so it is set before the list
		// opens and set back in finally so the later tests see false.
		Settings.ddnsSupported = true; // read when the bookmark screens are first built
		try {
			MidletDriver.addBookmark(new Bookmark("Gate DVR", 0, "127.0.0.1", 8080, "admin", "1234",
					StreamProtocol.toText(0), VideoCodec.toText(0), Bookmark.defaultReserved));
			MidletDriver.select(0);
			shows("Gate DVR;");
			MidletDriver.command("Edit");
			Form editor = MidletDriver.waitFor(BookmarkEditorForm.class, null);
			// On a DDNS build item 2 is the DDNS choice, where on the plain build it is the
			// address field, and item 4, the port, cannot be edited.
			ChoiceGroup ddns = (ChoiceGroup) editor.get(2);
			assertEquals("Y", ddns.getString(ddns.getSelectedIndex()));
			assertEquals(TextField.UNEDITABLE, ((TextField) editor.get(4)).getConstraints());
		} finally {
			Settings.ddnsSupported = false;
		}
	}

	@Test
	public void aSaveTheRecordStoreRefusesShowsItsAlert() throws Exception {
		MidletDriver.start();
		MidletDriver.addBookmark(new Bookmark("Gate DVR", 0, "127.0.0.1", 80, "admin", "1234",
				StreamProtocol.toText(0), VideoCodec.toText(0), Bookmark.defaultReserved));
		MidletDriver.select(0);
		shows("Gate DVR;");
		MidletDriver.command("Edit");
		set(MidletDriver.waitFor(BookmarkEditorForm.class, null), "Bookmark Name", "Hall DVR");
		// the store no longer takes the edited record: neither the update nor the delete and add
		RecordStore.deleteRecord(Settings.listingName, RecordStore.listRecordIds(Settings.listingName)[0]);
		MidletDriver.command("Save");
		Thread.sleep(500); // the display has taken every screen change by now
		// After the half-second wait the alert must still be the current screen, with the update
		// failure message.
		assertTrue("the alert stays up", MidletDriver.current() instanceof Alert);
		assertEquals("Updating bookmark failed, please delete some useless bookmarks and try it again",
				((Alert) MidletDriver.current()).getString());
	}
}
