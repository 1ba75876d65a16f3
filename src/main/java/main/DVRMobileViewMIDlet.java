/*
 * Application entry point that owns the main menu and the shared error alert. The constructor
 * builds the menu, loads settings and resources, may open the snapshot setup form, and creates the
 * live view canvas. commandAction opens the screen matching the selected menu text, creating each
 * one on first use and reusing it later. The other forms call back into exitApp, showDeviceError
 * and the showAlert family.
 */
package main;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import sys.AppResources;
import sys.ErrorState;
import sys.Settings;

public class DVRMobileViewMIDlet extends MIDlet implements CommandListener {

	private LiveViewCanvas navigator;
	private BookmarkListForm connectView = null;
	private SnapshotViewer viewerForm = null;
	private SnapshotSetupForm dirSetupForm = null;
	private HowToUseForm helpForm = null;
	private AboutForm aboutForm = null;

	private List menu;
	Command exitCommand;
	Command startCommand;
	Command backCommand;

	/**
	 * Shared alert for blocking errors; it stays until Back, which clears the error and returns to
	 * the menu.
	 */
	Alert errorAlert = null;

	/**
	 * commandAction matches menu entries by these strings, so a change here changes both the menu
	 * text and its handler.
	 */
	String connectItem = "Connect to device ...";
	String viewerItem = "Snapshot Viewer";
	String helpItem = "Help";
	String aboutItem = "About";
	String debugItem = "Secret Debuger";
	/**
	 * Counts About openings for toggleDebugItem.
	 */
	int clickCount = 0;
	boolean debugItemAdded = false;
	
	private SecretDebugForm secretForm = null;
	
	public DVRMobileViewMIDlet() {
		// Create the midlet menu list
		String midletName = getAppProperty("MIDlet-Name");
		if (midletName != null)
			menu = new List(midletName, List.IMPLICIT);
		else
			menu = new List("DVRMobileView", List.IMPLICIT);

		menu.append(connectItem, null);
		menu.append(viewerItem, null);
		menu.append(helpItem, null);
		menu.append(aboutItem, null);

		exitCommand = new Command("Exit", Command.EXIT, 1);
		startCommand = new Command("Start", Command.OK, 1);
		backCommand = new Command("Back", Command.EXIT, 1);

		menu.addCommand(exitCommand);
		menu.addCommand(startCommand);
		menu.setCommandListener(this);

		errorAlert = new Alert("Error", "Unknow error", null, AlertType.ERROR);
		errorAlert.setTimeout(Alert.FOREVER);
		errorAlert.addCommand(backCommand);
		errorAlert.setCommandListener(this);
		
		// initialize default settings
		Settings.initDefaults();

		// create AppResources
		new AppResources(this);
		
		// whether the snapshot storage still has to be set up
		boolean required = false;
		
		// Setup is required when snapshots are enabled but not ready, or when they are disabled
		// and no record store directory is set.
		if(AppResources.snapshotEnabled)			
			required = AppResources.snapshotReady ? false : true;
		else
			required = AppResources.rmsSnapshotDir != null ? false : true;

		if(required) {
			if(dirSetupForm == null)
				dirSetupForm = new SnapshotSetupForm(this, menu);
			dirSetupForm.show(menu, true);
		}

		navigator = new LiveViewCanvas(this, menu);
	}

	// ///////////////////////////////////////////////////////////////////////
	// MIDlet trigger interfaces
	// ///////////////////////////////////////////////////////////////////////

	// Startup application: deciding what to show
	public void startApp() {
		// On first start nothing is current, so the menu is shown; after a pause, or when the
		// constructor already put up another screen, that screen is kept.
		Display d = Display.getDisplay(this);
		Displayable c = d.getCurrent();

		if (c == null)
			d.setCurrent(menu);
		else
			d.setCurrent(c);
	}

	// Suspend application
	public void pauseApp() {
	}

	// cleanup all temp data (e.g. streaming) should be closed
	public void destroyApp(boolean unconditional) {
		// Stops any streaming in the live view canvas before exit.
		navigator.stopStreamer();
	}

	// ///////////////////////////////////////////////////////////////////////
	// UI event handlers
	// ///////////////////////////////////////////////////////////////////////

