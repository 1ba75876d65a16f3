/*
 * Lets the user choose a time inside the DVR's recorded span and then a channel, and starts
 * playback from that time. startLoad shows a connecting message and starts run. run fetches the
 * recording's start and end times and the camera titles, then calls showStep(0). State 0 is the
 * time form on this Form, built either from cascading popup choice groups or from a DateField, as
 * Settings.useTimeChoices decides. State 1 is the channel List. OK in state 0 converts the chosen
 * time to UTC seconds and checks it against the recorded range; OK in state 1 plays the selected
 * channel. Back steps from state 1 to state 0, or leaves the screen.
 */
package main;

import http.DvrClient;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import parser.Bookmark;
import parser.DateUtil;

import sys.AppResources;
import sys.ErrorState;
import sys.Settings;

import utility.TimeZoneConverter;

public final class NormalPlayback extends Form
    implements Runnable, CommandListener
{
    private DVRMobileViewMIDlet midlet = null;
    private LiveViewCanvas playbackScreen = null;
    private Displayable previousScreen = null;

    Command okCommand = new Command("OK", Command.OK, 1);
    Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * Built once in the constructor. Each startLoad must append it again, because deleteAll
     * removes it from the form.
     */
    private ImageItem logo = null;

    /**
     * Local-time copies of the session's start and end, set by showStep(0) and used to seed the
     * time choices.
     */
    private Date startTime = null;
    private Date endTime = null;
    /**
     * 0 means the time form and 1 means the channel list. commandAction branches on it for OK and
     * Back.
     */
    private int state = 0;

    /**
     * These groups are static and so shared by every instance. showStep(0) fills them and
     * getChosenTime reads them, so they must always come from the same showStep call as the bounds
     * below.
     */
    private static ChoiceGroup yearGroup;
    private static ChoiceGroup monthGroup;
    private static ChoiceGroup dayGroup;
    private static ChoiceGroup hourGroup;
    private static ChoiceGroup minuteGroup;
    private static ChoiceGroup secondGroup;

    /**
     * Each start value is what index 0 of the matching group stands for; getChosenTime adds the
     * selected index to it. Months are zero-based (0 to 11) to match Calendar.MONTH and
     * MONTH_NAMES.
     */
    private static int startYear, endYear;
    private static int startMonth = 0, endMonth = 11;
    private static int startDay = 1, endDay = 31;
    private static int startHour = 0, endHour = 23;
    private static int startMinute = 0, endMinute = 59;
    private static int startSecond = 0, endSecond = 59;

    private DateField dateField = null;
    /**
     * A separate IMPLICIT List for state 1. It shares this listener, so its OK, Back and select
     * events also reach commandAction.
     */
    private List channelList = new List("Additional Info", List.IMPLICIT);

    private Bookmark bookmark;
    private DvrClient session = new DvrClient();
    /**
     * UTC seconds validated in state 0 and passed to playback in state 1.
     */
    private long selectedTime = 0;

    private Thread worker;
    /**
     * True while run is fetching. Back clears it to cancel the load.
     */
    boolean connecting = false;

    /**
     * Constructor
     */
    public NormalPlayback(
        DVRMobileViewMIDlet midlet, LiveViewCanvas playbackScreen,
        Displayable previousScreen)
    {
        super("Normal Playback");
        this.midlet = midlet;
        this.playbackScreen = playbackScreen;
        this.previousScreen = previousScreen;

        setCommandListener(this);

        if (AppResources.getLogo() == null)
        {
            logo = new ImageItem(null, AppResources.loadLogo(getWidth(),
                        getHeight()), ImageItem.LAYOUT_CENTER, null);
        }
        else
        {
            logo = new ImageItem(null, AppResources.getLogo(), ImageItem.LAYOUT_CENTER, null);
        }

        channelList.addCommand(okCommand);
        channelList.addCommand(backCommand);
        channelList.setCommandListener(this);
    }

    public final void startLoad(Bookmark entry)
    {
        // Removes the content and commands from the previous visit before the connecting message
        // is shown.
        deleteAll();
        removeCommand(okCommand);
        removeCommand(backCommand);

        bookmark = entry;

        append(logo);

        StringItem si = null;
        si = new StringItem(null,
                    "Connecting to DVR" +
                    ", please stand by");
        si.setLayout(StringItem.LAYOUT_CENTER);
        append(si);
        addCommand(backCommand);
        setCommandListener(this);
        // bookmark is assigned above before the worker starts, because run reads it at once.
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Thread entry
     */
    public final void run()
    {
        connecting = true;

        try
        {
            int errorCode;

            // Each fetch is skipped once Back has cleared connecting.
            if (connecting)
            {
                if ((errorCode = session.fetchPlaybackTime(bookmark, true))
                        != 0)
                {
                    ErrorState.setErrorFromCode(errorCode);

                    goBack();

                    return;
                }
            }

            if (connecting)
            {
                if ((errorCode = session.fetchCameraTitles(bookmark, true))
                        != 0)
                {
                    ErrorState.setErrorFromCode(errorCode);

                    goBack();

                    return;
                }
            }

            // A start time not before the end, or a start time of 0, is treated as no recording.
            // It is reported as ERR_42_NO_RECORDED.
            if ((session.getStartTime() >= session.getEndTime()) ||
                    (0 == session.getStartTime()))
            {
                ErrorState.setError(ErrorState.ERR_42_NO_RECORDED);

                goBack();

                return;
            }
        }
        catch (Exception ee)
        {
        }

        // Reached after success or after an exception was caught. The form is shown only if Back
        // has not cancelled the load.
        if (!connecting)
            return;

        connecting = false;

        showStep(0);
    }

    private void showStep(int toState)
    {
        state = toState;
        deleteAll();

        // Both commands are removed first. State 1 adds none back, because channelList carries its
        // own OK and Back commands.
        removeCommand(backCommand);
        removeCommand(okCommand);

        switch (state)
        {
        case 1:
            channelList.setTitle("Please Select Channel");
            channelList.deleteAll();

            for (int i = 0; i < session.getChannelCount(); i++)
            {
                // Channels 1 to 9 get two spaces so that their labels line up with two-digit
                // channel numbers. Camera titles are looked up by the 1-based channel number.
                if (i < 9)
                {
                    channelList.append("Channel  " + (i + 1) + ", " +
                            session.getCameraTitle(i + 1), null);
                }
                else
                {
                    channelList.append("Channel " + (i + 1) + ", " +
                            session.getCameraTitle(i + 1), null);
                }
            }

            Display.getDisplay(midlet).setCurrent(channelList);

            break;

        default:
            String dateText = null;
            setTitle("Normal Playback");
            append(new StringItem("From:", "\n"));
            // The session gives times in seconds. They are multiplied by 1000 to get milliseconds
            // and converted to local time for display and for the choices.
            startTime = TimeZoneConverter.toLocalDate(
                    session.getStartTime() * 1000L);
            dateText = DateUtil.formatDateTime(startTime);
            append(dateText + "\n");
            append(new StringItem("To: ", "\n"));
            endTime = TimeZoneConverter.toLocalDate(
                    session.getEndTime() * 1000L);
            dateText = DateUtil.formatDateTime(endTime);
            append(dateText + "\n");

            addCommand(backCommand);

            if (Settings.useTimeChoices)
            {
                int i = 0;
                // Each finer field is narrowed to the recorded range only when every coarser field
                // is equal at both ends. For example, if start and end fall on the same day at
                // 8:15:30 and 9:40:00, the hours run from 8 to 9. Minutes and seconds keep the
                // full range of 0 to 59, because the hours differ.
                startYear = DateUtil.getYear(startTime);
                endYear = DateUtil.getYear(endTime);
                // Ranges narrowed for an earlier recording are widened again first.
                startMonth = 0;
                endMonth = 11;
                startDay = 1;
                endDay = 31;
                startHour = 0;
                endHour = 23;
                startMinute = 0;
                endMinute = 59;
                startSecond = 0;
                endSecond = 59;
                append(new StringItem("Select Time :", "\n"));

                yearGroup = new ChoiceGroup("Year", Choice.POPUP);

                for (i = startYear; i <= endYear; i++)
                {
                    yearGroup.append("" + i, null);
                }

                yearGroup.setSelectedIndex(0, true);
                append(yearGroup);

                monthGroup = new ChoiceGroup("Month", Choice.POPUP);

                boolean isSameYear = true;

                if (startYear == endYear)
                {
                    // getMonth is 1-based, so 1 is subtracted to get the zero-based bound and the
                    // MONTH_NAMES index.
                    startMonth = DateUtil.getMonth(startTime) - 1;
                    endMonth = DateUtil.getMonth(endTime) - 1;
                }
                else
                    isSameYear = false;

                for (i = startMonth; i <= endMonth; i++)
                {
                    monthGroup.append(DateUtil.MONTH_NAMES[i], null);
                }

                // When the years match, entry 0 is already the start month. Otherwise the list
                // runs from 0 to 11, and index month - 1 preselects the start month. Day uses day
                // - 1 because its full list starts at 1. Hour, minute and second use the value
                // itself because their full lists start at 0.
                monthGroup.setSelectedIndex(
                        (isSameYear == true) ? 0 : DateUtil.getMonth(
                            startTime) - 1, true);
                append(monthGroup);

                dayGroup = new ChoiceGroup("Day", Choice.POPUP);

                boolean isSameMonth = true;

                if ((isSameYear == true) && (startMonth == endMonth))
                {
                    startDay = DateUtil.getDay(startTime);
                    endDay = DateUtil.getDay(endTime);
                }
                else
                    isSameMonth = false;

                for (i = startDay; i <= endDay; i++)
                    dayGroup.append("" + i, null);

                dayGroup.setSelectedIndex(
                        (isSameMonth == true) ? 0 : DateUtil.getDay(
                            startTime) - 1, true);
                append(dayGroup);

                hourGroup = new ChoiceGroup("Hour", Choice.POPUP);

                boolean isSameDay = true;

                if ((isSameMonth == true) && (startDay == endDay))
                {
                    startHour = DateUtil.getHour(startTime);
                    endHour = DateUtil.getHour(endTime);
                }
                else
                    isSameDay = false;

                for (i = startHour; i <= endHour; i++)
                    hourGroup.append("" + i, null);

                hourGroup.setSelectedIndex(
                        (isSameDay == true) ? 0 : DateUtil.getHour(startTime),
                        true);
                append(hourGroup);

                minuteGroup = new ChoiceGroup("Minute", Choice.POPUP);

                boolean isSameHour = true;

                if ((isSameDay == true) && (startHour == endHour))
                {
                    startMinute = DateUtil.getMinute(startTime);
                    endMinute = DateUtil.getMinute(endTime);
                }
                else
                    isSameHour = false;

                for (i = startMinute; i <= endMinute; i++)
                    minuteGroup.append("" + i, null);

                minuteGroup.setSelectedIndex(
                        (isSameHour == true) ? 0 : DateUtil.getMinute(
                            startTime), true);
                append(minuteGroup);

                secondGroup = new ChoiceGroup("Second", Choice.POPUP);

                boolean isSameMinute = true;

                if ((isSameHour == true) && (startMinute == endMinute))
                {
                    // The seconds are taken from the epoch milliseconds modulo 60, since no
                    // DateUtil accessor is used for seconds.
                    startSecond = (int) (startTime.getTime() / 1000 % 60);
                    endSecond = (int) (endTime.getTime() / 1000 % 60);
                }
                else
                    isSameMinute = false;

                for (i = startSecond; i <= endSecond; i++)
                    secondGroup.append("" + i, null);

                secondGroup.setSelectedIndex(
                        (isSameMinute == true) ? 0 : (int) (startTime.getTime() / 1000 % 60),
                        true);
                append(secondGroup);
            }
            else
            {
                dateField = new DateField("Select Time :", DateField.DATE_TIME);
                // In DateField mode the picker starts at the first recorded time.
                dateField.setDate(startTime);
                append(dateField);
            }

            addCommand(okCommand);

            // Needed when coming back from the channel list, which is a separate Displayable.
            Display.getDisplay(midlet).setCurrent(this);

            break;
        }
    }

    private long getChosenTime()
    {
        long sec = 0;

        if (Settings.useTimeChoices)
        {
            Calendar time = Calendar.getInstance();

            // Each field is the group's start value plus its selected index. For example, with
            // startHour 8 and hour index 1 the hour is 9. The Calendar keeps the current
            // milliseconds, but dividing by 1000 below drops them.
            time.set(Calendar.YEAR, startYear + yearGroup.getSelectedIndex());
            time.set(Calendar.MONTH,
                startMonth + monthGroup.getSelectedIndex());
            time.set(Calendar.DAY_OF_MONTH,
                startDay + dayGroup.getSelectedIndex());
            time.set(Calendar.HOUR_OF_DAY,
                startHour + hourGroup.getSelectedIndex());
            time.set(Calendar.MINUTE,
                startMinute + minuteGroup.getSelectedIndex());
            time.set(Calendar.SECOND,
                startSecond + secondGroup.getSelectedIndex());

            // The fields are set in local time and converted back to UTC, so the result can be
            // compared with the session's range in seconds.
            sec = TimeZoneConverter.toUtcMillis(time.getTime()) / 1000;
        }
        else
        {
            sec = TimeZoneConverter.toUtcMillis(dateField.getDate()) / 1000;
        }

        // 0 means out of range.
        if (sec < session.getStartTime() || sec > session.getEndTime())
        {
            return 0;
        }

        return sec;
    }

    private void goBack()
    {
        midlet.showDeviceError();
    }

    /**
     * Command command handler
     */
    public final void commandAction(Command c, Displayable s)
    {
        if ((c == okCommand) || (c == List.SELECT_COMMAND))
        {
            if (state == 0)
            {
                selectedTime = getChosenTime();

                // Out-of-range times keep the form in state 0 and show an error instead of the
                // channel list.
                if (selectedTime == 0)
                {
                    setTitle("Normal Playback");
                    midlet.showError(
                        "The selected time must between start time and end time");

                    return;
                }

                showStep(1);

                return;
            }

            // getSelectedIndex returns -1 when the channel list is empty, and nothing happens
            // then.
            int chosenIndex = channelList.getSelectedIndex();

            if (chosenIndex == -1)
            {
                return;
            }

            Display.getDisplay(midlet).setCurrent(playbackScreen);
            // The list index is zero-based while channels start at 1, so 1 is added. The time
            // validated in state 0 is passed on.
            playbackScreen.playRecording(chosenIndex + 1, selectedTime, -1,
                bookmark);
        }
        else
        {
            // Back in state 1 rebuilds the time form from the times already fetched, without
            // fetching again.
            if (state == 1)
            {
                showStep(0);

                return;
            }

            // Clearing connecting makes run stop at its next check. The interrupt can also wake a
            // blocked fetch.
            if (connecting)
            {
                try
                {
                    connecting = false;
                    worker.interrupt();
                }
                catch (Exception ee)
                {
                }
            }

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
