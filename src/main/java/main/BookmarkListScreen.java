/*
 * Shows the stored bookmarks as an implicit list and acts on them. reloadBookmarks reads every
 * record from the listing store, drops records that read back as null, sorts the rest by name and
 * appends one row with a device-type icon for each bookmark. The bookmarks and bookmarkIds arrays
 * stay parallel to the rows, so in commandAction the list's selected index picks both a bookmark
 * and its record id. Connecting hands a copy of the bookmark either to the function menu, which is
 * built on a background thread during construction, or straight to the live-view canvas. New and
 * Edit go to the shared editor form, while Duplicate and Delete change the store and then reload
 * the list.
 */
package main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import parser.Bookmark;
import parser.DeviceType;

import save.RecordStore;

import sys.AppResources;
import sys.ErrorState;
import sys.ImageLoader;
import sys.Settings;

import utility.LogBuffer;

/**
 * Display the bookmark list.
 */
public final class BookmarkListScreen extends List implements Runnable, CommandListener
{
    /**
     * MIDlet used to get the Display, to show alerts and errors, and to exit when there is no
     * screen to go back to.
     */
    private DVRMobileViewMIDlet midlet = null;
    /**
     * Live-view canvas that is made current directly for device types 1 to 4, and is also handed
     * to the function menu built in run.
     */
    private LiveViewCanvas playerScreen = null;
    /**
     * When set, this form is shown and refreshed after the last listed bookmark is deleted, and it
     * takes precedence over backScreen.
     */
    private BookmarkListForm parentScreen = null;
    
    /**
     * Screen shown by Exit. When it is null, Exit ends the application, and so does deleting the
     * last bookmark when parentScreen is also null.
     */
    private Displayable backScreen = null;
    
    // Pointer for command instance
    private Command exitCommand = new Command("Exit", Command.BACK,
        1);

    /**
     * Every command uses type BACK with priority 1, so where each one appears in the menu is up to
     * the device. Selecting a row in this implicit list arrives as List.SELECT_COMMAND and is
     * handled the same way as Connect.
     */
    private Command connectCommand = new Command("Connect", Command.BACK,
    		1);

    private Command newCommand = new Command("New", Command.BACK,
        1);

    private Command editCommand = new Command("Edit", Command.BACK,
        1);

    private Command duplicateCommand = new Command("Duplicate", Command.BACK,
        1);

    private Command deleteCommand = new Command("Delete", Command.BACK,
        1);

    /**
     * Carries the same "Exit" label as exitCommand and is handled by the same branch in
     * commandAction.
     */
    private Command closeCommand = new Command("Exit", Command.BACK,
        1);
    
    /**
     * Filled by reloadBookmarks. Entries 0 to count-1 match the list rows one for one, in sorted
     * order.
     */
    private Bookmark[] bookmarks = null;

    /**
     * Record ids parallel to bookmarks. Compaction and sorting move each id together with its
     * bookmark, so bookmarkIds[i] is the record that row i was read from.
     */
    private int[] bookmarkIds = null;

    /**
     * Number of valid entries in bookmarks. A delete made while count is 1 is treated as removing
     * the only listed bookmark.
     */
    private int count = 0;

    /**
     * Row selected when the latest command arrived, or -1 when the list has no selection.
     */
    private int selectedIndex = -1;
    
    /**
     * Shared editor form. It is loaded here before being shown for New, for Edit and for
     * unsupported device types.
     */
    private BookmarkEditorForm editor = null;

    public BookmarkListScreen(DVRMobileViewMIDlet parent, BookmarkListForm parentForm, Displayable back, BookmarkEditorForm ed, LiveViewCanvas pl)
    {
        // IMPLICIT makes selecting a row fire List.SELECT_COMMAND at once.
        super("Bookmark List", List.IMPLICIT);
        
        addCommand(exitCommand);
        
        addCommand(connectCommand);
        addCommand(newCommand);
        addCommand(editCommand);
        addCommand(duplicateCommand);
        addCommand(deleteCommand);
        addCommand(closeCommand);
        
        setCommandListener(this);
        
        midlet = parent;
        backScreen = back;
        parentScreen = parentForm;
        
        playerScreen = pl;
        
        editor = ed;
        
        // Initial function menu form
        (new Thread(this)).start();
    }
    
    /**
     * Creates the function menu in the background.
     */
    public final void run()
    {
        // Assigned only here, on the thread started by the constructor. This list is passed as the
        // third argument, and the DVR branch of commandAction shows the resulting form.
        functionMenu = new FunctionMenuForm(midlet, playerScreen, this);
    }