	// Any commands
	public void commandAction(Command c, Displayable s) {
		// A blocking error is cleared so the next screen starts without it, and the canvas is
		// pointed back to the menu.
		if (c == List.SELECT_COMMAND || c == startCommand) {
			// first we tested if there have a blocking error
			if (ErrorState.hasBlockingError()) {
				// clear the blocking error
				ErrorState.clearError();
			}
			navigator.setReturnScreen(menu);

			int i = menu.getSelectedIndex();
			// getSelectedIndex returns -1 when nothing is selected.
			if (i == -1) // no selection
				return;

			String selection = menu.getString(i);
			if (selection.equals(connectItem)) {
				if (connectView == null)
					connectView = new BookmarkListForm(this, menu, navigator);
				// The list is made current before refresh.
				Display.getDisplay(this).setCurrent(connectView);
				connectView.refresh();
			} else if (selection.equals(viewerItem)) {
				if (viewerForm == null) {
					// required snapshot configuration form ...
					if(dirSetupForm == null)
						dirSetupForm = new SnapshotSetupForm(this, menu);
					// The snapshot viewer needs the setup form, created here if the constructor
					// did not create it.
					viewerForm = new SnapshotViewer(this, menu, dirSetupForm, navigator);
				}
				Display.getDisplay(this).setCurrent(viewerForm);
				viewerForm.reload();
			} else if (selection.equals(helpItem)) {
				if(helpForm == null) {
					helpForm = new HowToUseForm(this, menu);
				}
				Display.getDisplay(this).setCurrent(helpForm);
			} else if (selection.equals(aboutItem)) {
				if(aboutForm == null) {
					aboutForm = new AboutForm(this, menu);
				}
				// opening About repeatedly toggles the debug menu item
				toggleDebugItem();
				Display.getDisplay(this).setCurrent(aboutForm);
			} else if (selection.equals(debugItem)) {
				if (secretForm == null)
					secretForm = new SecretDebugForm(this, menu);
				secretForm.showInfo();
				Display.getDisplay(this).setCurrent(secretForm);
			}
		} else if (c == backCommand) {
			ErrorState.clearError();
			// back to main menu, must remove blocking error (if exists)
			Display.getDisplay(this).setCurrent(menu);
		} else if (c == exitCommand) {
			exitApp();
		} else
			System.out.println("what happens?!");
	}

	/**
	 * destroyApp runs first so streaming stops before notifyDestroyed ends the MIDlet.
	 */
	public final void exitApp() {
		destroyApp(false);
		notifyDestroyed();
	}

	// show blocking error
	public final void showDeviceError() {
		// Does nothing without a blocking error; otherwise the alert text is the message followed
		// by the numeric code.
		if (ErrorState.hasBlockingError()) {
			String msg = ErrorState.getErrorMessage() + " (code = "
					+ ErrorState.getErrorCode() + ")";
			errorAlert.setString(msg);
			Display.getDisplay(this).setCurrent(errorAlert);
		}
	}

	// show user custom simple error message
	public final void showError(String message) {
		showAlert(message, "Error", null);
	}

	public final void showErrorWithTitle(String message, String title) {
		showAlert(message, title, null);
	}

	/**
	 * With a return screen the alert is shown and then goes there. Without one it returns to the
	 * current screen and is dropped when an alert is already showing, so a second error does not
	 * cover the first.
	 */
	public final void showAlert(String message, String title, Displayable returnscreen) {
		Alert alert = new Alert(title, message, null, AlertType.ERROR);
		if (returnscreen != null)
			Display.getDisplay(this).setCurrent(alert, returnscreen);
		else {
			// first to check if there is an alert present
			Displayable present = Display.getDisplay(this).getCurrent();
			if (present instanceof Alert) {
				// an alert is already shown, skip this one
				return;
			}
			Display.getDisplay(this).setCurrent(alert, present);				
		}
	}

	/**
	 * The first five About openings count from 0 up to 5; the sixth resets the count and adds the
	 * debug item, and the next sixth removes it. Index 4 is the debug item because the four fixed
	 * items fill 0 to 3.
	 */
	private void toggleDebugItem() {
		if(clickCount < 5) {
			clickCount ++;
		} else if(clickCount == 5) {
			clickCount = 0;					
			if(!debugItemAdded) {
				menu.append(debugItem, null);
				debugItemAdded = true;
			} else {
				menu.delete(4);
				debugItemAdded = false;
			}
		}
	}
}
