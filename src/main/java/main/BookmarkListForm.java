/*
 * Shows the bookmark list screen, or a hint on this form when there is nothing to list. refresh
 * clears the form and starts run on a new thread, which asks BookmarkListScreen to reload its
 * bookmarks. A positive result switches to that screen, and -1 raises an error alert that leads to
 * it. Any other result leaves a message here that names the New command. Exit returns to the
 * previous screen or ends the app; New resets the editor and shows it.
 */
package main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class BookmarkListForm extends Form
	implements Runnable, CommandListener
{
	private DVRMobileViewMIDlet midlet=null;
	private Displayable previousDisplay=null;
	private Command exitCommand=new Command("Exit", Command.BACK, 1);
	private Command newCommand=new Command("New", Command.OK, 1);
	private BookmarkEditorForm bookmarkEditor;
	private BookmarkListScreen bookmarkList=null;

	/**
	 * Leaves midlet, the editor and the list screen null, yet run and the New command both use
	 * them, so callers need the three-argument constructor.
	 */
	public BookmarkListForm()
	{
		super("Bookmark List");

		addCommand(exitCommand);
		addCommand(newCommand);
		setCommandListener(this);
	}

	public BookmarkListForm(DVRMobileViewMIDlet midlet,
		Displayable previousDisplay, LiveViewCanvas viewer)
	{
		this();
		this.midlet=midlet;
		this.previousDisplay=previousDisplay;
		bookmarkEditor=new BookmarkEditorForm(midlet, this);
		bookmarkList=new BookmarkListScreen(midlet, this, previousDisplay,
			bookmarkEditor, viewer);
	}

	public final void refresh()
	{
		deleteAll();
		new Thread(this).start();
	}

	public final void run()
	{
		int result=bookmarkList.reloadBookmarks();
		if (result > 0)
			Display.getDisplay(midlet).setCurrent(bookmarkList);
		else if (result == -1) {
			midlet.showAlert(
				"Some bookmark has incorrect setting, please re-check it",
				"Error", bookmarkList);
		} else {
			append(new StringItem("There is no bookmark record, please "
					+ "create new bookmark by clicking '"
					+ newCommand.getLabel() + "'",
					null));
		}

		return;
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == exitCommand) {
			if (previousDisplay != null)
				Display.getDisplay(midlet).setCurrent(previousDisplay);
			else
				midlet.exitApp();
		} else if (command == newCommand) {
			bookmarkEditor.loadDefault();
			Display.getDisplay(midlet).setCurrent(bookmarkEditor);
		}
	}
}
