/*
 * Lets the user pick a camera channel on a device before live viewing. open shows a logo and a
 * waiting message and starts run on a new thread. run fetches the camera titles for the bookmark
 * and fills an implicit list, then makes it current; on failure it records the error code and
 * shows the blocking error instead. Choosing an entry switches to the viewer and plays that
 * channel, and Back asks the client to kick the session before returning.
 */
package main;

import http.DvrClient;
import parser.Bookmark;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import sys.AppResources;
import sys.ErrorState;

public final class ChannelSelectForm extends Form implements Runnable, CommandListener {
	private DVRMobileViewMIDlet midlet;
	private LiveViewCanvas viewer;
	private Displayable returnScreen;
	
	private Command okCommand = new Command("OK", Command.BACK, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private ImageItem logoItem = null;
	
	private List channelList = new List("Additional Info", List.IMPLICIT);

	/**
	 * Only mode 0 is handled; open and commandAction exit the application for any other value.
	 */
	private int mode = 0;
	
	private DvrClient channelSource;
	private Bookmark bookmark;

	public ChannelSelectForm(DVRMobileViewMIDlet midlet, LiveViewCanvas viewer,
			Displayable returnScreen) {
		super("Additional Info");
		this.midlet = midlet;
		this.viewer = viewer;
		this.returnScreen = returnScreen;

		this.addCommand(backCommand);
		this.setCommandListener(this);

		channelList.addCommand(okCommand);
		channelList.addCommand(backCommand);
		channelList.setCommandListener(this);

		// Reuses the cached logo if one exists, otherwise loads one sized to this form.
		if(AppResources.getLogo() == null)
			logoItem = new ImageItem((String) null, AppResources.loadLogo(getWidth(), getHeight()), ImageItem.LAYOUT_CENTER, (String) null);
		else
			logoItem = new ImageItem((String) null, AppResources.getLogo(), ImageItem.LAYOUT_CENTER, (String) null);		
	}

	private void showDeviceError() {
		midlet.showDeviceError();
	}

	/**
	 * Runs on the thread started by open, so the network fetch does not block the UI thread.
	 */
	public final void run() {
		channelSource = new DvrClient();

		int res;
		// A non-zero result is an error code; it is stored in ErrorState first, because
		// showDeviceError shows the alert only when a blocking error is set.
		if ((res = channelSource.fetchCameraTitles(bookmark, true)) != 0) {
			ErrorState.setErrorFromCode(res);
			showDeviceError();
			return;
		}

		// load channel titles into list
		channelList.setTitle("Please Select Channel");
		channelList.deleteAll();
		for (int i = 0; i < channelSource.getChannelCount(); ++i) {
			// Single-digit numbers get an extra space so they line up with two-digit ones, e.g.
			// "Channel  9" and "Channel 10"; titles are fetched by 1-based channel number.
			if (i < 9)
				channelList.append("Channel  " + (i + 1) + ", "
						+ channelSource.getCameraTitle(i + 1), null);
			else
				channelList.append("Channel " + (i + 1) + ", "
						+ channelSource.getCameraTitle(i + 1), null);

		}
		Display.getDisplay(midlet).setCurrent(channelList);
	}

	/**
	 * Clears the form first so repeated opens do not stack logos and status lines.
	 */
	public final void open(int mode, Bookmark bookmark) {
		deleteAll();

		this.mode = mode;
		this.bookmark = bookmark;

		switch (this.mode)
		{
		case 0: // Single Mode, choose channel ID for further streaming use.
			setTitle("Please Select Channel");
			append(logoItem);

			StringItem status = new StringItem(null,"Connecting to DVR, please stand by");
			status.setLayout(Item.LAYOUT_CENTER);
			append(status);

			new Thread(this).start();
			break;

		default:
			// ERROR
			midlet.exitApp();
			break;
		}
	}

	public final void commandAction(Command c, Displayable s) {
		if (c == okCommand || c == List.SELECT_COMMAND)	{
			switch (mode)
			{
			case 0:
				// The list index is 0-based, so index 0 plays channel 1.
				int channelID = channelList.getSelectedIndex();
				if (channelID == -1)
					return;
				
				Display.getDisplay(midlet).setCurrent(viewer);
				viewer.playChannel(channelID + 1, bookmark);
				break;
			default:
				// ERROR
				midlet.exitApp();
				break;
			}
		} else if (c == backCommand) {
			if (mode == 0) // forcely kick out
				channelSource.forceKickAsync();
			
			if (returnScreen != null)
				Display.getDisplay(midlet).setCurrent(returnScreen);
			else
				midlet.exitApp();
		}
	}
}
