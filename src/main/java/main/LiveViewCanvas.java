package main;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import http.BaseSession;
import http.DvrClient;
import dataframe.BaseImage;
import dataframe.Frame;
import dataframe.JpegData;
import decoder.FrameDecoder;
import decoder.ImageScaler;
import parser.Bookmark;
import parser.DateUtil;
import save.BmpImage;
import save.SnapshotWriter;
import sys.AppResources;
import sys.ErrorState;
import sys.PageNavigator;
import sys.Point;
import sys.Settings;
import utility.TimeZoneConverter;

/**
 * Canvas that renders a live or recorded video stream received by the StreamWorker,
 * or a single decoded image. Besides the image it draws the title, the date line and
 * the current panning alignment, and provides command and key controls. The UI modes are:
 * 
 * main mode (0)    - Exit, Channel, Zoom, PTZ and Snapshot commands.
 * channel mode (1) - Channel selection commands.
 * zoom mode (2)    - Zoom Auto/In/Out commands (the image can also be panned).
 * PTZ mode (3)     - AutoFocus/IrisOpen/IrisClose/FocusNear/FocusFar/ZoomNear/ZoomFar commands.
 * pan mode (4)     - Exit, Zoom Auto/In/Out and, if enabled, Rotate 180 and Mirror commands.
 *                    Used while a single image is shown.
 */
public final class LiveViewCanvas extends Canvas implements CommandListener {
    private DVRMobileViewMIDlet midlet;
    private Displayable homeScreen;   // Screen the return screen reverts to after an exit
    private Displayable returnScreen;    // Screen to go back to
    // Constants used to maintain state
    private int menuState                   = -1;       // Current mode
    private boolean paused                  = false;    // Set while a single image is shown
    // Main mode commands. See commandAction method for details.
    private Command channelCommand;                     // Channel command
    private Command zoomCommand;                        // Zoom command
    private Command ptzCommand;
    private Command snapshotCommand;
    private Command exitCommand;        // Exit command
    private Command quitCommand;
    private Command endCommand;

    private Command rotateCommand;
    private Command mirrorCommand;

    private Command mainMenuCommand;
    private Command mainMenuEndCommand;

    // Channel number commands. See commandAction method for details.
    private Command[] channelCommands = new Command[16];
    // Zoom mode commands. See commandAction method for details.
    private Command zoomAutoCommand;
    private Command zoomInCommand;
    private Command zoomOutCommand;

    private Command autoFocusCommand;
    private Command irisOpenCommand;
    private Command irisCloseCommand;
    private Command focusNearCommand;
    private Command focusFarCommand;
    private Command zoomNearCommand;
    private Command zoomFarCommand;
    // Panning variables
    private int panX                        = 0;        // The corner pixel when drawn
    private int panY                        = 0;        // The corner pixel when drawn
    private int marginX                     = 0;        // Margin pixels for X axis
    private int marginY                     = 0;        // Margin pixels for Y axis
    private int pointerX                    = -1;       // The current X pixel reported. -1 when released.
    private int pointerY                    = -1;       // The current Y pixel reported. -1 when released.
    // Current panning alignment; -1 for none
    private int alignment                   = 0;
    // Resizing variables
    private PageNavigator viewport       = new PageNavigator(); // Zoom steps
    private Point screenSize                = null;     // Screen size
    private Point viewSize                  = null;     // Current view size
    private Point imageSize = null;                     // Image size
    // Streamer and Decoders
    private FrameDecoder frameDecoder            = new FrameDecoder(this);        // Frame decoder instance
    private StreamWorker streamWorker              = new StreamWorker(frameDecoder, this);  // DVR streamer
    // Splash image and content area
    private Image splashImage                = null;       // Splash image
    
    private int channelIndex          = 0;        // Current channel number
    private long startTime                  = 0;        // Start time (zero for live)
    private int eventIndex                  = -1;       // Event index; -1 for none
    private char playbackMarker             = 'M';      // Playback marker shown in the date line
    private int channelCount                = -1;       // Channel count
    private String titleText                = null;     // Title string
    private Bookmark deviceInfo;
    private BaseSession connection;        // Session to the device
    private int timeSource                  = -1;       // Time source; -1 = none; 0 = stamp; other = wall clock
    
    private boolean decoding              = false;    // Set once the first frame has been rendered
    public  BaseImage baseImage               = null;     // Last received frame data
    public  Image image                       = null;     // Decoded image
    public  Image displayImage             = null;     // Image scaled to the current zoom
    private Date displayDate              = new Date();
    private byte connectState       = 0;
    private String statusText = "";
    SnapshotWriter snapshotter              = new SnapshotWriter();
    private byte keyStep           = 0;
    private boolean showStreamInfo         = false;    // Flag on whether to show frame info
    private boolean showMemoryInfo        = false;
    private long frameStart               = 0;
    private long lastFrameTime             = 0;        // Last frame time
    private long totalFrameTime            = 0;        // Total frame time in ms
    private boolean frameReady        = false; // Flag on whether decoder has a frame change
    /**
     * This flag is static, so it is shared by every canvas. It is true while a helper thread for
     * the overlay message is running.
     */
    private static boolean threadStarted    = false;
  
    // What the overlay message thread does: -1 none, 0 keep the message, 1 wait for the snapshot, 2 clear after a delay
    private static int pendingAction             = -1;

    /**
     * LiveViewCanvas constructor
     * 
     * @param dlet DVRMobileViewMIDlet 
     */
    private LiveViewCanvas(DVRMobileViewMIDlet dlet) {
        // Store the parent midlet
        midlet = dlet;
        screenSize = new Point(getWidth(), getHeight());
        
        splashImage = AppResources.getScaledLogo();
        if (splashImage == null)
            splashImage = AppResources.loadScaledLogo(getWidth(), getHeight());
        // The view starts at the splash size, so the overlays have a layout before any frame
        // arrives.
        setViewSize(splashImage.getWidth(), splashImage.getHeight());
        
        // Define commands
        exitCommand = new Command("Exit", Command.BACK, 1);
        channelCommand = new Command("Channel", Command.BACK, 2);
        zoomCommand = new Command("Zoom", Command.BACK, 3);
        ptzCommand = new Command("PTZ", Command.BACK, 5);
        snapshotCommand = new Command("Snapshot", Command.BACK, 6);
        quitCommand = new Command("Exit", Command.BACK, 7);
        rotateCommand = new Command("Rotate 180", Command.BACK, 2);
        mirrorCommand = new Command("Mirror", Command.BACK, 2);
        // Define command to go back to main menu
        mainMenuCommand = new Command("Main menu", Command.BACK, 1);
        mainMenuEndCommand = new Command("Main menu", Command.BACK, 7);
        // Create commands for each channel number. The channel list is dynamically set
        // when entering the channel mode.
        for (int i = 0; i < 16; i++)
            channelCommands[i] = new Command("channel" + (i + 1), Command.BACK, 2);
        // Zoom command
        zoomAutoCommand = new Command("Zoom Auto", Command.BACK, 2);
        zoomInCommand = new Command("Zoom In", Command.BACK, 2);
        zoomOutCommand = new Command("Zoom Out", Command.BACK, 2);
        
        // PTZ command
        autoFocusCommand = new Command("AutoFocus", Command.BACK, 2);
        irisOpenCommand = new Command("IrisOpen", Command.BACK, 2);
        irisCloseCommand = new Command("IrisClose", Command.BACK, 2);
        focusNearCommand = new Command("FocusNear", Command.BACK, 2);
        focusFarCommand = new Command("FocusFar", Command.BACK, 2);
        zoomNearCommand = new Command("ZoomNear", Command.BACK, 2);
        zoomFarCommand = new Command("ZoomFar", Command.BACK, 2);
        
        // End command, shown while no stream is playing
        endCommand = new Command("Exit", Command.BACK, 7);
        // Set the current command listener to this class
        setCommandListener(this);
    } // End LiveViewCanvas(DVRMobileViewMIDlet)

