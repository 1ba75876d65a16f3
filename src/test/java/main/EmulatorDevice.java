package main;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;

/** MicroEmulator's default device and in-memory RMS without a MIDlet, for lcdui Images and RMS in tests. */
public final class EmulatorDevice {
	private EmulatorDevice() {
	}

	public static void start() throws Exception {
		Headless headless = new Headless();
		// Headless keeps its Common in the private field emulator. Reflection reaches it so the
		// device and memory RMS can be set up without launching a MIDlet.
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		((Common) f.get(headless)).initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				org.microemu.device.j2se.J2SEDevice.class);
	}
}
