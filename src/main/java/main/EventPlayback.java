/*
 * Fetches a DVR's recorded-event list on a background thread and lets the user browse it before
 * playing one event. load resets the list and starts run. run logs in with the bookmark, requests
 * the list with "START", and shows one row per 100 events. Selecting a row switches to a page of
 * 20 events from that group, which Next/Prev 20 step through in a cycle. The flags loaded and busy
 * decide what OK/select and Back do. group and pageInGroup map a selected row back to an index in
 * the events array. Next/Prev 1000 refetch the list on new threads with "NEXT" or "PRE" over the
 * same session.
 */
package main;

import http.DvrClient;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import parser.Bookmark;
import parser.CameraEvent;
import parser.DateUtil;
import parser.EventList;

import sys.AppResources;
import sys.ErrorState;

import utility.TimeZoneConverter;

// Event menu
public final class EventPlayback extends Form
    implements Runnable, CommandListener
{
    private DVRMobileViewMIDlet midlet = null;
    private LiveViewCanvas playbackScreen = null;
    private Displayable    previousScreen = null;
    /**
     * The screen shown once loading succeeds. Until then the Form itself shows only the logo and a
     * "connecting" message.
     */
    private List eventList       = null;

    Command okCommand = new Command("OK", Command.OK, 1);
    Command backCommand = new Command("Back", Command.BACK, 1);
    Command next20Command = new Command("Next 20", Command.OK, 2);
    Command prev20Command = new Command("Prev 20", Command.OK, 2);
    Command next1000Command = new Command("Next 1000", Command.OK, 2);
    Command prev1000Command = new Command("Prev 1000", Command.OK, 2);

    /**
     * Set by load. Read by run for login and by commandAction when playback starts.
     */
    private Bookmark bookmark;
    /**
     * A single client kept for the life of this screen and reused by every load and refetch.
     * forceKick is called on it when the screen is left.
     */
    private DvrClient session = new DvrClient();

    Thread worker;
    /**
     * Replaced after each successful fetch. eventCount gives how many entries of its events array
     * the group and page arithmetic may use.
     */
    private EventList events = new EventList();
    /**
     * Number of 100-event rows in group view, rounded up.
     */
    private int groupCount = 0;
    /**
     * False in group view and true in page view. It selects what OK/select and Back do.
     */
    private boolean loaded = false;
    /**
     * Row picked in group view. The group's first event is at index group * 100.
     */
    private int group = 0;
    /**
     * Zero-based page of 20 events within the current group.
     */
    private int pageInGroup = 0;
    /**
     * Number of 20-event pages in the current group, rounded up.
     */
    private int pageCount = 0;
    /**
     * True while run's first fetch is in progress. Back clears it so that run stops at its next
     * check and shows nothing.
     */
    boolean busy = false;

    /**
     * Constructor
     */
    public EventPlayback(
        DVRMobileViewMIDlet midlet, LiveViewCanvas playbackScreen,
        Displayable previousScreen)
    {
        super("Event playback");
        this.midlet = midlet;
        this.playbackScreen = playbackScreen;
        this.previousScreen = previousScreen;

        initForm();
    }

    /**
     * Initialize the process form
     */
    private void initForm()
    {
        // IMPLICIT mode makes a row selection arrive at commandAction as List.SELECT_COMMAND.
        eventList = new List("Event playback", List.IMPLICIT);

        eventList.setCommandListener(this);

        // The logo is loaded at screen size only when none is cached yet; later screens reuse the
        // cached image.
        if (AppResources.getLogo() == null)
        {
            append(new ImageItem(null,
                    AppResources.loadLogo(getWidth(),
                        getHeight()), ImageItem.LAYOUT_CENTER, null));
        }
        else
        {
            append(new ImageItem(null, AppResources.getLogo(), ImageItem.LAYOUT_CENTER, null));
        }

        StringItem si = null;
        si = new StringItem(null, "Connecting to DVR" +
                    ", please stand by");
        si.setLayout(StringItem.LAYOUT_CENTER);
        append(si);

        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void load(Bookmark entry)
    {
        // Clears the rows and commands left by an earlier load, so the list has no commands until
        // run adds them. Next/Prev 20 are removed later, in showEventLists.
        eventList.deleteAll();

        eventList.removeCommand(okCommand);
        eventList.removeCommand(backCommand);
        eventList.removeCommand(next1000Command);
        eventList.removeCommand(prev1000Command);

        // The bookmark must be set before the worker starts, because run reads it immediately.
        this.bookmark = entry;

        worker = new Thread(this);
        worker.start();
    }

    /**
     * sessionOpen is true only when login has already succeeded, so an open session is kicked
     * before the device error is shown. After a failed login there is nothing to close.
     */
    public final void finishLoad(boolean sessionOpen)
    {
        if (sessionOpen) session.forceKick();

        midlet.showDeviceError();
    }

    /**
     * Thread entry
     */
    public final void run()
    {
        busy = true;

        try
        {
            int errorCode;

            // busy is checked again before each step because Back can clear it on the UI thread
            // while a network call is running.
            if (busy)
            {
                if ((errorCode = session.login(bookmark, true))
                        != 0)
                {
                    ErrorState.setErrorFromCode(errorCode);

                    finishLoad(false);

                    return;
                }
            }

            if (busy)
            {
                if ((errorCode = session.getPlaybackEventList("START"))
                        != 0)
                {
                    ErrorState.setErrorFromCode(errorCode);

                    finishLoad(true);

                    return;
                }

                // The event list is replaced only after the request returned error code 0.
                events = session.getEventList();
            }

            if (busy)
                showEventLists();
        }
        catch (Exception ee)
        {
            // An exception while still busy is reported as the event-list error. After Back has
            // cancelled the load, the exception is dropped silently.
            if (busy)
            {
                ErrorState.setError(ErrorState.ERR_75_GET_EVENT_LIST_ERR);

                finishLoad(true);
            }

            return;
        }

        // If Back cancelled the load while the rows were being built, the list is not shown.
        if (!busy)
            return;

        busy = false;

        // Back is added only now, after showEventLists has added OK and the Next/Prev 1000
        // commands.
        eventList.addCommand(backCommand);

        Display.getDisplay(midlet).setCurrent(eventList);

        // With fewer than 1000 events the session is closed at once. Otherwise it stays open, and
        // the Next/Prev 1000 handlers fetch over it without logging in again.
        if (events.eventCount < 1000) session.forceKick();
    }

    /**
     * Show one line for each group of 100 events
     */
    private void showEventLists()
    {
        // Returns to group view. The page state is reset so that OK opens a group again.
        loaded = false;
        pageInGroup = 0;

        eventList.setTitle("Event playback");
        eventList.deleteAll();

        eventList.removeCommand(next20Command);
        eventList.removeCommand(prev20Command);

        eventList.addCommand(okCommand);

        eventList.addCommand(next1000Command );
        eventList.addCommand(prev1000Command );

        // Rows are rounded up. For example, 250 events gives 250 / 100 = 2, and the remainder of
        // 50 adds a third row starting at event 200. With 0 events there are no rows.
        groupCount = events.eventCount / 100;

        if ((events.eventCount % 100) != 0) groupCount++;

        Date date = new Date();
        String dt = null;
        String showText = null;

        for (int i = 0; i < groupCount; i++)
        {
            // Each row is labelled with the first event of its group. The timestamp is in seconds,
            // so it is multiplied by 1000 to get milliseconds before conversion to local time.
            date.setTime(TimeZoneConverter.toLocalMillis(
                        events.events[i * 100].timestamp * 1000L));

            dt = DateUtil.formatDateTime(date);
            showText = "List " + dt + "~";

            eventList.append(showText, null);
        }
    }

    /**
     * Show the first page of 20 events of the selected group
     */
    private void showEventsPage()
    {
        // The selected row in group mode is the group number; an empty list has none.
        group = eventList.getSelectedIndex();

        // getSelectedIndex returns -1 when the list has no rows, and nothing changes in that case.
        if (group == -1)
            return;

        int fromIndex = 0, endIndex = 0, fromPage = 0, endPage = 0;
        pageInGroup = 0;

        // With 250 events and group 2, fromIndex is 200 and endIndex is 300, which is clamped to
        // 250.
        fromIndex = group * 100;
        endIndex = fromIndex + 100;

        if (endIndex > events.eventCount)
            endIndex = events.eventCount;

        int countPerPage = 20;

        // endPage first holds the group's size, here 50, which gives 50 / 20 = 2 pages plus one
        // for the remainder: 3. It is then reused as the exclusive end of the first page, 220. The
        // title reads "Event 201 - 220, Max - 250".
        endPage = endIndex - fromIndex;
        pageCount = endPage / countPerPage;

        if ((endPage % countPerPage) != 0) pageCount++;

        fromPage = fromIndex;
        endPage = fromPage + countPerPage;

        if (endPage > endIndex) endPage = endIndex;

        eventList.deleteAll();
        eventList.setTitle("Event " + (fromPage + 1) + " - " + endPage +
                ", Max - " + endIndex);

        for (int i = fromPage; i < endPage; i++)
            eventList.append(events.events[i].description, null);

        // From now on OK plays the chosen event and Back returns to group view.
        loaded = true;

        // Paging by 1000 is offered only in group view, and paging by 20 only in page view.
        eventList.removeCommand(next1000Command);
        eventList.removeCommand(prev1000Command);

        eventList.addCommand(next20Command);
        eventList.addCommand(prev20Command);
    }

    private void nextPage()
    {
        // Wraps around: after the last page comes page 0. prevPage wraps from page 0 to pageCount
        // - 1.
        pageInGroup++;

        if (pageInGroup >= pageCount)
            pageInGroup = 0;

        refreshPage();
    }

    private void prevPage()
    {
        pageInGroup--;

        if (pageInGroup < 0)
            pageInGroup = pageCount - 1;

        refreshPage();
    }

    /**
     * Show the current page of 20 events of the selected group
     */
    private void refreshPage()
    {
        int fromIndex = 0, endIndex = 0, fromPage = 0, endPage = 0;

        fromIndex = group * 100;
        endIndex = fromIndex + 100;

        // The page is recomputed from group and pageInGroup. With 250 events, group 2, page 2:
        // fromPage is 240 and endPage is 260, clamped to 250. That shows 10 rows titled "Event 241
        // - 250, Max - 250".
        fromPage = fromIndex + pageInGroup * 20;

        if (endIndex > events.eventCount)
            endIndex = events.eventCount;

        endPage = fromPage + 20;

        if (endPage > events.eventCount)
            endPage = events.eventCount;

        eventList.deleteAll();
        eventList.setTitle("Event " + (fromPage + 1) + " - " + endPage +
                ", Max - " + endIndex);

        for (int i = fromPage; i < endPage; i++)
            eventList.append(events.events[i].description, null);
    }

    /**
     * Command command handler
     */
    public final void commandAction(Command c, Displayable s)
    {
        if (c == List.SELECT_COMMAND || c == okCommand)
        {
            if (!loaded)
            {
                showEventsPage();
            }
            else
            {
                // The playback screen is made current before playback starts on it.
                Display.getDisplay(midlet).setCurrent(playbackScreen);
                // Maps the visible row back to an absolute index. For example, group 1, page 2,
                // row 3 gives 100 + 40 + 3 = 143.
                int index = group * 100 + pageInGroup * 20 + eventList.getSelectedIndex();
                CameraEvent event = events.events[index];
                playbackScreen.setPlaybackMarker(event.eventLetter);

                // When the login data says playback needs a session, the open session is handed to
                // playFrom. Otherwise playRecording gets only the bookmark. Both start at time 0
                // with the event's own code.
                if (session.getLoginData().playbackNeedsSession())
                {
                    // Playback continues over the already opened session
                    playbackScreen.playFrom(event.channel, 0L, event.eventCode,
                        bookmark, session);
                }
                else
                {
                    playbackScreen.playRecording(event.channel, 0L,
                        event.eventCode, bookmark);
                }
            }
        }

        if (c == next20Command)
            nextPage();

        if (c == prev20Command)
            prevPage();

        if (c == next1000Command)
        {
            // Runs on its own thread so the network request does not block the UI thread. It does
            // not set busy, so Back does not cancel it. An exception from the fetch leaves the
            // current list as it was.
            Thread thread = new Thread()
            {
                String type = null;

                public void run()
                {
                    try
                    {
                        type = "NEXT";

                        int errorCode;

                        if ((errorCode = session.getPlaybackEventList(type))
                                != 0)
                        {
                            ErrorState.setErrorFromCode(errorCode);

                            finishLoad(true);

                            return;
                        }

                        // After a successful fetch, the list is rebuilt in group view for the new
                        // batch.
                        events = session.getEventList();

                        showEventLists();
                    }
                    catch (Exception ee)
                    {
                    }
                }
            };

            thread.start();
        }

        if (c == prev1000Command)
        {
            Thread thread = new Thread()
            {
                String type = null;

                public void run()
                {
                    try
                    {
                        type = "PRE";

                        int errorCode;

                        if ((errorCode = session.getPlaybackEventList(type))
                                != 0)
                        {
                            ErrorState.setErrorFromCode(errorCode);

                            finishLoad(true);

                            return;
                        }

                        events = session.getEventList();

                        showEventLists();
                    }
                    catch (Exception ee)
                    {
                    }
                }
            };

            thread.start();
        }

        if (c == backCommand)
        {
            // In page view, Back only returns to group view and keeps the session.
            if (loaded)
            {
                showEventLists();

                return;
            }

            // During the first load, clearing busy makes run stop at its next check. The interrupt
            // can also wake a blocked call.
            if (busy)
            {
                try
                {
                    busy = false;
                    worker.interrupt();
                }
                catch (Exception ee)
                {
                }
            }

            // The session is kicked before the screen is left, whether or not run had finished.
            session.forceKick();

            if (previousScreen != null)
            {
                Display.getDisplay(midlet).setCurrent(previousScreen);
            }
            else
            {
                midlet.exitApp();
            }
        }
    }
}