    /**
     * LiveViewCanvas constructor
     * 
     * @param dlet DVRMobileViewMIDlet 
     * @param homeScreen The screen to return to when user exits the canvas. 
     */
    public LiveViewCanvas(DVRMobileViewMIDlet dlet, Displayable homeScreen) {
        // Call the default constructor
        this(dlet);
        // Store main menu and return screen
        this.homeScreen = homeScreen;
        this.returnScreen = homeScreen;
        // Reset all state
        clearState();
    } // End LiveViewCanvas(DVRMobileViewMIDlet, Displayable)

    public final void setReturnScreen(Displayable returnScreen) {
        this.returnScreen = returnScreen;
    } // End setReturnScreen(Displayable)

    /**
     * These accessors synchronize on the canvas, because decoding is read and written from the
     * stream thread and the event thread.
     */
    private boolean isDecoding() {
        synchronized(this)  {
            return decoding;
        }
    }

    private void startDecoding() {
        synchronized(this)  {
            decoding = true;
        }
    }

    private void stopDecoding() {
        synchronized(this)  {
            decoding = false;
        }
    }

    // Reset the streaming session state
    private void resetSession() {
        setConnectState((byte)0);
        stopDecoding();
        // Free the session objects
        titleText = null;
        timeSource = -1;
        deviceInfo = null;
        connection = null;
        statusText = "";
        // Reset playback statistics
        AppResources.frameCount = 0;
        frameStart = 0;
        lastFrameTime = 0;
        totalFrameTime = 0;
        frameReady = false;
    }
    
    private void resetPan() {
        // Reset panning variables
        panX = 0;
        panY = 0;
        marginX = 0;
        marginY = 0;
        pointerX = pointerY = -1;
        alignment = 0;
    }
    
    private void clearState() {
        // Reset menu selections
        resetMenu();
        resetPan();
        resetSession();
        ErrorState.clearError();
        frameDecoder.reset();
        // Free any other stored object
        System.gc();
    }
    
    /**
     * Start playing the live stream for the channel number provided
     * 
     * @param channelIndex The DVR channel number
     * @param deviceInfo The Bookmark for the device to access
     */
    public final void playChannel(int channelIndex, Bookmark deviceInfo) {
        this.channelIndex = channelIndex;
        startTime = 0;
        eventIndex = -1;
        connect(deviceInfo, null);
    } // End playChannel(int, Bookmark)
    
    /**
     * Start playing a recorded stream for the device, channel number, 
     * timestamp and event index provided.
     * 
     * @param channel The DVR channel number
     * @param timestamp The start time
     * @param eventIndex The event index
     * @param deviceInfo The Bookmark for the device to access
     */
    public final void playRecording(int channel, long timestamp, int eventIndex, Bookmark deviceInfo) {
        playFrom(channel, timestamp, eventIndex, deviceInfo, null);
    } // End playRecording(int, long, int, Bookmark)
    
    public final void playFrom(int channelIndex, long timestamp, int eventIndex, Bookmark deviceInfo, BaseSession deviceConn) {
        this.channelIndex = channelIndex;
        startTime = timestamp;
        this.eventIndex = eventIndex;
        connect(deviceInfo, deviceConn);
    } // End playFrom(int, long, int, Bookmark, BaseSession)
    
    /**
     * Show a single image.
     * 
     * @param imgData The image bytes
     * @param snapshotTime The time shown in the date line
     * @param nextScreen The new displayable object to return to
     */
    public final void showSnapshot(byte[] imgData, long snapshotTime, Displayable nextScreen) {
        displayDate.setTime(snapshotTime);
        channelIndex = 0;
        startTime = 0;
        eventIndex = -1;
        returnScreen = nextScreen;
        startDecodeImage(imgData);
    } // End showSnapshot(byte[], long, Displayable)
    
    public final void setPlaybackMarker(char marker) {
        playbackMarker = marker;
    } // End setPlaybackMarker(char)
    
    public final byte getConnectState() {
        return connectState;
    } // End getConnectState()

    /**
     * State 0 (not connected) shows an Exit command. State 1 leaves the commands as they are, and
     * higher states remove it.
     */
    public final void setConnectState(byte state) {
        connectState = state;
        switch (state) {
        case 0:
            addCommand(endCommand);
            break;
        case 1:
            break;
        default:
            removeCommand(endCommand);
            break;
        } // End switch(int)
        refresh();
    } // End setConnectState(byte)
    
    /**
     * A stream counts as live only when there is no event index and no start time.
     */
    private boolean isLive() {
        if (eventIndex == -1 && startTime == 0)
            return true;
        return false;
    } // End isLive()
    
    /**
     * A single image's time is used as given. Stream time stamps are converted to local time
     * first.
     */
    public final void setTimestamp(long nowTime, int source) {
    	if (paused)
    		displayDate.setTime(nowTime);
    	else
    		displayDate.setTime(TimeZoneConverter.toLocalMillis(nowTime));
        timeSource = source;
    } // End setTimestamp(long, int)
    
    public final void setTitle(String name) {
        titleText = name;
    } // End setTitle(String)
    
    public final void setConnection(Bookmark deviceInfo, BaseSession connection) {
        this.deviceInfo = deviceInfo;
        switch (deviceInfo.getDeviceType()) {
        case 0:
            this.connection = (DvrClient)connection;
            break;
        default:
            this.connection = connection;
        } // End switch(int)
    } // End setConnection(Bookmark, BaseSession)
    
    /**
     * Set the number of channels for the channel commands.
     * 
     * @param count The number of channels
     */
    public final void setChannelCount(int count) {
        // When the count has not changed, the menu is not rebuilt. Counts outside 0 to 16 are
        // limited to 16, the size of channelCommands.
        if (count == channelCount)
            return;
        if (count >= 0 && count <= 16) {
            channelCount = count;
        } else {
            channelCount = 16;
        }
        setMode(0);
    } // End setChannelCount(int)
    
    /**
     * Reset menu selections.
     */
    private void resetMenu() {
        // Remove all menu commands; the channel commands go while channelCount still counts them
        removeMainCommands();
        removeChannelCommands();
        removeZoomCommands();
        removePtzCommands();
        removePanCommands();
        channelCount = -1;
        menuState = -1;
        paused = false;
    } // End resetMenu()
    
    /**
     * Add main mode commands. Exit, Channel, Zoom, PTZ, Snapshot and Quit.
     */
    private void addMainCommands() {
        addCommand(exitCommand);
        // Add channel command for live streaming
        if (eventIndex == -1 && channelCount > 0 && channelIndex != 0)
            addCommand(channelCommand);
        // Check for blocking error
        if (!ErrorState.hasBlockingError()) {
            // Zoom in/out option
            addCommand(zoomCommand);
            // PTZ option
            if (isLive() && channelCount > 0 && channelIndex != 0) {
                if (isPtzAvailable())
                    addCommand(ptzCommand);
            }
            addCommand(snapshotCommand);
        }
        addCommand(quitCommand);
    } // End addMainCommands()

    /**
     * Remove main mode commands
     */
    private void removeMainCommands() {
        removeCommand(quitCommand);
        removeCommand(snapshotCommand);
        removeCommand(ptzCommand);
        removeCommand(zoomCommand);
        removeCommand(channelCommand);
        removeCommand(exitCommand);
    } // End removeMainCommands()

    /**
     * Add channel mode commands. Main Menu and Channel commands.
     */
    private void addChannelCommands() {
        addCommand(mainMenuCommand);
        // Only add commands for channels other than the current one
        int commandCount = 0;
        // Channels are numbered from 1, and command i-1 belongs to channel i. Under a blocking
        // error the current channel is listed too, so the user can reconnect to it.
        for (int i = 1; i <= channelCount; i++) {
            if (ErrorState.hasBlockingError() || channelIndex != i) {
                addCommand(channelCommands[i - 1]);
                commandCount++;
            }
        } // End for()
        // Add mainMenuEndCommand at the end to go back to main menu
        if (commandCount != 0)
            addCommand(mainMenuEndCommand);
    } // End addChannelCommands()
    
