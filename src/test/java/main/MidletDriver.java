package main;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts main.DVRMobileViewMIDlet in MicroEmulator's Headless emulator (RMS in memory) and drives
 * its screens. The system class loader loads the MIDlet, so tests can look at its objects.
 */
final class MidletDriver {
	private MidletDriver() {
	}

	/**
	 * Starts a fresh MIDlet (the previous one is destroyed) on an empty record store, leaves the
	 * first run's snapshot setup note with Exit, and waits for the main menu.
	 */
	static DVRMobileViewMIDlet start() throws Exception {
		// Each call starts a new Headless emulator with empty memory RMS. The system class loader
		// lets tests cast the MIDlet's objects to their own classes.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "main.DVRMobileViewMIDlet" });
		// The snapshot setup note appears on a first run, and memory RMS makes every start a first
		// run.
		if ("Snapshot setup".equals(waitFor(Displayable.class, null).getTitle()))
			command("Exit");
		waitFor(List.class, "DVRMobileView");
		return (DVRMobileViewMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** Waits up to 15 s for a current screen of this type and title (null: any title). */
	static <T extends Displayable> T waitFor(Class<T> type, String title) throws InterruptedException {
		// 150 polls of 100 ms, which is 15 s.
		for (int i = 0; i < 150; i++) {
			Displayable d = current();
			if (type.isInstance(d) && (title == null || title.equals(d.getTitle())))
				return type.cast(d);
			Thread.sleep(100);
		}
		Displayable d = current();
		throw new AssertionError("waiting for '" + title + "', current: " + (d == null ? null : d.getTitle()));
	}

	/** Fires the current screen's command with this label, as the emulator's soft key does. */
	static void command(String label) throws Exception {
		command(current(), label);
	}

	static void command(Displayable d, String label) throws Exception {
		Command c = find(d, label);
		if (c == null)
			throw new AssertionError("no command '" + label + "' on " + d.getTitle());
		// DisplayAccess.commandAction delivers the command to the screen's listener, as a soft key
		// press would.
		access().commandAction(c, d);
	}

	/** The screen's command with this label, or null. */
	static Command find(Displayable d, String label) throws Exception {
		// getCommands is not public on Displayable, so reflection is used to reach it.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector<?>) m.invoke(d))
			if (((Command) c).getLabel().equals(label))
				return (Command) c;
		return null;
	}

	/** Selects a row of the current List and fires its select command. */
	static void select(int index) {
		List list = (List) current();
		// Throws ClassCastException if the current screen is not a List. The row is selected
		// before SELECT_COMMAND fires, so the listener sees it.
		list.setSelectedIndex(index, true);
		access().commandAction(List.SELECT_COMMAND, list);
	}

	private static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	/** The running MIDlet's LiveViewCanvas (its navigator field), or null. */
	static LiveViewCanvas canvas() throws Exception {
		java.lang.reflect.Field f = DVRMobileViewMIDlet.class.getDeclaredField("navigator");
		f.setAccessible(true);
		// Null when no MIDlet is running.
		return MIDletBridge.getCurrentMIDlet() == null ? null
				: (LiveViewCanvas) f.get(MIDletBridge.getCurrentMIDlet());
	}

	/** Waits up to 15 s for the form to hold an item of this type; returns the first. */
	static <T extends javax.microedition.lcdui.Item> T waitForItem(javax.microedition.lcdui.Form form,
			Class<T> type) throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			for (int k = 0; k < form.size(); k++)
				if (type.isInstance(form.get(k)))
					return type.cast(form.get(k));
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " on " + form.getTitle());
	}

	/** Saves a bookmark in the MIDlet's record store, as the editor's Save does. */
	static void addBookmark(parser.Bookmark b) {
		// Writes to the record store directly, so it must run after start() and before the screen
		// that lists bookmarks is opened.
		if (!save.RecordStore.addRecord(sys.Settings.listingName, b.getTextBytes()))
			throw new AssertionError("bookmark not saved");
	}

	/** Main menu, Connect to device, the bookmark with this name, Connect. */
	static void connect(String name) throws Exception {
		waitFor(List.class, "DVRMobileView");
		select(0);
		List list = waitFor(List.class, "Bookmark List");
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(name)) {
				select(i);
				return;
			}
		throw new AssertionError("no bookmark " + name);
	}

	/** A field the class keeps private, as a test looks at it. */
	static Object field(Object o, String name) throws Exception {
		// Looks only in the object's own runtime class; fields declared in a superclass are not
		// found.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
