/*
 * Lists saved snapshots, newest first, and plays or deletes the chosen one. load reads from file
 * storage when snapshots are enabled and storage is ready, or from the record store when snapshots
 * are disabled, and fills the parallel fileNames and fileTimes arrays. refreshList then sorts both
 * arrays and rebuilds the list, so each list position matches the same array index. Play reads the
 * bytes on a new thread and hands them to the viewer, and Delete runs run on a new thread. count
 * is shared by these steps: -1 marks a missing or failing directory, and otherwise it is the
 * number of listed entries.
 */
package main;

import java.util.Date;
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import parser.DateUtil;

import save.RecordStore;
import save.SnapshotStorage;

import sys.AppResources;
import sys.Settings;

public final class SnapshotListForm extends List
	implements Runnable, CommandListener
{
	private DVRMobileViewMIDlet midlet=null;
	private LiveViewCanvas viewer=null;
	private Displayable previousDisplay=null;
	private SnapshotViewer snapshotViewer=null;
	private SnapshotSetupForm dirSetupForm;

	private Command exitCommand=new Command("Exit", Command.BACK, 1);
	private Command playCommand=new Command("Play", Command.BACK, 1);
	private Command deleteCommand=new Command("Delete", Command.BACK, 1);
	private Command dirSetupCommand=new Command("Dir Setup", Command.BACK, 1);
	private Command closeCommand=new Command("Exit", Command.BACK, 1);

	private String[] fileNames=null;
	private long[] fileTimes=null;
	/**
	 * Set to -1 only by loadFromStorage, when the listing is null or throws; run uses that value
	 * to pick the missing-directory message.
	 */
	public int count=0;

	/**
	 * Kept in a field because the play and delete threads read it after commandAction has
	 * returned.
	 */
	private int selectedIndex=0;
	private Date date=new Date();

	public SnapshotListForm(DVRMobileViewMIDlet midlet,
		Displayable previousDisplay, SnapshotSetupForm dirSetupForm,
		LiveViewCanvas viewer, SnapshotViewer snapshotViewer)
	{
		super("Snapshot Viewer", List.IMPLICIT);

		addCommand(exitCommand);
		addCommand(playCommand);
		addCommand(deleteCommand);
		addCommand(dirSetupCommand);
		addCommand(closeCommand);
		setCommandListener(this);

		this.midlet=midlet;
		this.previousDisplay=previousDisplay;
		this.viewer=viewer;
		this.snapshotViewer=snapshotViewer;
		this.dirSetupForm=dirSetupForm;

		// Both arrays hold at most Settings.maxSnapshots entries. The load loops stop there, so a
		// directory or store with more matching entries lists only the first ones found.
		fileNames=new String[Settings.maxSnapshots];
		fileTimes=new long[Settings.maxSnapshots];

		for (int i=0; i < Settings.maxSnapshots; i++) {
			fileNames[i]="";
			fileTimes[i]=-1;
		}
		return;
	}

	public final boolean load()
	{
		boolean result=false;

		// When snapshots are enabled but storage is not ready, nothing is read, false is returned
		// and count keeps its previous value.
		if (AppResources.snapshotEnabled) {
			if (AppResources.snapshotReady)
				result=loadFromStorage();
		} else
			result=loadFromRecords();

		return result;
	}

	private boolean loadFromStorage()
	{
		int i=0;
		Enumeration elements=null;
		long time=0;

		count=0;
		String fileName=null;

		try {
			elements=SnapshotStorage.listFiles(AppResources.snapshotDir);
			if (elements == null) {
				count=-1;
				return false;
			}

			while (i < fileNames.length && elements.hasMoreElements()) {
				fileName=(String)elements.nextElement();
				int pos=0;
				String extension=null;

				// Skips directories (a trailing '/') and names not starting with "snapshot" unless
				// showFileNames is set. When filterByExtension is set it also skips names without
				// a dot, or whose lowercased extension is not drv, bmp, png, jpg or jpeg; for
				// example "A.JPG" is kept.
				if (fileName.charAt(fileName.length() - 1) == '/'
					|| (!Settings.showFileNames
					&& !fileName.startsWith("snapshot")) ||
					(Settings.filterByExtension
					&& ((pos=fileName.lastIndexOf('.')) == -1
					|| !((extension=fileName.substring(pos + 1,
					fileName.length()).toLowerCase()).equals("drv")
					|| extension.equals("bmp")
					|| extension.equals("png")
					|| extension.equals("jpg")
					|| extension.equals("jpeg")))))
					continue;

				// The name is stored before its time is known; if getLastModified returns -1, i
				// does not advance and the next accepted name overwrites this slot.
				fileNames[i]=fileName;
				if ((time=SnapshotStorage.getLastModified()) != -1) {
					fileTimes[i]=time;
					i++;
				}
			}

			if ((count=i) >= 1)
				refreshList();

		} catch (Exception e) {
			// Clears snapshotReady, so later load calls skip storage and return false.
			AppResources.snapshotReady=false;
			count=-1;
		}

		if (count >= 1)
			return true;
		else
			return false;
	}

	private boolean loadFromRecords()
	{
		boolean result=false;
		long time=0;

		String[] names=RecordStore.listRecordNames();
		count=0;

		for (int i=0; names != null && i < names.length
			&& count < fileNames.length; i++) {
			// With showFileNames set, a record name needs both '_' and '.'; otherwise it must
			// start with "snapshot". Records whose time reads as -1 are left out.
			if (Settings.showFileNames) {
				if (names[i].indexOf("_") == -1
					|| names[i].indexOf(".") == -1)
					continue;
			} else if (!names[i].startsWith("snapshot"))
				continue;

			if ((time=RecordStore.getRecordTime(names[i])) != -1) {
				fileTimes[count]=time;
				fileNames[count++]=names[i];
			}
		}

		if (count > 0) {
			refreshList();
			result=true;
		}
		return result;
	}

	private void refreshList()
	{
		deleteAll();
		// Sorting before appending keeps list positions aligned with array indices, which play and
		// delete rely on.
		sortByTime();

		String name=null;
		String text=null;

		for (int i=0; i < count; i++) {
			name=null;
			if (Settings.showFileNames)
				name=fileNames[i];
			else {
				date.setTime(fileTimes[i]);
				text=DateUtil.formatDateTime(date);
				name=text.substring(2, text.length());
			}

			append(name, null);
		}
		return;
	}

	// Bubble sort, newest first
	private void sortByTime()
	{
		String name=null;
		long time=0;
		boolean sorted=false;
		// Each pass swaps adjacent pairs whose later time is larger, and the sort stops after a
		// pass with no swap. For times 5, 9, 7 the first pass gives 9, 7, 5 and the second changes
		// nothing. A time of -1 sinks to the end.
		for (int i=0; i < count - 1; i++) {
			sorted=true;
			for (int j=0; j < count - 1; j++) {
				if (fileTimes[j + 1] > fileTimes[j]) {
					name=fileNames[j];
					fileNames[j]=fileNames[j + 1];
					fileNames[j + 1]=name;

					time=fileTimes[j];
					fileTimes[j]=fileTimes[j + 1];
					fileTimes[j + 1]=time;
					sorted=false;
				}
			}

			if (sorted)
				break;
		}
	}

	private static boolean deleteSnapshot(String fileName)
	{
		boolean result=false;
		try {
			if (AppResources.snapshotEnabled) {
				if (AppResources.snapshotReady) {
					result=SnapshotStorage.deleteFile();
				}
			} else
				result=RecordStore.deleteRecord(fileName);

		} catch (Exception parseExp) {
		}

		return result;
	}

	private static byte[] readSnapshot(String fileName)
	{
		byte[] data=null;

		try {
			if (AppResources.snapshotEnabled) {
				if (AppResources.snapshotReady) {
					data=SnapshotStorage.readFile();
				}
			} else
				data=RecordStore.readRecord(fileName, -1);

		} catch (Exception parseExp) {
		}

		return data;
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// Play and the list's select action play the entry. Exit and the second Exit-labelled
		// command leave, and Dir Setup opens the setup form. Delete is the only command left for
		// the final branch, which runs only when something is selected.
		selectedIndex=getSelectedIndex();

		if (command == playCommand || command == List.SELECT_COMMAND) {
			if (selectedIndex != -1) {
				new Thread(new Runnable() {
					public final void run() {
						byte[] data=null;

						if ((data=readSnapshot(fileNames[selectedIndex]))
							== null)
							return;

						Display.getDisplay(midlet).setCurrent(viewer);
						viewer.showSnapshot(
							data, fileTimes[selectedIndex],
							SnapshotListForm.this);
					}
				}
					).start();
			}
		} else if (command == exitCommand || command == closeCommand) {
			if (previousDisplay != null)
				Display.getDisplay(midlet).setCurrent(previousDisplay);
			else
				midlet.exitApp();

		} else if (command == dirSetupCommand)
			dirSetupForm.show(null, false);
		else if (selectedIndex != -1)
			new Thread(this).start();
	}

	public final void run()
	{
		if (!deleteSnapshot(fileNames[selectedIndex])) {
			midlet.showError("Deleting snapshot failed");
			return;
		}

		// When reloading and nothing is found, a count of -1 shows the missing-directory screen
		// and any other value shows the no-snapshot screen.
		if (Settings.reloadAfterDelete) {
			if (!load()) {
				if (count == -1)
					snapshotViewer.showMissingDirectory();
				else
					snapshotViewer.showNoSnapshot();

				Display.getDisplay(midlet).setCurrent(snapshotViewer);
			}
		} else {
			// When removing in place, deleting the only entry leads to the no-snapshot screen.
			// Otherwise the slot is blanked with time -1, the sort moves it to the end and the
			// decrement drops it: times 9, 7, 5 with index 0 deleted become 7, 5.
			delete(selectedIndex);
			if (count == 1) {
				snapshotViewer.showNoSnapshot();
				Display.getDisplay(midlet).setCurrent(snapshotViewer);
				return;
			} else {
				fileNames[selectedIndex]="";
				fileTimes[selectedIndex]=-1;
				sortByTime();
				count--;
			}
		}
	}
}
