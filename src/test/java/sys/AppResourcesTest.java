/*
 * Checks that AppResources can be built when the "microedition.platform" property is unset, and
 * that isRim is then false.
 */
package sys;

import static org.junit.Assert.assertFalse;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import main.EmulatorDevice;

public class AppResourcesTest {

	@Test
	public void startsOnADeviceWithoutAPlatformName() throws Exception {
		EmulatorDevice.start();
		// clearProperty returns the old value; the finally block restores it only if there was
		// one.
		String platform = System.clearProperty("microedition.platform");
		try {
			new AppResources(new MIDlet() {
				protected void startApp() {
				}

				protected void pauseApp() {
				}

				protected void destroyApp(boolean unconditional) {
				}
			});
			assertFalse(AppResources.isRim);
		} finally {
			if (platform != null)
				System.setProperty("microedition.platform", platform);
		}
	}
}