    /**
     * Load all mcp bookmarks. One load runs at a time, so two refreshes in quick succession do not
     * list every bookmark twice.
     * 
     * @return -1 if a bookmark has an unsupported device type,
     *         otherwise the number of loaded bookmarks
     */
    public final synchronized int reloadBookmarks()
    {
        byte[] buffer = null;

        // The rows and arrays are cleared before loading, so each reload rebuilds the list from
        // the store instead of adding to the earlier rows.
        count = 0;
        this.deleteAll();
        
        Bookmark b = null;
        boolean isBookmarkInvalid = false;
        
        bookmarks = null;
        bookmarkIds = null;
        buffer = null;

        System.gc();

        try
        {
            // Count current valid save record number
            count = RecordStore.countRecords(Settings.listingName);

            if (count == 0)
                return count;

            // Both arrays are sized for every record, although the loop below may fill fewer
            // slots.
            bookmarkIds = RecordStore.listRecordIds(Settings.listingName);
            bookmarks = new Bookmark[count];

            int i, index = 0;

            for (i = 0; i < count; i++)
            {
                // Records that read back as null are skipped, so index can end up smaller than the
                // record count; each id moves down with its bookmark.
                if ((buffer = RecordStore.readRecord(
                    Settings.listingName, bookmarkIds[i])) != null)
                {
                    b = new Bookmark(buffer);
                    bookmarkIds[index] = bookmarkIds[i];
                    bookmarks[index++] = b;
                }
            }

            // For records with ids 3, 7 and 9 where 7 reads back as null, slots 0 and 1 end up
            // holding ids 3 and 9, and count becomes 2.
            count = index;

            // Sorting happens before any row is appended, so row order and array order agree.
            if (count > 0)
                sortBookmarks();

            int deviceType;
            
            for (i = 0; i < count; i++)
            {
                // An unsupported device still gets a row, which keeps row indices matching the
                // arrays. The flag only changes the return value to -1.
                if (!DeviceType.isSupported(deviceType = bookmarks[i].getDeviceType()))
                {
                	// All unsupported devices display a reject icon
                    isBookmarkInvalid = true;
                    this.append(bookmarks[i].getName(), AppResources.rejectIcon);
                }
                else
                {
                    // All supported devices display some icon
                    switch (deviceType)
                    {
                        // Type 0 is the DVR case that commandAction routes to the function menu.
                        // Types 1, 2 and 4 share the camera icon, 3 uses the file icon, and any
                        // other supported value gets the problem icon.
                        case 0:
                             this.append(bookmarks[i].getName(), AppResources.dvrIcon);
                             break;

                        case 1:
                        case 2:
                        case 4:
                             this.append(bookmarks[i].getName(), AppResources.cameraIcon);
                             break;

                        case 3:
                             this.append(bookmarks[i].getName(), AppResources.fileIcon);
                             break;

                        default:
                             this.append(bookmarks[i].getName(), AppResources.problemIcon);
                             break;
                    }
                }
            }
            
            // -1 is returned only after every row has been appended, so the list is complete even
            // when a bookmark is unsupported.
            if (isBookmarkInvalid)
                return -1;
        }
        catch (Exception e)
        {
            // Ignore errors and keep what was loaded
        }

        return count;
    }

    /**
     * Sort all bookmarks in alphbetic order.
     */
    private void sortBookmarks()
    {
        // Using bubble sort now
        boolean moved = true;
        Bookmark tmpb = null;
        int tmpi = 0;

        // Each pass swaps neighbours that are out of order, and passes repeat until one makes no
        // swap. For "beta" followed by "Alpha", "BETA" compares greater than "ALPHA", so the two
        // swap and Alpha comes first.
        while(moved)
        {
            moved = false;

            int i, t;
            String s1, s2;

            for (i = 0; i + 1 < count; i++)
            {
                s1 = bookmarks[i].getName();
                s2 = bookmarks[i + 1].getName();

                // Upper-casing both names makes this comparison ignore case. Only names that are
                // equal apart from case fall through to ImageLoader.compareStrings.
                t = s1.toUpperCase().compareTo(s2.toUpperCase());

                if (t == 0) // check again if compare to 0
                    t = ImageLoader.compareStrings(s1, s2);

                if (t > 0)
                {
                    // The id is swapped along with its bookmark so that each record id stays
                    // matched after sorting.
                    tmpb = bookmarks[i];
                    tmpi = bookmarkIds[i];

                    bookmarks[i] = bookmarks[i+1];
                    bookmarkIds[i] = bookmarkIds[i+1];

                    bookmarks[i+1] = tmpb;
                    bookmarkIds[i+1] = tmpi;

                    moved = true;
                }
            }     
        }
    }