    /**
     * Remove channel mode commands.
     */
    private void removeChannelCommands() {
        removeCommand(mainMenuEndCommand);
        // This loop uses channelCount, so it has to run before channelCount changes. Otherwise
        // some channel commands could be left on the screen.
        for (int i = channelCount - 1; i >= 0; i--)
            removeCommand(channelCommands[i]);
        removeCommand(mainMenuCommand);
        // The remove helpers set menuState to 0 themselves, and setMode then overwrites it with
        // the new mode.
        menuState = 0;
    } // End removeChannelCommands()
    
    /**
     * Add zoom mode commands, AutoZoom and ZoomIn/Out 
     */    
    private void addZoomCommands() {
        addCommand(mainMenuCommand);
        addCommand(zoomAutoCommand);
        addCommand(zoomInCommand);
        addCommand(zoomOutCommand);
        addCommand(mainMenuEndCommand);
    } // End addZoomCommands()
    
    /**
     * Remove zoom mode commands
     */
    private void removeZoomCommands() {
        removeCommand(mainMenuEndCommand);
        removeCommand(zoomOutCommand);
        removeCommand(zoomInCommand);
        removeCommand(zoomAutoCommand);
        removeCommand(mainMenuCommand);
        menuState = 0;
    } // End removeZoomCommands()

    /**
     * Add PTZ mode commands
     */    
    private void addPtzCommands() {
        addCommand(mainMenuCommand);
        // PTZ related options
        addCommand(autoFocusCommand);
        addCommand(irisOpenCommand);
        addCommand(irisCloseCommand);
        addCommand(focusNearCommand);
        addCommand(focusFarCommand);
        addCommand(zoomNearCommand);
        addCommand(zoomFarCommand);
        addCommand(mainMenuEndCommand);
    } // End addPtzCommands()
    
    /**
     * Remove PTZ mode commands
     */
    private void removePtzCommands() {
        removeCommand(mainMenuEndCommand);
        removeCommand(zoomFarCommand);
        removeCommand(zoomNearCommand);
        removeCommand(focusFarCommand);
        removeCommand(focusNearCommand);
        removeCommand(irisCloseCommand);
        removeCommand(irisOpenCommand);
        removeCommand(autoFocusCommand);
        removeCommand(mainMenuCommand);
        menuState = 0;
    } // End removePtzCommands()
    
    /**
     * Add pan mode commands: Exit/Quit plus zoom in/auto/out
     */
    private void addPanCommands() {
        addCommand(exitCommand);
        addCommand(zoomAutoCommand);
        addCommand(zoomInCommand);
        addCommand(zoomOutCommand);
        if (Settings.transformEnabled) {   // Rotate and mirror commands
            addCommand(rotateCommand);
            addCommand(mirrorCommand);
        }
        addCommand(quitCommand);
    } // End addPanCommands()
    
    /**
     * Remove pan mode commands
     */
    private void removePanCommands() {
        removeCommand(quitCommand);
        if (Settings.transformEnabled) {   // Rotate and mirror commands
            removeCommand(mirrorCommand);
            removeCommand(rotateCommand);
        }
        removeCommand(zoomOutCommand);
        removeCommand(zoomInCommand);
        removeCommand(zoomAutoCommand);
        removeCommand(exitCommand);
    } // End removePanCommands()
    
    /**
     * Set UI mode: 0 main, 1 channel, 2 zoom, 3 PTZ, 4 pan.
     */
    private void setMode(int mode) {
        // While a single image is shown, the main mode is replaced by pan mode, because the main
        // commands need a stream.
        if (paused && mode == 0)
            mode = 4;
        // Check error messages first
        if (ErrorState.hasBlockingError()) {
            // Only main and channel modes, unless it is live
            if (mode != 0 && mode != 1 && !isLive())
                return;
        } else {
            // Always reject a new mode request unless it is different
            if (mode == menuState)
                return;
            // Channel mode is for live viewing only
            if (mode == 1 && eventIndex != -1)
                return;
            // PTZ mode is for live view only and only where the device/channel supports the feature
            if (mode == 3 && !isLive())
                return;
            if (mode == 3 && !isPtzAvailable())
                return;
        }
        // Remove commands for the existing mode
        switch (menuState) {
        case 1:
            removeChannelCommands();
            break;
        case 2:
            removeZoomCommands();
            break;
        case 3:
            removePtzCommands();
            break;
        case 4:
            removePanCommands();
            break;
        default: // main mode
            removeMainCommands();
            break;
        } // End switch(int)
        // Update the current menuState to the new mode
        menuState = mode;
        // Add commands associated with the new mode
        switch (menuState) {
        case 1:
            addChannelCommands();
            break;
        case 2:
            addZoomCommands();
            break;
        case 3:
            addPtzCommands();
            break;
        case 4:
            addPanCommands();
            break;
        default: // main mode
            addMainCommands();
            break;
        } // End switch(int)
    } // End setMode(int)
    
    /**
     * Handle an error reported while streaming. A blocking error stops the streamer and goes
     * back to the main mode; unless it is a "no video" or "channel out of range" error the
     * MIDlet then shows the device error. Otherwise the canvas is repainted.
     */
    public final void resumeOrExit() {
        // The error code is saved before clearError and then restored, so the check below and
        // later paints still see the error after the stream stops.
        if (!ErrorState.hasNonBlockingError()) {
            int errorCode = ErrorState.getErrorCode();
            streamWorker.stop();
            setMode(0);
            ErrorState.clearError();
            ErrorState.setError(errorCode);  // Restore the error code
            // The "no video" and "channel out of range" errors stay on this canvas. All other
            // blocking errors hand control to the MIDlet's device error screen.
            if (!ErrorState.isNoVideo() && !ErrorState.isChannelOutOfRange()) {
                midlet.showDeviceError();
                return;
            }
        }
        refresh();
    } // End resumeOrExit()
    
    /**
     * Close the streamer if there is one.
     */
    public final void stopStreamer() {
        if (streamWorker != null)
            streamWorker.close();
    } // End stopStreamer()
    
    /**
     * Go back to the return screen, or exit if there is none. 
     */
    private void exitToMenu() {
        streamWorker.close();
        // Reset menu selections
        clearState();
        // Reset snapshot instance
        snapshotter.reset(false);
        // Reset error state
        if (ErrorState.hasBlockingError())
            ErrorState.clearError();
        if (returnScreen != null) {
            Display.getDisplay(midlet).setCurrent(returnScreen);
            // After leaving to a different screen, the return target goes back to the home screen,
            // so an override from setReturnScreen or showSnapshot is used only once.
            if (returnScreen != homeScreen)
                returnScreen = homeScreen;
        } else // Exit otherwise
            midlet.exitApp();
    } // End exitToMenu()
    
    /**
     * Cause canvas repaint.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
        System.gc();
    } // End refresh()
    
    /**
     * Get the current view size.
     * @see #setViewSize(int, int)
     */ 
    public final Point getViewSize() {
        if (viewSize != null)
            return viewSize;
        return new Point(0, 0);
    } // End getViewSize()
    
    /**
     * Set the view size for the given image size.
     * @see #getViewSize()
     */ 
    public final void setViewSize(int width, int height) {
        viewSize = viewport.layoutSteps(width, height, screenSize.getX(), screenSize.getY());
    } // End setViewSize(int, int)
    
    /**
     * Render the image when ready.
     */
    public final void renderFrame() {
        // Only recalculate the image size before the first frame is shown
        if (!isDecoding())
            updateImageSize();
        if (image != null)
            displayImage = ImageScaler.scaleImage(image, imageSize.getX(), imageSize.getY());
        // Repaint to get the frame out
        frameReady = true;
        // The first rendered frame moves the canvas from the connection screen to the video (state
        // 5). Zoom, PTZ and snapshot commands need this state.
        if (!isDecoding()) {
            startDecoding();
            setConnectState((byte)5);
        }
        // Call the repaint method
        refresh();
    } // End renderFrame()
    
