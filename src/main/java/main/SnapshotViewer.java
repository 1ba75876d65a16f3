/*
 * Shows the snapshot list or, when it cannot, a message explaining why, with commands to leave or
 * to open directory setup. reload clears the form and starts run on a new thread. run checks the
 * AppResources flags for file access and a configured directory, then asks the SnapshotListForm to
 * load. It shows the list on success. On failure it uses loader.count to choose between a
 * no-snapshot message, a missing-directory message, or returning to the previous screen.
 */
package main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import sys.AppResources;

/**
 * This class is used to show all the snapshot of a specified directory.
 *
 */

public final class SnapshotViewer extends Form
    implements Runnable, CommandListener
{
    private DVRMobileViewMIDlet midlet = null;
    private Displayable returnScreen = null;
    /**
     * The setup form opened by the Dir Setup command.
     */
    private SnapshotSetupForm dirSetup;

    /**
     * Created only by the four-argument constructor, which passes this viewer to it.
     */
    private SnapshotListForm loader = null;

    private Command exitCommand = new Command(
            "Exit", Command.BACK, 1);
    private Command dirSetupCommand = new Command(
            "Dir Setup", Command.OK, 1);

    /**
     * The constructor.
     */
    public SnapshotViewer()
    {
        super("Snapshot Viewer");
        addCommand(exitCommand);
        addCommand(dirSetupCommand);
        setCommandListener(this);
    }

    /**
     * The constructor.
     */
    public SnapshotViewer(DVRMobileViewMIDlet midlet,
            Displayable returnScreen, SnapshotSetupForm dirSetup,
            LiveViewCanvas canvas)
    {
        // Chains to the no-argument constructor so both constructors share the command setup.
        this();

        this.midlet = midlet;
        this.returnScreen = returnScreen;
        this.dirSetup = dirSetup;

        loader = new SnapshotListForm(midlet, returnScreen,
                dirSetup, canvas, this);
    }

    /**
     * This is the entry point of this class.
     */
    public final void run()
    {
        // The permission and directory checks apply only when snapshots are enabled. Otherwise run
        // goes straight to loading.
        if (AppResources.snapshotEnabled)
        {
            if (!AppResources.snapshotReady)
            {
                showPermissionError();

                return;
            }

            if (AppResources.snapshotDir == null)
            {
                showSetupPrompt();

                return;
            }
        }

        if (loader.load()) Display.getDisplay(midlet).setCurrent(loader);
        else if (AppResources.snapshotEnabled)
        {
            // File-access readiness is checked again after a failed load, since it decides which
            // message is shown.
            if (!AppResources.snapshotReady)
            {
                showPermissionError();

                return;
            }

            // A count of 0 means no snapshots and -1 means the directory is missing. Any other
            // failed count returns to the previous screen.
            if (loader.count == 0) showNoSnapshot();
            else if (loader.count == -1) showMissingDirectory();
            else Display.getDisplay(midlet).setCurrent(returnScreen);
        }
        else
        {
            // When snapshots are disabled, -1 is not treated as a missing directory. Only 0 gets a
            // message.
            if (loader.count == 0) showNoSnapshot();
            else Display.getDisplay(midlet).setCurrent(returnScreen);
        }
    }

    public final void reload()
    {
        // Old messages are removed before run writes a new one.
        deleteAll();

        // run is started on a new thread, so loading does not run on the thread that called
        // reload.
        new Thread(this).start();
    }

    public final void showNoSnapshot()
    {
        String showMessage = null;

        if (AppResources.snapshotEnabled)
        {
            showMessage = "There is no snapshot in directory '" +
                AppResources.snapshotDir + "'. Please try again or " +
                "press '" + dirSetupCommand.getLabel() +
                "' to setup a new directory.";
        }
        else showMessage = "There is no snapshot.";

        // The form is not cleared here. The message relies on reload having cleared it, while the
        // other message methods clear the form themselves.
        append(new StringItem(showMessage, null));
    }

    public final void showMissingDirectory()
    {
        deleteAll();

        append(new StringItem("The directory '" +
                    AppResources.snapshotDir + "' for storing snapshots is missing. " +
                    "Please press '" + dirSetupCommand.getLabel() + "' for setting", null));
    }

    private void showSetupPrompt()
    {
        deleteAll();

        append(new StringItem("The directory for storing snapshots haven't been setup. " +
                    "Please press '" + dirSetupCommand.getLabel() + "' for setting.", null));
    }

    private void showPermissionError()
    {
        deleteAll();

        append(new StringItem(
                    "DVRMobileView does not have permission " +
                    "to access local file system. Please check the local file access " +
                    "setting of Java.", null));
    }

    /**
     * Command event handler
     */
    public final void commandAction(Command c, Displayable d)
    {
        if (c == exitCommand)
        {
            if (returnScreen != null)
            {
                Display.getDisplay(midlet).setCurrent(returnScreen);
            }
            else
            {
                midlet.exitApp();
            }
        }
        else if (c == dirSetupCommand)
        {
            // Control passes to the setup form; this viewer stays as it is.
            dirSetup.show(null, false);
        }
    }
}