    /**
     * React to user's command.
     * 
     * @param c     Points to Command instance that user has input.
     * @param d     Points to Displayable instance which will handle current command.
     * 
     */
	public final void commandAction(Command c, Displayable d)
    {
    	// Read once for each command. Every branch that indexes the arrays returns early when the
    	// value is -1.
    	selectedIndex = this.getSelectedIndex();

        if (c == connectCommand || c == List.SELECT_COMMAND)
        {
            if (selectedIndex == -1)
                return;

            // Clear a previous error
            if (ErrorState.hasBlockingError())
            {
               System.out.println(
               
                "BookmarkList: There is error before, code=" +
               ErrorState.getErrorCode());
                ErrorState.clearError();
            }

            int deviceType;
            // Bookmarks with unsupported types never connect. The bookmark is opened in the
            // editor, and the editor is passed to showAlert as its third argument.
            if (!DeviceType.isSupported(deviceType =
                bookmarks[selectedIndex].getDeviceType()))
            {
                // Enter editor
                editor.load(bookmarks[selectedIndex], bookmarkIds[selectedIndex]);
                
                // Error dialog
                midlet.showAlert("The device type '" + DeviceType.nameOf(deviceType) +
                    "' is not supported, please re-check it.",
                    "Error",
                    editor);

                return;
            }

            // The connection uses a new Bookmark rebuilt from the stored text, so the port default
            // set below goes to that instance rather than to the object held in bookmarks.
            Bookmark selectedBookmark = new Bookmark(bookmarks[selectedIndex].getText());
            
            // Set port field if needed
            if (selectedBookmark.getPort() == -1)
                selectedBookmark.setPort(80);

            LogBuffer.requestReset(); // clear old posts anyway
            
            // Type 0 goes through the function menu. Types 1 to 4 make the canvas current and then
            // start playback with channel -1. Any other value only shows an error.
            switch(deviceType)
            {
                case 0:
                    // DVR: open the function menu
                	functionMenu.show(selectedBookmark);
                    Display.getDisplay(midlet).setCurrent(functionMenu);
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                    // Other devices start live view directly
                    Display.getDisplay(midlet).setCurrent(playerScreen);
                    playerScreen.playChannel(-1, selectedBookmark);
                    break;

                default:
                    // Unkown product alert
                    midlet.showError("Please recheck this bookmark, the device type '" +
                        DeviceType.nameOf(deviceType) + "' is not supported");
                    break;
            }
        }
        else if (c == newCommand)
        {
        	editor.loadDefault();
        	
            Display.getDisplay(midlet).setCurrent(editor);
        }
        else if (c == editCommand)
        {
            if (selectedIndex == -1)
                return; // return(do nothing)
       
            editor.load(bookmarks[selectedIndex], bookmarkIds[selectedIndex]);
        
            Display.getDisplay(midlet).setCurrent(editor);
        }
        else if (c == duplicateCommand)
        {
            if (selectedIndex == -1)
                return; // return(do nothing)

            // Add save record
            if (!(RecordStore.addRecord(Settings.listingName,
                bookmarks[selectedIndex].getTextBytes())))
            {
                midlet.showError("Duplicating bookmark failed, please delete some useless bookmarks first");
            }
            
            reloadBookmarks();
        }
        else if (c == deleteCommand)
        {
            if (selectedIndex == -1)
                 return; // return(do nothing)

            // A count of 1 means the deleted bookmark was the only one listed, so the screen
            // leaves the list instead of reloading it. It goes to parentScreen first, then to
            // backScreen, and otherwise the application exits.
            if (RecordStore.deleteRecord(Settings.listingName,
                    bookmarkIds[selectedIndex]))
            {
                if (count == 1)
                {
                    if (parentScreen != null)
                    {
                        Display.getDisplay(midlet).setCurrent(parentScreen);
                        parentScreen.refresh();
                    }
                    else if (backScreen != null)
                        Display.getDisplay(midlet).setCurrent(backScreen);
                    else
                        midlet.exitApp();
                }
                else
                    reloadBookmarks();
            }
            else
            {
                // When the delete fails, the list is left as it is and only the id is printed.
                System.out.println("bookmark(ID="
                        + bookmarkIds[selectedIndex]
                        + ") delete failed");
            }
        }
        else if (c == exitCommand || c == closeCommand)
        {
            if (backScreen != null)
            	Display.getDisplay(midlet).setCurrent(backScreen);
            else
                midlet.exitApp();
        }
    }

	/**
	 * Set by run on the thread the constructor starts, and null until that thread has assigned it.
	 */
	private FunctionMenuForm functionMenu;
}
