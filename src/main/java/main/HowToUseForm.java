/*
 * Builds a fixed help page out of StringItems in the constructor and lets the user leave it with
 * OK or Back. Menu labels are read from FunctionMenuForm constants and the viewer entry name from
 * the MIDlet, so the text names the same items the menus show. Leaving returns to the screen given
 * at construction, or exits the application when none was given.
 */
package main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Display a window illustrate how to use this application.
 */
public final class HowToUseForm extends Form implements CommandListener
{
    /** Points to "OK" command item */
    Command okCommand = new Command("OK", Command.OK, 1);

    /** Points to "Back" command item */
    Command backCommand = new Command("Back", Command.BACK, 1);
    
    /** Points to caller's object */
    private Displayable previousDisplayable = null;

    /**
     * Assigned at the start of the constructor, before the snapshot items read viewerItem through
     * it. commandAction uses it to get the Display and to exit.
     */
    DVRMobileViewMIDlet midlet = null;
    /**
     * Constructor.
     * 
     * @param host              Points to MIDlet object.
     * @param previousDisplayable  Points to the object which will be displayed when leaving this screen, it can be either instance of List or Form.
     */
    public HowToUseForm(DVRMobileViewMIDlet host, Displayable previousDisplayable)
    {
        // Items are appended in order, so the sequence of appends below sets the page layout from
        // top to bottom.
        super("How to Use");
        midlet = host;
    	
        StringItem item;

        // Here the heading is the item's label and its text is empty. The numbered fields after it
        // pass a null label and put everything in the text.
        item = new StringItem("Before connecting to any DVR or IP camera, a bookmark must be created first. The required information includes: \n", "");
        append(item);
        
        item = new StringItem(null, "1. Bookmark Name\n");
        append(item);
        
        item = new StringItem(null, "2. Device Type\n");
        append(item);
        
        item = new StringItem(null, "3. Device Address (DNS or DDNS are also fine)\n");
        append(item);
        
        item = new StringItem(null, "4. Port Number\n");
        append(item);
        
        item = new StringItem(null, "5. User Name and Password\n");
        append(item);
        
        // This matches BookmarkListScreen, which starts live view directly for camera-type
        // bookmarks instead of opening the function menu.
        item = new StringItem("For IP camera connection: \n", "Currently only live monitoring is supported. After selected a IP camera bookmark, live monitoring will be started immediately.\n");
        append(item);
        
        // The four DVR functions listed next take their quoted names from FunctionMenuForm, so
        // renaming a menu entry there also changes this text.
        item = new StringItem("For DVR connection: \n", "There are 4 functions available now: \n");
        append(item);
        
        item = new StringItem("To monitor live image from a DVR: \n", 
         "Please select '" +
         FunctionMenuForm.liveMonitoringLabel +
         "'\n");
        append(item);

        item = new StringItem("To playback normal video from a DVR: \n", 
       
        "Please select '" +
         FunctionMenuForm.normalPlaybackLabel +
         "'\n");
        append(item);

        item = new StringItem("To playback event video from a DVR: \n", 
        
        "Please select '" +
        FunctionMenuForm.eventPlaybackLabel +
        "'\n");
       append(item);

        item = new StringItem("To configure OSD setting of a DVR: \n",
        
        "Please select '" +
        FunctionMenuForm.menuConfigLabel +
         "'\n");
        append(item);
        
        item = new StringItem("Advanced operations for monitoring / playback: \n", 
         "The following operations are provided for monitoring / playback. " +
         "You can choose any of them via pressing the menu button.\n");
        append(item);
        
        // Items 1 to 4 below are plain literal text, unlike the DVR function names above, so they
        // do not follow changes made to other menus.
        item = new StringItem("1. Zoom: \n", 
         "Select 'Zoom' from the menu, then you can zoom-in / zoom-out via " +
         "pressing the menu button or the navigation keys (up/down). You can " +
         "also move the zoomed image from the touch screen or by the numerical " +
         "keys (2/4/6/8). The zoomed image can be directly jumped to the center or " +
         "4 corners by pressing the navigation keys (left/right) or the numerical " +
         "keys (1/3/5/7/9).\n");
        append(item);

        item = new StringItem("2. Snapshot: \n",
       
        "When you select 'Snapshot', " +
         "one still image will be stored in your handheld device. These stored " +
         "images can be viewed from \"" +
         midlet.viewerItem +
         "\" in the root menu.\n");
        append(item);
        
        item = new StringItem("3. PTZ control: \n",
         "Select 'PTZ' from the menu, then " +
         "you can control the dome camera from your handheld device. " +
         "You can use the navigation keys to pan or tilt the dome camera. " +
         "Press the menu button, and you can see focus, iris, and zoom functions." +
         "\n");
        append(item);
        
        item = new StringItem("4. Channel selection: \n",
        
         "Select 'Channel' from the menu, then " +
         "you can change the viewing channel via pressing the menu button " +
         "or the numerical keys (0~9).\n");
        append(item);

        // Reads the same viewerItem name as the snapshot item above, so both sections refer to one
        // root-menu entry.
        item = new StringItem("For displaying the stored snapshots: \n", 
         "To display the stored snapshots, " +
         "please select \"" +
         midlet.viewerItem +
         "\". A list of all stored snapshots " +
         "will be displayed. The snapshot " +
         "viewer also supports zoom, mirror " +
         "image, and 180 degree rotate " +
         "function while viewing images.\n");
        append(item);
        
        item = new StringItem("Note: \n",
        "Always press 'Exit' to leave your current operation and close the program." +
        " Connection to the DVR may be occupied by your handheld device if you logout improperly." +
        " It will cause failure of advanced connection.\n");
        append(item);

        // The commands are added only after all items, and this form handles them itself.
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
        
        // set specified displayable
        this.previousDisplayable = previousDisplayable;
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
        // OK and Back behave the same. Any other command is ignored.
        if (c == okCommand || c == backCommand)
        {
            // A null previous screen makes leaving this help page end the application.
            if (previousDisplayable != null)
                Display.getDisplay(midlet).setCurrent(previousDisplayable);
            else
                midlet.exitApp();
        }
    }
}
