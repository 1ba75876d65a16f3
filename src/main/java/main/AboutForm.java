/*
 * Builds an information screen from the MIDlet's application descriptor properties, and returns to
 * a screen given by the caller when the user dismisses it. The constructor reads each property
 * with getAppProperty and adds a labelled StringItem only for the values that pass a filter. It
 * then registers itself as the listener for its two commands. commandAction treats OK and Back the
 * same way: it shows the return screen, or exits the application when no return screen was given.
 */
package main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Form show about information.
 *
 */

public final class AboutForm extends Form
    implements CommandListener
{
    /**
     * Used in commandAction to reach the Display and to exit the application.
     */
    DVRMobileViewMIDlet midlet;
    /**
     * Screen restored on OK or Back. When it is null, dismissing the form exits the application
     * instead.
     */
    private Displayable returnScreen;
    Command okCommand = new Command("OK", Command.OK, 1);
    Command backCommand = new Command("Back", Command.BACK, 1);

    /**
     * Constructor
     */
    public AboutForm(DVRMobileViewMIDlet midlet, Displayable returnScreen)
    {
        super("About this midlet");

        this.midlet = midlet;

        // Get application information from jad
        String name = midlet.getAppProperty("MIDlet-Name");

        // The title keeps "About this midlet" only when MIDlet-Name is absent. An empty or "None"
        // name still replaces the title, even though the filter below keeps it out of the item
        // list.
        if (name != null)
        {
            setTitle("About " + name);
        }

        String version = midlet.getAppProperty("MIDlet-Version");
        String release = midlet.getAppProperty("Release-Date");
        String vendor = midlet.getAppProperty("MIDlet-Vendor");
        String web = midlet.getAppProperty("WebSite");
        String tel = midlet.getAppProperty("TEL");
        String fax = midlet.getAppProperty("FAX");
        String mail = midlet.getAppProperty("e-Mail");

        // Every property uses the same filter: a value that is null, blank after trimming, or
        // "None" after trimming produces no row. For example, "  None " is skipped. A value that
        // passes is shown untrimmed.
        if (name != null && !name.trim().equals("") && !name.trim().equals("None"))
            append(new StringItem("Name: ", name));

        if (version != null && !version.trim().equals("") && !version.trim().equals("None"))
            append(new StringItem("Version: ", version));

        if (release != null && !release.trim().equals("") && !release.trim().equals("None"))
            append(new StringItem("Release Date: ", release));

        if (vendor != null && !vendor.trim().equals("") && !vendor.trim().equals("None"))
            append(new StringItem("Vendor: ", vendor));

        // The HYPERLINK appearance mode lets the platform draw the web site as a link rather than
        // as plain text.
        if (web != null && !web.trim().equals("") && !web.trim().equals("None"))
            append(new StringItem("Web Site: ", web,
                        Item.HYPERLINK));

        if (tel != null && !tel.trim().equals("") && !tel.trim().equals("None"))
            append(new StringItem("TEL: ", tel));

        if (fax != null && !fax.trim().equals("") && !fax.trim().equals("None"))
            append(new StringItem("FAX: ", fax));

        if (mail != null && !mail.trim().equals("") && !mail.trim().equals("None"))
            append(new StringItem("e-mail: ", mail));

        addCommand(okCommand);
        addCommand(backCommand);

        setCommandListener(this);

        this.returnScreen = returnScreen;
    }

    /**
     * Command command handler
     */
    public final void commandAction(Command c, Displayable s)
    {
        // Any other command is ignored, so both commands share the same exit path.
        if (c == okCommand || c == backCommand)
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
    }
}
