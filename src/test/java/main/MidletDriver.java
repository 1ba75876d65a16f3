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
	 * Starts a fresh MIDlet (the previous one is destroyed), leaves the first run's snapshot setup
	 * note with Exit, and waits for the main menu.
	 */
	static DVRMobileViewMIDlet start() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "main.DVRMobileViewMIDlet" });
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
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector<?> commands = (Vector<?>) m.invoke(d);
		for (Object c : commands)
			if (((Command) c).getLabel().equals(label)) {
				access().commandAction((Command) c, d);
				return;
			}
		throw new AssertionError("no command '" + label + "' on " + d.getTitle());
	}

	/** Selects a row of the current List and fires its select command. */
	static void select(int index) {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		access().commandAction(List.SELECT_COMMAND, list);
	}

	private static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}
}