    /**
     * Draw the background: white or black while connecting, black while streaming.
     */
    private void drawBackground(Graphics g) {
        if (!isDecoding()) {
            if (AppResources.logoBackground.equals("White")) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0, 0, 0);
            } else {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(255, 255, 255);
            }
        } else {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(255, 255, 255);
        }
    } // End drawBackground()
    
    /**
     * Draw the logo, status text and progress bar while waiting for connection.
     */
    private void drawConnectionStatus(Graphics g) {
        int w, h, currentY, halfFontHeight = AppResources.fontHeight / 2;
        if (splashImage != null) { // Center the logo with the status below it
            // The logo, status line and progress bar are centered on the screen as one block.
            w = (screenSize.getX() - splashImage.getWidth()) / 2;
            h = (screenSize.getY() - 
                (splashImage.getHeight() + halfFontHeight + AppResources.fontHeight + Settings.progressBarHeight)) / 2;
            g.drawImage(splashImage, w, h, 0);
            currentY = h + splashImage.getHeight() + halfFontHeight;
        } else {
            w = (screenSize.getX() - 100) / 2;
            currentY = (screenSize.getY() - 
                (50 + halfFontHeight + AppResources.fontHeight + Settings.progressBarHeight)) / 2 + 50 + halfFontHeight;
        }
        // Show connection sequence
        switch (connectState) {
        case 1:
            statusText = "Connect and Login";
            break;
        case 2:
            statusText = "Create Video Stream";
            break;
        case 3:
            statusText = "Receive Video Stream";
            break;
        case 4:
            statusText = "Play Video Stream";
            break;
        default:
            break;
        } // End switch(int)
        h = AppResources.defaultFont.stringWidth(statusText);
        g.drawString(statusText, (screenSize.getX() - h) / 2, currentY, 0);
        currentY += AppResources.fontHeight;
        // Draw progress bar. Use a default value if missing the splash image
        if (splashImage != null) // 1/4 of the logo width for each step
            g.fillRect(w, currentY, splashImage.getWidth() / 4 * connectState, Settings.progressBarHeight);
        else
            g.fillRect(w, currentY, 25 * connectState, Settings.progressBarHeight);
    } // End drawConnectionStatus()

    /**
     * Draw the image to screen.
     */
    private void drawFrame(Graphics g) {
        // If there is no image available, draw nothing
        if (displayImage == null) {
            System.out.println("Image == null!!");
            return;
        }
        // Get the current clip width and height
        int clipWidth = displayImage.getWidth();
        int clipHeight = displayImage.getHeight();
        // Draw image depending on current viewport size.
        int x = 0, y = 0;
        int originX = panX; // Which is the same as the top corner pixel when drawn
        int originY = panY;
        int width;
        int height;
        // Width
        if (clipWidth >= viewSize.getX()){
            if (panX + viewSize.getX() >= clipWidth) // Size reached
                width = clipWidth - panX - marginX;
            else                            // Size too large for the screen.
                width = viewSize.getX() - marginX;
        } else { // Clip width < view width
            if (marginX + clipWidth >= viewSize.getX())
                width = viewSize.getX() - marginX;
            else
                    width = clipWidth - panX;
        }
        // Height
        if (clipHeight >= viewSize.getY()) {
            if (panY + viewSize.getY() >= clipHeight) // Size reached
                height = clipHeight - panY - marginY;
            else                            // Size too large for the screen
                height = viewSize.getY() - marginY;
        } else { // Clip height < view height
            if (marginY + clipHeight >= viewSize.getY())
                height = viewSize.getY() - marginY;
            else
                height = clipHeight - panY;
        }
        
		// With free panning the image may be moved entirely out of view
		if (Settings.freePan) {
			// With free panning, panX or the margin can push the region outside the image. A width
			// of 0 at the image edge keeps drawRegion from being given a negative size or an
			// origin outside the image.
			if (panX >= clipWidth) {
				originX = clipWidth;
				width = 0;
			} else if (width < 0) {
				originX = clipWidth;
				width = 0;
			}
			if (panY >= clipHeight) {
				originY = clipHeight;
				height = 0;
			} else if (height < 0) {
				originY = clipHeight;
				height = 0;
			}
		}
            
        // Draw the visible region of the image
        g.drawRegion(displayImage, originX, originY, width, height, 
            Sprite.TRANS_NONE, x + marginX + (screenSize.getX() - viewSize.getX()) / 2, 
            y + marginY + (screenSize.getY() - viewSize.getY()) / 2, 0);
        // Update the average refresh time once per new frame
        if (frameReady) {
            frameStart = System.currentTimeMillis();
            if (lastFrameTime != 0) {
                AppResources.frameCount++;
                totalFrameTime += (frameStart - lastFrameTime);
                // This is the average time between new frames. For example, 3 frames spread over
                // 900 ms give 300.
                AppResources.elapsedTime = totalFrameTime / AppResources.frameCount;
            }
            lastFrameTime = frameStart;
            frameReady = false;
        }
    } // End drawFrame()
    
    /**
     * Draw an overlay message on top of the image
     */
    private void drawOverlayMessage(Graphics g) {
        String overlayMessage = null;
        if (ErrorState.hasNonBlockingError()) {
            overlayMessage = ErrorState.getErrorMessage();
            switch (ErrorState.getErrorCode()) {
            case 48:
                setPendingAction(0);
                break;
            default:
                setPendingAction(2);
                break;
            }
        } else if (snapshotter.isPending()) {
            overlayMessage = "snapshot!";
            setPendingAction(1);
        } else if (isPtzBusy()) {
            overlayMessage = "PTZ!";
            setPendingAction(2);
        } else {
            setPendingAction(-1);
            return;
        }
        int messageWidth = AppResources.defaultFont.stringWidth(overlayMessage);
        g.drawString(overlayMessage, (screenSize.getX() - messageWidth) / 2, screenSize.getY() / 2, 0);
        // Remove the message later from a background thread
        if (getPendingAction() != 0 && !threadStarted) {
            threadStarted = true;
            new Thread(new Runnable() {
                public final void run() {
                    switch (getPendingAction()) {
                    case 1:
                        // Keep the message until the snapshot is done
                        while (snapshotter.isPending()) {
                            try {
                                Thread.currentThread().sleep(100);
                            } catch (Exception e) {}
                        } // End while()
                        break;
                    default: // Show the message for a second
                        try {
                            Thread.currentThread().sleep(1000);
                        } catch (Exception e) {}
                        // After one second the error is cleared, so the next paint no longer shows
                        // the non-blocking message.
                        ErrorState.clearError();
                        break;
                    }
                    // Setting the action to -1 and clearing threadStarted lets a later overlay
                    // start a new helper thread. The refresh then removes the message from the
                    // screen.
                    setPendingAction(-1);   // Need a redraw
                    setThreadStarted(false);
                    refresh();
                }
            }).start();
        }
    } // End drawOverlayMessage()
    
    /**
     * Draw stream info if requested
     */
    private void drawStreamInfo(Graphics g, int x, int y) {
        // Show the platform information
        String line = "";
        String format = "";
        line += AppResources.platformName + ", " + AppResources.isRim;
        g.drawString(line, x, y, 0);
        y += AppResources.fontHeight;
        // Show image format and size
        line = "";
        if (baseImage != null) {
            switch (baseImage.format) {
            case 13:
            case 209:
            case 210:
                format += "jpg";
                break;
            case 15:
            case 241:
            case 242:
                format += "264";
                break;
            default:
                format += "mp4";
                break;
            } // End switch(int)
        }
        line += "Img(" + format + "):";
        line += frameDecoder.getWidth() + "x" + frameDecoder.getHeight();
        if (imageSize != null)
            line += "->" + imageSize.getX() + "x" + imageSize.getY();
        g.drawString(line, x, y, 0);
        y += AppResources.fontHeight;
        // Show latest streaming statistics
        if (streamWorker.getAverageTime() != 0) { // Download time
            line = "Download spf:" + (streamWorker.getAverageTime() / 1000F);
            g.drawString(line, x, y, 0);
            y += AppResources.fontHeight;
        }
        if (AppResources.decodeTime != 0) { // Decoding time
            line = "Decoding spf:" + (AppResources.decodeTime / 1000F);
            g.drawString(line, x, y, 0);
            y += AppResources.fontHeight;
        }
        if (AppResources.scaleTime != 0) { // Scaling time
            line = "Resizing spf:" + (AppResources.scaleTime / 1000F);
            g.drawString(line, x, y, 0);
            y += AppResources.fontHeight;
        }
        if (!paused && AppResources.elapsedTime != 0) { // Repaint time
            line = "Refreshing spf:" + (AppResources.elapsedTime / 1000F) + ", 2-thread";
            g.drawString(line, x, y, 0);
            y += AppResources.fontHeight;
        }
        if (streamWorker.getFrameNumber() != 0) { // Frame count
            line = "Frame count:" + streamWorker.getFrameNumber();
            g.drawString(line, x, y, 0);
        }
    } // End drawStreamInfo()

    private static void drawMemoryInfo(Graphics g, int x, int y) {
    	String line = "Total memory: " + (Runtime.getRuntime().totalMemory() / 1024) + " KB";
    	g.drawString(line, x, y, 0);
    	y += AppResources.fontHeight;
 
    	line = "Used memory: " + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024) + " KB";
    	g.drawString(line, x, y, 0);
    	y += AppResources.fontHeight;

    	line = "Free memory: " + (Runtime.getRuntime().freeMemory() / 1024) + " KB";
    	g.drawString(line, x, y, 0);
    } // End drawMemoryInfo()

    /**
     * Draw the title, alignment label and date line
     */
    private void drawOverlay(Graphics g) {
        int x = 0, y = 0, width = 0;
        String name = "";
        // Width of the title line: title plus room for the alignment label, at least the view width
        int defaultWidth = AppResources.defaultFont.stringWidth("  [Right-Bottom]");
        if (titleText != null)
            defaultWidth += AppResources.defaultFont.stringWidth(titleText);
        // The title line is at least as wide as the view, so the alignment label lines up with the
        // right edge of the view.
        if (defaultWidth <= viewSize.getX())
            defaultWidth = viewSize.getX();
        x = (screenSize.getX() - defaultWidth) / 2;
        y = (screenSize.getY() - viewSize.getY()) / 2;
        if (Settings.statusOutsideView)
            y -= AppResources.fontHeight;
        if (titleText != null)
            g.drawString(titleText, x, y, 0);
        // Alignment name if appropriate
        if ((name = getAlignmentLabel()) != null) {
            width = AppResources.defaultFont.stringWidth(name);
            g.drawString(name, x + defaultWidth - width, y, 0);
        }
        // Date line
        name = DateUtil.formatDateTime(displayDate);
        // The date line gets a prefix for the time source: [S] for source 0, [W] for any other
        // source, and none for -1. Playback then adds [PB], with the event marker in front when an
        // event is set.
        if (timeSource != -1) {
	        if (timeSource == 0)
	        	name = "[S]" + name;
	        else
	        	name = "[W]" + name;
        }
        if (eventIndex != -1)
        	name = "[" + playbackMarker + "][PB]" + name;
        else if (startTime != 0)
        	name = "[PB]" + name;
        // Align to the right of the view if it fits
        if ((width = AppResources.defaultFont.stringWidth(name)) <= viewSize.getX())
            x = x + viewSize.getX() - width;
        else                    // Center the status
            x = (screenSize.getX() - width) / 2;
        
        y = (screenSize.getY() - viewSize.getY()) / 2 + viewSize.getY();
        if (!Settings.statusOutsideView)
            y -= AppResources.fontHeight;
        // Display bottom line
        g.drawString(name, x, y, 0);
    } // End drawOverlay()
    
    /*
     * Draw the display image on the screen
     */
    public final void paint(Graphics g) {
        int y;
        // A blocking error replaces the whole picture with the error text on white.
        if (!ErrorState.hasBlockingError()) {
            drawBackground(g);
            if (isDecoding()) {
                drawFrame(g);
                drawOverlayMessage(g);
                drawOverlay(g);
            } else 
                drawConnectionStatus(g);
            if (showStreamInfo || showMemoryInfo) { 
                // The debug info starts at the top of the view, drawn in red.
                y = (screenSize.getY() - viewSize.getY()) / 2;
                g.setColor(255, 0, 0);
                if (showStreamInfo)
                	drawStreamInfo(g, 0, y);
                else
                	drawMemoryInfo(g, 0, y);
            }
        } else {    // Just clean up the screen and show the error message
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0, 0, 0);
            g.drawString(ErrorState.getErrorMessage(), 5, 2, 0);
        }
    } // End paint(Graphics)

    // Channel selection by number
    private void selectChannel(int channel) {
        // Channel numbers outside 1 to 16 are ignored. They match the 16 channel commands.
        if (channel > 16 || channel <= 0)
            return;
        // Go back to main mode
        setMode(0);
        // Let the streamer switch the channel
        if (!ErrorState.hasBlockingError() && Settings.seekOnChannelChange) {
            channelIndex = channel;
            streamWorker.seek(channelIndex);
            return;
        }
        // Otherwise restart streaming on the new channel
        streamWorker.stop();
        snapshotter.reset(false);
        playRecording(channel, startTime, eventIndex, deviceInfo);
        refresh();
    }

    // Check the current channel of a type 0 device; other device types are not supported
    private boolean isPtzAvailable() {
        if (deviceInfo == null || connection == null)
            return false;
        switch (deviceInfo.getDeviceType()) {
        case 0:
            // PTZ is offered only when the login data marks the current channel with a non-zero
            // flag.
            return ((DvrClient)connection).getLoginData().getProtocolId(channelIndex) != 0;
        default:
            return false;
        } // End switch(int)
    }

    // Check the session of a type 0 device; other device types are not supported
    private boolean isPtzBusy() {
        if (deviceInfo == null || connection == null)
            return false;
        switch (deviceInfo.getDeviceType()) {
        case 0:
            return ((DvrClient)connection).isDomeBusy();
        default:
            return false;
        } // End switch(int)
    }

    /**
     * Send a PTZ request to the device if applicable.
     */
    private void sendPtz(int movement, int aperture) {
        if (deviceInfo == null || connection == null)
            return;
        switch (deviceInfo.getDeviceType()) {
        case 0:
            ((DvrClient)connection).controlDome(channelIndex, movement, aperture);
            break;
        default:
            // Do nothing
            break;
        } // End switch(int)
    }

    /**
     * Command listener command actions.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == endCommand) {
            exitToMenu();
            return;
        }
        // Return to main menu
        if (c == mainMenuCommand || c == mainMenuEndCommand) {
            setMode(0);
        }
        // Check for the current menu
        switch (menuState) {
        // Main mode of operation
        case 0:
            if (c == exitCommand     || c == quitCommand) {
                exitToMenu();
                return;
            } // End if()
            // Put the channel menu up
            if (c == channelCommand) {
                setMode(1);
                return;
            } // End if(Command)
            // The other commands need a playing stream
            if (connectState == 5) {
                if (c == zoomCommand) {
                    setMode(2);
                    return;
                }
                if (c == ptzCommand) {
                    setMode(3);
                    return;
                }
                // Take a snapshot
                if (c == snapshotCommand) {
                    // The snapshot runs on its own thread so that saving does not block the event
                    // thread.
                    new Thread() {
                        public final void run() {
                            saveSnapshot(Settings.snapshotFormat);
                        }
                    }.start();
                    return;
                }
            }
            // Nothing else to do in the main mode
            return;
        // Channel mode of operation
        case 1:
            for (int i = 0; i < 16; i++) {
                if (c == channelCommands[i]) {
                    selectChannel(i + 1);
                    return;
                }
            }
            return;
        // Zoom mode of operation
        case 2:
            break;
        // PTZ mode of operation
        case 3:
            if (c == autoFocusCommand) {
            	sendPtz(0, 0);
            } else if (c == irisOpenCommand) {
            	sendPtz(3, 0);
        	} else if (c == irisCloseCommand) {
        		sendPtz(4, 0);
    		} else if (c == focusNearCommand) {
    			sendPtz(2, 0);
			} else if (c == focusFarCommand) {
				sendPtz(1, 0);
			} else if (c == zoomNearCommand) {
				sendPtz(5, 0);
			} else if (c == zoomFarCommand) {
				sendPtz(6, 0);
            } else {
            	return;
            }
            // Force a repaint
            refresh();
            return;
        // Pan mode
        case 4:
            if (c == exitCommand     || c == quitCommand) {
                exitToMenu();
                return;
            } // End if()
            break;
        default:
            setMode(0);
            return;
        } // End switch(int)
        // Zooming
        if (c == zoomAutoCommand) { // Auto zoom
            autoZoom();
        } else if (c == zoomInCommand) { // Zoom in
            zoomIn();
        } else if (c == zoomOutCommand) { // Zoom out
            zoomOut();
        } else if (c == rotateCommand) { // Rotate 180
            // Rotate and mirror replace the decoded image itself, so they add up with each use.
            // renderFrame then rescales the transformed image.
            image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT180);
            renderFrame();      // Just redraw
        } else if (c == mirrorCommand) { // Mirror
            image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
            renderFrame();      // Just redraw
        }
        // Now just repaint
        refresh();
    } // End commandAction(Command, Displayable)

    /**
     * Get the next panning alignment in the sequence.
     * @return The next alignment
     * @see #applyAlignment(int)
     * @see #getAlignmentLabel()
     * @see #getPrevAlignment()
     */
    private int getNextAlignment() {
        // The RIGHT key steps through Center, Left-Top, Right-Top, Right-Bottom, Left-Bottom and
        // back to Center. The edge alignments 1, 2, 3 and 6 join this loop at a corner, and
        // anything unknown restarts at Center.
        switch (alignment) {
        case 0: // Center
            return 4;
        case 1: // Left-End
        case 7: // Left-Bottom
            return 0;
        case 2: // Right-End
        case 5: // Right-Top
            return 8;
        case 3: // Top-End
        case 4: // Left-Top
            return 5;
        case 6: // Bottom-End
        case 8: // Right-Bottom
            return 7;
        default: // No align
            return 0;
        } // End switch(int)
    } // End getNextAlignment()
    
    /**
     * Get the previous panning alignment in the sequence.
     * @return The previous alignment
     * @see #applyAlignment(int)
     * @see #getAlignmentLabel()
     * @see #getNextAlignment()
     */
    private int getPrevAlignment() {
        // This walks the same loop as getNextAlignment in the opposite direction, so LEFT reverses
        // what RIGHT does.
        switch (alignment) {
        case 0: // Center
        case 1: // Left-End
            return 7;
        case 2: // Right-End
        case 8: // Right-Bottom
            return 5;
        case 3: // Top-End
        case 5: // Right-Top
            return 4;
        case 4: // Left-Top
            return 0;
        case 6: // Bottom-End
        case 7: // Left-Bottom
            return 8;
        default:    // No align
            return 0;
        } // End switch(int)
    } // End getPrevAlignment()
    
    /**
     * Apply an alignment and pan the image.
     * @param code An alignment (0 to 8), -1 to clear the alignment, -2 after zooming in
     * or auto zoom, -3 after zooming out
     * @see #getAlignmentLabel()
     * @see #getNextAlignment()
     * @see #getPrevAlignment()
     */
    private void applyAlignment(int code) {
        // Codes -2 and -3 come from the zoom helpers and keep the stored alignment; any other code
        // replaces it. At the first zoom step a real alignment falls back to centering while the
        // label keeps the chosen value.
        if (code != -2 && code != -3) {
            alignment = code;
            if (code == -1)
                return;
            if (viewport.getCurrentStep() <= viewport.getFirstStep()) {
                alignment = code;
                code = 0;
            }
        } else if (alignment == -1) {
            // With no alignment (after manual panning) and zoomed past the first step, the pan
            // offsets are kept as they are. Only at the first step does the view snap back to
            // center.
            if (viewport.getCurrentStep() > viewport.getFirstStep()) {
            	// After zooming out keep the picture on screen
            	if (code == -3) {
            		if (panX > 0) {
                		// Zooming out shrinks the image by the difference between the next step
                		// size and the current one, so the pan moves back by that much and stops
                		// at 0. For example, with the next step at 800 and the current image at
                		// 640, panX 300 becomes 140.
                		panX -= (viewport.nextX() - imageSize.getX());
                		if (panX < 0)
                			panX = 0;
            		}
            		// Vertical
            		if (panY > 0) {
	                	panY -= (viewport.nextY() - imageSize.getY());
	                	if (panY < 0)
	                		panY = 0;
            		}
            	}
                return;
            }
            code = 0;
            alignment = 0;
        } else if (viewport.getCurrentStep() <= viewport.getFirstStep()) {
            code = 0;
            alignment = 0;
        } else
            code = alignment;
        // Apply alignment
        switch (code) {
        case 1:
            // Left-End
            panX = 0;
            marginX = 0;
            return;
        case 2:
            // Right-End
            if (imageSize.getX() > viewSize.getX()) {
                panX = imageSize.getX() - viewSize.getX();
                marginX = 0;
                return;
            }
            panX = 0;
            // When the image is narrower than the view, right alignment is done with a left margin
            // instead of a pan. For example, a 200 wide image in a 240 view gives marginX 40.
            marginX = viewSize.getX() - imageSize.getX();
            return;
        case 3:
            // Top-End
            panY = 0;
            marginY = 0;
            return;
        case 4:
            // Left-Top
            panX = 0;
            marginX = 0;
            panY = 0;
            marginY = 0;
            return;
        case 5:
            // Right-Top
            if (imageSize.getX() > viewSize.getX()) {
                panX = imageSize.getX() - viewSize.getX();
                marginX = 0;
            } else { // Margin horizontally
                panX = 0;
                marginX = viewSize.getX() - imageSize.getX();
            }
            panY = 0;
            marginY = 0;
            return;
        case 6:
            // Bottom-End
            if (imageSize.getY() > viewSize.getY()) {
                panY = imageSize.getY() - viewSize.getY();
                marginY = 0;
                return;
            }
            panY = 0;
            marginY = viewSize.getY() - imageSize.getY();
            return;
        case 7:
            // Left-Bottom
            if (imageSize.getY() > viewSize.getY()) {
                panY = imageSize.getY() - viewSize.getY();
                marginY = 0;
            } else { // Margin vertically
                panY = 0;
                marginY = viewSize.getY() - imageSize.getY();
            }
            panX = 0;
            marginX = 0;
            return;
        case 8:
            // Right-Bottom
            if (imageSize.getX() > viewSize.getX()) {
                panX = imageSize.getX() - viewSize.getX();
                marginX = 0;
            } else { // Margin horizontally
                panX = 0;
                marginX = viewSize.getX() - imageSize.getX();
            }
            if (imageSize.getY() > viewSize.getY()) {
                panY = imageSize.getY() - viewSize.getY();
                marginY = 0;
                return;
            }
            panY = 0;
            marginY = viewSize.getY() - imageSize.getY();
            return;
        default:
            // Center, both vertical and horizontal
            if (imageSize.getX() > viewSize.getX()) { // Scroll horizontally
                // Centering splits the overflow evenly. For example, a 320 wide image in a 240
                // view gives panX 40 and marginX 0.
                panX = (imageSize.getX() - viewSize.getX()) / 2;
                marginX = 0;
            } else { // Margin horizontally
                panX = 0;
                marginX = (viewSize.getX() - imageSize.getX()) / 2;
            }

            if (imageSize.getY() > viewSize.getY()) {
                panY = (imageSize.getY() - viewSize.getY()) / 2;
                marginY = 0;
                return;
            }
            panY = 0;
            marginY = (viewSize.getY() - imageSize.getY()) / 2;
            return;
        } // End switch(int)
    }
    
    /**
     * Get label for status showing the current panning alignment.
     * @return The label string for the current alignment
     * @see #applyAlignment(int)
     * @see #getPrevAlignment()
     * @see #getNextAlignment()
     */
    private String getAlignmentLabel() {
        if (alignment == -1)
            return null;
        switch (alignment) {
        case 0:
            return "[Center]";
        case 1:
            return "[Left-End]";
        case 2:
            return "[Right-End]";
        case 3:
            return "[Top-End]";
        case 4:
            return "[Left-Top]";
        case 5:
            return "[Right-Top]";
        case 6:
            return "[Bottom-End]";
        case 7:
            return "[Left-Bottom]";
        case 8:
            return "[Right-Bottom]";
        default:
            return null;
        } // End switch(int)
    }
    
    /**
     * Pen pressed down.
     * @param x The x coordinate in pixel
     * @param y The y coordinate in pixel
     */
    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
    } // End pointerPressed(int, int)
    
    /**
     * Pen is being dragged.
     * @param x The x coordinate in pixel
     * @param y The y coordinate in pixel
     */
    protected final void pointerDragged(int x, int y) {
        // A drag without a matching press is ignored.
        if (pointerX == -1 && pointerY == -1)
            return;
        // Pan the image
        panBy(x - pointerX, y - pointerY);
        pointerX = x;
        pointerY = y;
    } // End pointerDragged(int, int)
    
    /**
     * Pen has been released.
     * @param x The x coordinate in pixel
     * @param y The y coordinate in pixel
     */
    protected final void pointerReleased(int x, int y) {
        pointerX = -1;
        pointerY = -1;
    } // End pointerReleased(int, int)
    
    /**
     * Pan the image while a single image is shown or when in zoom mode.
     * @param pixelX The x offset in pixel to move
     * @param pixelY The y offset in pixel to move
     */
    private void panBy(int pixelX, int pixelY) {
        // Panning is only allowed while a single image is shown or in zoom mode. Any pan clears
        // the alignment (-1), so its label is no longer drawn.
        if (!paused && menuState != 2)
            return;
        if (pixelX != 0) { // Scrolling to the right
            if (pixelX > 0) {
                if (Settings.freePan) {
                    // Without free panning, the image can only move right while panX covers the
                    // step, so no margin appears on the left. With free panning, the remaining
                    // movement goes into the margin instead.
                    if (panX >= pixelX)
                        panX -= pixelX;
                    else
                        marginX += pixelX;
                    applyAlignment(-1);
                } else if (panX >= pixelX) {
                    panX -= pixelX;
                    applyAlignment(-1);
                }
            } else {    // Scrolling to the left
                pixelX *= -1;
                if (Settings.freePan) {
                    if (marginX >= pixelX)
                        marginX -= pixelX;
                    else
                        panX += pixelX;
                    applyAlignment(-1);
                } else if (imageSize.getX() - panX > viewSize.getX()) {
                    panX += pixelX;
                    applyAlignment(-1);
                }
            }
        }
        if (pixelY != 0) { // Scrolling down
            if (pixelY > 0) {
                if (Settings.freePan) {
                    if (panY >= pixelY)
                        panY -= pixelY;
                    else
                        marginY += pixelY;
                    applyAlignment(-1);
                } else if (panY >= pixelY) {
                    panY -= pixelY;            
                    applyAlignment(-1);
                }
            } else {    // Scroll to the top
                pixelY *= -1;
                if (Settings.freePan) {
                    if (marginY >= pixelY)
                        marginY -= pixelY;
                    else
                        panY += pixelY;
                    applyAlignment(-1);
                } else if (imageSize.getY() - panY > viewSize.getY()) {
                    panY += pixelY;
                    applyAlignment(-1);
                }
            }
        }
        // Now just repaint
        refresh();
    } // End panBy()
    
    /**
     * Utility function to filter number keys
     */
    private static boolean isNumericKey(int keyCode) {
        if (keyCode == Canvas.KEY_NUM0  || keyCode == Canvas.KEY_NUM1   || keyCode == Canvas.KEY_NUM2
            || keyCode == Canvas.KEY_NUM3   || keyCode == Canvas.KEY_NUM4   || keyCode == Canvas.KEY_NUM5
            || keyCode == Canvas.KEY_NUM6   || keyCode == Canvas.KEY_NUM7   || keyCode == Canvas.KEY_NUM8
            || keyCode == Canvas.KEY_NUM9   || keyCode == Canvas.KEY_STAR   || keyCode == Canvas.KEY_POUND)
            return true;
        return false;
    } // End isNumericKey(int)

    private static boolean isDirectionKey(int keyCode) {
        if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM4
            || keyCode == Canvas.KEY_NUM6  || keyCode == Canvas.KEY_NUM8)
            return true;
        return false;
    } // End isDirectionKey(int)

    /**
     * Only the direction number keys repeat, so holding them keeps panning or moving the camera.
     */
    protected final void keyRepeated(int keyCode) {
        if (isDirectionKey(keyCode))
            keyPressed(keyCode);
    } // End keyRepeated(int)
    
    /**
     * Keypress handler.
     */
    protected final void keyPressed(int keyCode) {
        int gameAction = keyCode;
        boolean backspace = false;
        boolean special = false;
        // Number keys keep their key code; other keys are mapped to game actions
        if (!isNumericKey(keyCode)) {
            gameAction = getGameAction(keyCode);
            if (gameAction == 0) {
                // Do a mapping for keys without a game action
                if (getKeyName(keyCode).equals("CLEAR"))
                    backspace = true;
                if (getKeyName(keyCode).equals("END"))
                    special = true;
            }
        } // End if(Key)
        // Left, Right, Left, Right, Up, then Up toggles memory info and Down toggles stream info
        if ((keyStep == 0) && (gameAction == Canvas.LEFT))
            keyStep++;
        else if ((keyStep == 1) && (gameAction == Canvas.RIGHT))
            keyStep++;
        else if ((keyStep == 2) && (gameAction == Canvas.LEFT))
            keyStep++;
        else if ((keyStep == 3) && (gameAction == Canvas.RIGHT))
            keyStep++;
        else if ((keyStep == 4) && (gameAction == Canvas.UP))
            keyStep++;
        else if ((keyStep == 5) && (gameAction == Canvas.UP)) {
        	keyStep = 0;
            if (!showMemoryInfo) {
            	showMemoryInfo = true;
            } else
            	showMemoryInfo = false;
            // Redisplay canvas
            refresh();
            return;
        } else if ((keyStep == 5) && (gameAction == Canvas.DOWN)) {
            keyStep = 0;
            if (!showStreamInfo) {
                showStreamInfo = true;
            } else
                showStreamInfo = false;
            // Redisplay canvas
            refresh();
            return;
        }
        else        // Reset sequence
            keyStep = 0;
        if (special) {
            exitToMenu();
            return;
        } else if (backspace || gameAction == Canvas.FIRE) {
            // Fire in the main mode takes a snapshot
            if (gameAction == Canvas.FIRE && menuState == 0) {
                new Thread() {
                    public final void run() {
                        saveSnapshot(Settings.snapshotFormat);
                    }
                }.start();
                return;
            }
            setMode(0);
            return;
        } else if (gameAction == Canvas.KEY_STAR) {
            // Toggle the channel mode
            if (menuState != 1 && !paused) {
                setMode(1);
                return;
            }
            setMode(0);
            return;
        }
        
        // The other keys need a playing stream or the channel mode
        if (!(connectState == 5 || menuState == 1))
            return;

        if (gameAction == Canvas.KEY_NUM0 && menuState != 1) {
            // Toggle the PTZ mode; in the channel mode key 0 selects channel 10 below
            if (menuState != 3 && !paused) {
                setMode(3);
                return;
            }
            setMode(0);
            return;
        }
        
        if (gameAction == Canvas.KEY_POUND) {
            // Toggle the zoom mode
            if (menuState != 2 && !paused) {
                setMode(2);
                return;
            }
            setMode(0);
            return;
        }
        
        // Parse keys for the current mode
        switch (menuState) {
        case 1:
            switch (gameAction) {
            case Canvas.KEY_NUM0:
            	// Key 0 selects channel 10.
            	selectChannel(10);
            	break;
            case Canvas.KEY_NUM1:
                selectChannel(1);
                break;
            case Canvas.KEY_NUM2:
                selectChannel(2);
                break;
            case Canvas.KEY_NUM3:
                selectChannel(3);
                break;
            case Canvas.KEY_NUM4:
                selectChannel(4);
                break;
            case Canvas.KEY_NUM5:
                selectChannel(5);
                break;
            case Canvas.KEY_NUM6:
                selectChannel(6);
                break;
            case Canvas.KEY_NUM7:
                selectChannel(7);
                break;
            case Canvas.KEY_NUM8:
                selectChannel(8);
                break;
            case Canvas.KEY_NUM9:
                selectChannel(9);
                break;
            default:
                break;
            } // End switch(int)
            // Redisplay canvas
            refresh();
            break;
        case 2:
        case 4:
            // Pan, align or zoom the image
            int panOffset = 5;
            switch (gameAction) {
            case Canvas.UP:
                zoomIn();
                break;
            case Canvas.LEFT:
                applyAlignment(getPrevAlignment());
                break;
            case Canvas.RIGHT:
                applyAlignment(getNextAlignment());
                break;
            case Canvas.DOWN:
                zoomOut();
                break;
            case Canvas.KEY_NUM1:
                applyAlignment(4);
                break;
            case Canvas.KEY_NUM2:
                panBy(0, -1 * panOffset);
                break;
            case Canvas.KEY_NUM3:
                applyAlignment(5);
                break;
            case Canvas.KEY_NUM4:
                panBy(-1 * panOffset, 0);
                break;
            case Canvas.KEY_NUM5:
                applyAlignment(0);
                break;
            case Canvas.KEY_NUM6:
                panBy(panOffset, 0);
                break;
            case Canvas.KEY_NUM7:
                applyAlignment(7);
                break;
            case Canvas.KEY_NUM8:
                panBy(0, panOffset);
                break;
            case Canvas.KEY_NUM9:
                applyAlignment(8);
                break;
            default:
                break;
            } // End switch(int)
            // Redisplay canvas
            refresh();
            return;
        case 3:
            // Move the camera
            switch (gameAction) {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
            	sendPtz(7, 5);
                break;
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
            	sendPtz(9, 5);
                break;
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
            	sendPtz(10, 5);
                break;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
            	sendPtz(8, 5);
                break;
            default:
                break;
            } // End switch(int)
            // Redisplay canvas
            refresh();
            return;
        default:
            // Nothing to do here
            break;
        } // End switch(int)
    } // End keyPressed(int)

    private void updateImageSize() {
        imageSize = viewport.getCurrentSize();
    } // End updateImageSize()
    
    private void autoZoom() {
        viewport.rewind();
        updateImageSize();
        // Just redraw
        renderFrame();
        // Alignment is applied after renderFrame, so it uses the new image size and not the
        // previous one.
        applyAlignment(-2);
    } // End autoZoom()
    
    /**
     * Zoom in by one step.
     * @see #zoomOut()
     * @see #autoZoom()
     */
    private void zoomIn() {
        if (viewport.nextStep()) {
	        updateImageSize();
	        renderFrame();
	        applyAlignment(-2);
        }
    } // End zoomIn()
    
    /**
     * Zoom out by one step.
     * @see #zoomIn()
     * @see #autoZoom()
     */
    private void zoomOut() {
        if (viewport.previousStep()) {
	        updateImageSize();
	        renderFrame();
	        applyAlignment(-3);
        }
    } // End zoomOut()
    
    /**
     * Save snapshot given the desired format and current view setting
     */
    public final void saveSnapshot(int format) {
        int x = 0, y = 0;
        if (viewSize != null) { // Apply viewing coordinates
            x = viewSize.getX();
            y = viewSize.getY();
        }
        // The snapshot gets both the raw and scaled images, together with the pan offset and the
        // view size, so it can save what is shown. The view size is 0x0 when none is set.
        if (snapshotter.submit(format, baseImage, image, displayImage, panX, panY, x, y))
            refresh();
    } // End saveSnapshot(int)
    
    /**
     * Decode the image data received. Errors are ignored.
     * @param data The byte array of media data
     */
    private void decodeImageData(byte[] data) {
        // Data shorter than two bytes, or data that cannot be decoded, throws an exception here
        // that is ignored. The canvas then stays on the "Decoding Image" status.
        try {
            // Detect the format from the first two bytes
            int byte1 = ((int)data[0]) & 0xFF;
            int byte2 = ((int)data[1]) & 0xFF;
            // The format is chosen from the first two bytes. 0xFF 0xD8 is the JPEG start marker
            // and 0x42 0x4D ("BM") marks a bitmap. Any other data is passed to the platform image
            // decoder.
            if ((byte1 == 0x40) && (byte2 == 0x32) || (byte1 == 0x40) && (byte2 == 0x36)) {
                frameDecoder.setPaused(true);
                frameDecoder.decodeFrame(new Frame(data));
            } else if ((byte1 == 0xFF) && (byte2 == 0xD8)) { // JPEG
                frameDecoder.setPaused(true);
                frameDecoder.decodeFrame(new JpegData(data));
            } else if ((byte1 == 0x42) && (byte2 == 0x4D)) {
                // Bitmap. Manually convert
                BmpImage bitmap = new BmpImage(data);
                image = Image.createRGBImage(bitmap.getPixels(), bitmap.getWidth(), bitmap.getHeight(), false);
                // Directly render the frame
                renderFrame();
            } else { // Otherwise use the platform decoder
                image = Image.createImage(data, 0, data.length);
                // Directly render the frame
                renderFrame();
            }
        } catch (Exception e) {
        }
    } // End decodeImageData(byte[])

    /**
     * Show a single image: reset the canvas, switch to pan mode and decode the data.
     */
    private void startDecodeImage(final byte[] data) {
        // clearState clears paused. So the state is reset first, and only then are paused and pan
        // mode set.
        clearState();
        statusText = "Decoding Image";
        // Force to show the connection status
        refresh();
        // Single image viewing
        paused = true;
        setMode(4);
        // Now decode the frame
        decodeImageData(data);
    } // End startDecodeImage(byte[])

    /**
     * Connect to the device and start streaming. 
     * @param deviceInfo The device info wrapper object
     * @param connection The connection to use for receiving media data
     */
    private void connect(final Bookmark deviceInfo, final BaseSession connection) {
        // Reset every display setting
        clearState();
        refresh();
        snapshotter.enable();
        // Start a thread to get and decode the data
        switch (deviceInfo.getDeviceType()) {
        // There is no break here on purpose: type 0 sets the playback position and then continues
        // to start the stream thread like types 1 to 4.
        case 0:
        	streamWorker.setPlaybackPosition(channelIndex, startTime, eventIndex);
        case 1:
        case 2:
        case 3:
        case 4:
            new Thread() {
                // The bookmark and session are copied into the thread in its initializer, so
                // start gets the values that were passed to this call.
                private final LiveViewCanvas canvas = LiveViewCanvas.this;
                private Bookmark boundBookmark;
				private BaseSession boundSession;
            	
                {
	                boundBookmark = deviceInfo;
	                boundSession = connection;
                }
                
                public final void run() {
                    getStreamer(canvas).start(this.boundBookmark, this.boundSession);
                }
            }.start();
            break;
        default:
            System.out.println("Target device type is not supported");
            break;
        }
    } // End connect(Bookmark, BaseSession)

    static int getPendingAction() {
        return pendingAction;
    } // End getPendingAction()
    static int setPendingAction(int action) {
        return LiveViewCanvas.pendingAction = action;
    } // End setPendingAction(int)
    static boolean setThreadStarted(boolean flag) {
        return LiveViewCanvas.threadStarted = flag;
    } // End setThreadStarted(boolean)
    static StreamWorker getStreamer(LiveViewCanvas canvas) {
        return canvas.streamWorker;
    } // End getStreamer(LiveViewCanvas)
    
} // End LiveViewCanvas class
