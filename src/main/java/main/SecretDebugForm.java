/*
 * Shows the contents of the log buffer on a form reached from the hidden debug menu item; showInfo
 * must run before each display to take a fresh copy, and either command returns to the saved
 * screen.
 */
package main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import utility.LogBuffer;

public final class SecretDebugForm extends Form implements CommandListener {
	DVRMobileViewMIDlet midlet;
	private Displayable returnScreen;
	Command okCommand = new Command("OK", Command.OK, 1);
	Command backCommand = new Command("Back", Command.BACK, 1);

	public SecretDebugForm(DVRMobileViewMIDlet midlet,
			Displayable returnScreen) {
		super("Hey Hey...");
		this.midlet = midlet;
		this.addCommand(okCommand);
		this.addCommand(backCommand);
		this.setCommandListener(this);
		this.returnScreen = returnScreen;
	}

	/**
	 * Clears first so each call shows one current copy of the log rather than adding to old ones.
	 */
	public final void showInfo() {
		deleteAll();
		append(new StringItem(null, LogBuffer.getContents()));
	}

	public final void commandAction(Command c, Displayable s) {
		if (c == okCommand || c == backCommand) {
			// back to main menu
			if (returnScreen != null)
				Display.getDisplay(midlet).setCurrent(returnScreen);
			else
				midlet.exitApp();
		}
	}
}
