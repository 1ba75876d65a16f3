package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class BookmarkEditorTest {

	private static void set(Form form, String label, String text) {
		for (int i = 0; i < form.size(); i++)
			if (label.equals(form.get(i).getLabel())) {
				((TextField) form.get(i)).setString(text);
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
		MidletDriver.command("Save");
		assertTrue(MidletDriver.current() instanceof Alert);
		assertEquals("To Fixed: port number", editor.getTitle());

		set(editor, "Port (1-65535 or empty)", "8080");
		MidletDriver.command(editor, "Save");
		List list = MidletDriver.waitFor(List.class, "Bookmark List");
		assertEquals(1, list.size());
		assertEquals("Door DVR", list.getString(0));
	}
}
