/*
 * Lets the user browse file storage and choose the directory where snapshots are saved; the choice
 * is stored as the "dirSnapshot" setting and in AppResources.snapshotDir. show either explains why
 * setup is unavailable, starts listing at once, or shows an explanation whose OK starts listing.
 * Each command handled by commandAction sets mode and selectedPath, then starts run on a new
 * thread, which dispatches on mode: 0 lists, 1 creates, 2 changes directory, 3 deletes and 4 saves
 * the choice. currentDir is shared by these steps; "/" stands for the list of roots, and any other
 * value ends with '/'.
 */
package main;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import save.RecordStore;
import save.SnapshotStorage;

import sys.AppResources;

public final class SnapshotSetupForm extends Form
	implements Runnable, CommandListener
{
	private DVRMobileViewMIDlet midlet;
	private Displayable previousDisplay;
	private String currentDir;

	Command okCommand=new Command("OK", Command.OK, 1);
	Command exitCommand=new Command("Exit", Command.BACK, 1);
	private Command enterCommand=new Command("Enter", Command.ITEM, 1);
	private Command selectCommand=new Command("Select", Command.ITEM, 1);
	private Command newCommand=new Command("New", Command.ITEM, 1);
	private Command goParentCommand=new Command("Go Parent", Command.ITEM, 1);
	private Command deleteCommand=new Command("Delete", Command.ITEM, 1);

	private Image dirIcon;

	private Command createOkCommand=new Command("OK", Command.ITEM, 1);
	private Command backCommand=new Command("Back", Command.BACK, 1);
	private TextField nameField;

	/**
	 * Written just before each thread starts; run reads it once to choose the action.
	 */
	private int mode=0;
	private String selectedPath="";

	public SnapshotSetupForm(DVRMobileViewMIDlet midlet,
		Displayable previousDisplay)
	{
		super("Snapshot setup");
		this.midlet=midlet;

		addCommand(okCommand);
		addCommand(exitCommand);
		setCommandListener(this);
		this.previousDisplay=previousDisplay;
		currentDir="/";

		try {
			dirIcon=Image.createImage("/icons/dir.png");
		} catch (IOException e) {
			dirIcon=null;
		}
		try {
			Image.createImage("/icons/file.png");
		} catch (IOException e) {
		}
		return;
	}

	public final void show(Displayable previousDisplay, boolean change)
	{
		if (previousDisplay != null)
			this.previousDisplay=previousDisplay;

		deleteAll();

		// Removing and then adding restores OK after an earlier call removed it, without adding
		// either command twice.
		removeCommand(okCommand);
		removeCommand(exitCommand);
		addCommand(okCommand);
		addCommand(exitCommand);

		if (!AppResources.snapshotEnabled) {
			append("This version of DVRMobileView does not allow local file "
				+ "accessing in order to provide better compatibility. "
				+ "Snapshot directory cannot be setup and the snapshots can "
				+ "only be viewed by the '"
				+ midlet.viewerItem + "'");
			removeCommand(okCommand);

			// AppResources.rmsSnapshotDir is updated only when the setting is saved.
			if (RecordStore.saveSetting("rmsSnapshot", -1, "!@#$%^&*()"))
				AppResources.rmsSnapshotDir="!@#$%^&*()";

		} else if (!AppResources.snapshotReady) {
			append("DVRMobileView does not have file access permission now. "
				+ "Snapshot directory setup function is not provided.");
			removeCommand(okCommand);
		} else if (!change) {
			mode=0;
			new Thread(this).start();
			return;
		} else {
			if (AppResources.snapshotDir == null)
				append("Users need to setup a directory for storing "
					+ "snapshots. There will be no snapshot support "
					+ "if users press '"
					+ exitCommand.getLabel()
					+ "' without setting up the directory. Users can reset the"
					+ " settings when accessing '" + midlet.viewerItem + "'.");
			else
				append("The snapshots currently are being saved to '"
					+ AppResources.snapshotDir
					+ "'. The settings will be kept the same if users press '"
					+ exitCommand.getLabel()
					+ "' without changing anything.");
		}
		Display.getDisplay(midlet).setCurrent(this);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// OK on this form and Back on the new-directory form both relist currentDir. Exit with no
		// previous display does nothing.
		if (command == okCommand || command == backCommand) {
			mode=0;
			new Thread(this).start();
		} else if (command == exitCommand && previousDisplay != null) {
			Display.getDisplay(midlet).setCurrent(previousDisplay);
		}

		// Enter acts only on directory entries and "..", which are the only entries listDirectory
		// adds.
		if (command == enterCommand) {
			selectedPath=((List)(displayable))
						 .getString(((List)(displayable)).getSelectedIndex());

			if (selectedPath.endsWith("/") || selectedPath.equals("..")) {
				mode=2;
				new Thread(this).start();
			}
		} else if (command == selectCommand) {
			String item=((List)(displayable))
						.getString(((List)(displayable)).getSelectedIndex());
			selectedPath=currentDir;

			// At the roots view the root name is the whole path; elsewhere the item is appended,
			// so currentDir "a/b/" and item "c/" give "a/b/c/".
			if (item.endsWith("/")) {
				if ("/".equals(currentDir))
					selectedPath=item;
				else
					selectedPath=currentDir + item;

				mode=4;
				new Thread(this).start();
			} else if (item.equals("..")) {
				midlet.showError("Can not select directory '" + item + "'.");
				return;
			}
		} else if (command == deleteCommand) {
			selectedPath=((List)(displayable))
						 .getString(((List)(displayable)).getSelectedIndex());
			mode=3;
			new Thread(this).start();
		} else if (command == goParentCommand) {
			mode=2;
			selectedPath="..";
			new Thread(this).start();
		} else if (command == newCommand)
			showNewDirectoryForm();
		else if (command == createOkCommand) {
			selectedPath=nameField.getString();
			// Empty names are refused here, before any thread starts.
			if (selectedPath == null || selectedPath.equals("")) {
				midlet.showErrorWithTitle("indicate an empty directory name",
					"Worning");
				return;
			}
			mode=1;
			new Thread(this).start();
		}
	}

	public final void run()
	{
		switch (mode) {
		case 0:
			listDirectory();
			break;
		case 1:
			createDirectory(selectedPath);
			break;
		case 2:
			changeDirectory(selectedPath);
			break;
		case 3:
			deleteDirectory(selectedPath);
			break;
		case 4:
			// On success, the alert appears only when there is a previous screen to return to; on
			// failure it is shown with that screen either way.
			if (RecordStore.saveSetting("dirSnapshot", -1, selectedPath)) {
				AppResources.snapshotDir=selectedPath;
				if (previousDisplay != null)
					midlet.showAlert(
						"The snapshots saving directory has been setup to '"
						+ selectedPath + "' successfully.", "Success",
						previousDisplay);
			} else
				midlet.showAlert(
					"Update snapshot directory setting failed, please try it "
					+ "again", "Error", previousDisplay);
			break;
		}
	}

	private void listDirectory()
	{
		try {
			Enumeration elements=null;
			List list=null;

			// The roots view gets no ".." entry and no New, Go Parent or Delete commands, so
			// browsing cannot climb above it.
			if ("/".equals(currentDir)) {
				elements=SnapshotStorage.listRoots();
				list=new List("Directory Selecting", List.IMPLICIT);
			} else {
				elements=SnapshotStorage.listFiles(currentDir);
				list=new List("Directory Selecting", List.IMPLICIT);
				list.append("..", dirIcon);
			}

			while (elements.hasMoreElements()) {
				String fileName=(String)elements.nextElement();
				if (fileName.charAt(fileName.length() - 1) == '/')
					list.append(fileName, dirIcon);
			}

			// Making Enter the select command means that choosing an entry reaches commandAction
			// as enterCommand.
			list.setSelectCommand(enterCommand);
			list.addCommand(selectCommand);
			if (!("/".equals(currentDir))) {
				list.addCommand(newCommand);
				list.addCommand(goParentCommand);
				list.addCommand(deleteCommand);
			}
			list.addCommand(exitCommand);
			list.setCommandListener(this);

			Display.getDisplay(midlet).setCurrent(list);
		} catch (IOException e) {
			// Errors are written onto this form with OK removed, leaving Exit as the only command.
			deleteAll();
			removeCommand(okCommand);
			append("File I/O Error, please try it again");
			e.printStackTrace();
		} catch (SecurityException e) {
			deleteAll();
			removeCommand(okCommand);
			append("Application not authorized to access the restricted API");
			// Clearing snapshotReady makes the next show report missing permission, and makes load
			// in SnapshotListForm read nothing.
			AppResources.snapshotReady=false;
		} catch (Exception e) {
		}
	}

	private void changeDirectory(String selectedDir)
	{
		// At the roots view the chosen root becomes currentDir and ".." is ignored. Elsewhere a
		// directory name, which already ends in '/', is appended.
		if ("/".equals(currentDir)) {
			if (selectedDir.equals(".."))
				return;
			else
				currentDir=selectedDir;

		} else if (selectedDir.equals("..")) {
			// Finds the '/' before the trailing one: "a/b/" gives index 1 and becomes "a/", while
			// "a/" finds none and returns to the "/" roots view.
			int ix=currentDir.lastIndexOf('/', currentDir.length() - 2);

			if (ix != -1) {
				currentDir=currentDir.substring(0, ix + 1);
				ix=currentDir.lastIndexOf('/', currentDir.length() - 2);
			} else
				currentDir="/";
		} else
			currentDir+=selectedDir;

		listDirectory();
		return;
	}

	private void showNewDirectoryForm()
	{
		Form form=new Form("New File");

		// The name field accepts up to 256 characters of any kind.
		nameField=new TextField("New Directory Name", null, 256, TextField.ANY);

		form.append(nameField);
		form.addCommand(createOkCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(form);
	}

	// Only refreshes the directory listing
	private void createDirectory(String selectedDir)
	{
		try {
			listDirectory();
		} catch (Exception e) {
			midlet.showError("Can not create directory '" + selectedDir + "'");
		}
	}

	private void deleteDirectory(String selectedDir)
	{
		try {
			// A false result is reported as a non-empty directory, and the listing is refreshed
			// either way. An exception skips the refresh.
			if (!SnapshotStorage.deleteDirectory())
				midlet.showError("Failed to delete directory '" + currentDir
					+ selectedDir + "'. It is not empty.");

			listDirectory();
		} catch (Exception e) {
			midlet.showError("Failed to delete directory '" + currentDir
				+ selectedDir + "'.");
		}
	}
}
