/*
 * Offers the functions available for a bookmark and opens the matching screen. show fills the list
 * for device type 0 and exits the app for any other type. commandAction maps the selected position
 * to a screen: the playback, event and config screens are created on first use and then reused,
 * while the channel screen is built up front. show must run before OK is pressed, so that the
 * bookmark is set.
 */
package main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import parser.Bookmark;

import utility.LogBuffer;

public final class FunctionMenuForm extends List
	implements CommandListener
{
	private DVRMobileViewMIDlet midlet;
	private LiveViewCanvas viewer;
	private Displayable previousDisplay;

	private Command okCommand=new Command("OK", Command.OK, 1);
	private Command backCommand=new Command("Back", Command.BACK, 1);

	public static String liveMonitoringLabel="Live Monitoring";
	public static String normalPlaybackLabel="Normal Playback";
	public static String eventPlaybackLabel="Event Playback";
	public static String menuConfigLabel="Menu Config";

	private ChannelSelectForm channelForm=null;
	private NormalPlayback playbackForm=null;
	private EventPlayback eventForm=null;
	private ConfigMenu settingsForm=null;

	private Bookmark bookmark;

	public FunctionMenuForm(DVRMobileViewMIDlet midlet, LiveViewCanvas viewer,
		Displayable previousDisplay)
	{
		super("Function Selecting", List.IMPLICIT);

		this.midlet=midlet;
		this.viewer=viewer;
		this.previousDisplay=previousDisplay;

		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
		channelForm=new ChannelSelectForm(midlet, viewer, this);
		return;
	}

	public final void show(Bookmark bookmark)
	{
		deleteAll();
		// Kept for commandAction, which hands it to whichever screen it opens.
		this.bookmark=bookmark;

		switch (this.bookmark.getDeviceType()) {
		case 0:
			append(liveMonitoringLabel, null);
			append(normalPlaybackLabel, null);
			append(eventPlaybackLabel, null);
			append(menuConfigLabel, null);
			break;
		default:
			midlet.exitApp();
			break;
		}

		return;
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// Positions follow the append order in show: 0 is live monitoring, 1 normal playback, 2
		// event playback and 3 config. A value of -1 means nothing is selected.
		int index=getSelectedIndex();

		if (command == okCommand || command == List.SELECT_COMMAND) {
			if (index == -1)
				return;

			// A log buffer reset is requested before any function screen opens.
			LogBuffer.requestReset();

			switch (index) {
			case 1:
				if (playbackForm == null)
					playbackForm=new NormalPlayback(midlet, viewer, this);

				Display.getDisplay(midlet).setCurrent(playbackForm);
				playbackForm.startLoad(bookmark);
				break;
			case 2:
				if (eventForm == null)
					eventForm=new EventPlayback(midlet, viewer, this);

				Display.getDisplay(midlet).setCurrent(eventForm);
				eventForm.load(bookmark);
				break;
			case 3:
				if (settingsForm == null)
					settingsForm=new ConfigMenu(midlet, this);

				Display.getDisplay(midlet).setCurrent(settingsForm);
				settingsForm.loadDvrConfig(bookmark);
				break;
			// Index 0, and any index past 3, goes to the channel screen, which receives the index
			// itself together with the bookmark.
			case 0:
			default:
				{
					channelForm.open(index, bookmark);
					Display.getDisplay(midlet).setCurrent(channelForm);
				}
				break;
			}
		} else if (command == backCommand) {
			if (previousDisplay != null)
				Display.getDisplay(midlet).setCurrent(previousDisplay);
			else
				midlet.exitApp();

			return;
		}
	}
}
