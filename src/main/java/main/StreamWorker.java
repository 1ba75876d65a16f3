package main;

import decoder.FrameDecoder;

import http.BaseSession;
import http.DvrClient;
import http.HttpRequest;
import http.HttpResponse;
import http.NvrClient;

import parser.Bookmark;
import parser.CameraStatus;
import parser.ProductStatus;

import posting.Poster;
import posting.RecordPoster;
import posting.SeekPoster;
import posting.StreamPoster;

import dataframe.BaseImage;
import dataframe.Frame;

import sys.ErrorState;
import sys.Settings;

import java.io.InputStream;

/**
 * Handle media stream interaction with server.
 */
public final class StreamWorker implements Runnable
{
    // Runtime fields
    private Bookmark bookmark = null;
    /**
     * Chosen in start from the device type, unless the caller passes an existing session; the
     * other methods cast it to DvrClient or NvrClient by that same type.
     */
    private BaseSession connection = null;

    private Poster poster = null;
    private InputStream stream = null;

    /**
     * Stream mode derived in start: -1 for unknown device types; for type 0 a value of 2 means
     * the stream is reopened after every frame.
     */
    private int mode = -1;
    volatile boolean running = false;
    private boolean waiting = false;
    /**
     * False from prepare until release runs; start blocks while it is false so two runs never
     * share one session.
     */
    private boolean ready = true;

    // Handlers
    protected FrameDecoder frameDecoder = null;
    protected LiveViewCanvas screen = null;

    /**
     * Camera channel, 1-based; openStream refuses 0.
     */
    private int channel = 0;
    private long timestamp = 0;
    /**
     * -1 means no event position; together with timestamp 0 this selects live view instead of
     * playback.
     */
    private int position = -1;
    /**
     * Set by seek so the run loop refreshes the title on the first frame of the new channel.
     */
    private boolean seeking = false;

    /**
     * Constructor.
     *
     * @param decoder   video output buffer decoder
     * @param canvas    Loading status display
     */
    public StreamWorker(FrameDecoder decoder, LiveViewCanvas canvas)
    {
        frameDecoder = decoder;
        screen = canvas;
    }

    /**
     * Set playback position.
     *
     * @param newChannel Channel number / index
     * @param time Playback time
     * @param eventPosition Event buffer position
     */
    public final synchronized void setPlaybackPosition(int newChannel, long time, int eventPosition)
    {
        channel = newChannel;
        timestamp = time;
        position = eventPosition;
    }

    /**
     * Release waited thread.
     */
    private void signalReady()
    {
        synchronized(this)
        {
            // Set under the lock before notify, so a waiter in start sees ready when it wakes.
            ready = true;

            if (waiting)
                this.notify();
        }
    }

    /**
     * Request playback start
     *
     * @param selectedBookmark User selected bookmark object
     * @param existingSession  Existing session, or null to create a new one
     */
    public final synchronized void start(Bookmark selectedBookmark, BaseSession existingSession)
    {
        // A null bookmark is ignored, so an earlier bookmark is never replaced by null.
        if (selectedBookmark == null)
            return;

        synchronized(this)
        {
            // Loops rather than waiting once, because the waiter must check ready again after each
            // wake-up.
            while(!ready)
            {
                try
                {
                    waiting = true;
                    // Clearing running here lets the earlier run loop end, so it reaches release
                    // and calls signalReady.
                    running = false;
                    // wait releases this monitor, which lets signalReady take the lock and notify.
                    this.wait();
                }
                catch(Exception e) {}

                waiting = false;
            }
        }

        // A run that is already going is not started twice.
        if (running)
            return;

        running = true;

        if (selectedBookmark != null)
            bookmark = selectedBookmark;

        if (existingSession != null)
        {
            connection = existingSession;
        }
        else
        {
            // Device type 0 uses DvrClient and types 1 and 4 use NvrClient; any other type gets a
            // plain BaseSession.
            switch (bookmark.getDeviceType())
            {
                case 0:
                    connection = new DvrClient();
                 break;

                case 1:
                case 4:
                    connection = new NvrClient();
                 break;

        case 2:
                    connection = new BaseSession();
                 break;

        default:
                connection = new BaseSession();
                break;
            }
        }

        switch (bookmark.getDeviceType())
        {
            case 0:

                // In legacy mode the stream mode comes from reserved(0) of the bookmark instead of
                // from the client.
                if (!Settings.legacyMode)
                {
                    mode = ((DvrClient) connection).getStreamMode();
                }
                else
                {
                    switch (bookmark.getReserved(0))
                    {
                        case 1:
                             // For a DVR, mode 2 makes the run loop reopen the stream after each
                             // frame.
                             mode = 2;
                        break;

                        default:
                             mode = 0;
                        break;
                    }
                }

             break;

         case 1:
         case 4:

             if (!Settings.legacyMode)
             {
                 mode = ((NvrClient) connection).getStreamMode();
             }
             else
             {
                 switch (bookmark.getReserved(0))
                 {
                    case 1:
                         // For an NVR, mode 1 selects a RecordPoster and reopens the stream after
                         // each frame.
                         mode = 1;
                    break;

                    default:
                         mode = 0;
                    break;
                 }
             }

             break;

         default:
             mode = -1;
             break;
        }

        (new Thread(this)).start();
    }

    /**
     * Request playback stop.
     */
    public final synchronized void stop()
    {
        // Only the flag is cleared; the run thread notices it on its next loop pass and cleans up
        // after itself.
        if (!running)
            return;

        running = false;

        if (frameDecoder != null)
            frameDecoder.skipFrame();
    }

    /**
     * Release all resource and get ready
     * for the next playback.
     */
    public final synchronized void close()
    {
        // Stopping first lets the run loop leave before the poster and stream are torn down.
        stop();

        if (poster != null)
        {
            poster.close();
            poster = null;
        }

        if (stream != null)
        {
            // disconnect depends on the device type, so it must run while bookmark is still set.
            disconnect();
            stream = null;
        }

        // release returns at once when ready is already true, so calling it here and at the end of
        // run does the work only once.
        if (connection != null)
            release();
    }

    /**
     * Playback a dvr camera channel.
     *
     * @param newChannel Camera channel
     */
    public final void seek(int newChannel)
    {
        if (bookmark == null || connection == null)
            return;

        // Only DVR sessions (type 0) can switch channel during a stream.
        if (bookmark.getDeviceType() != 0)
            return;

        if (!Settings.seekEnabled)
            return;

        // Channels are 1-based, so newChannel may equal the channel count; larger values are ignored.
        if (newChannel > ((DvrClient) connection).getLoginData().getChannelCount())
            return;

        seeking = true;
        channel = newChannel;

        // Check current mode
        if (position != -1 || timestamp != 0)
            ((DvrClient) connection).setPlaybackChannelAsync(channel, channel);
        else
            ((DvrClient) connection).setChannelAsync(channel, channel);
    }

    /**
     * Run thread.
     */
    public final void run()
    {
        // Connect server
        if (running)
        {
            // Connect states go 1 for connect, 2 for open stream, 3 for create poster, and 4 once
            // the first frame arrives.
            screen.setConnectState((byte) 1);
            prepare();

            synchronized(this)
            {
                // Session has to be released from now on, also when a step after the login failed;
                // the logout and the kick skip a session that never logged in
                ready = false;
            }

            if (ErrorState.hasBlockingError())
                running = false;
        }

        // Open stream
        if (running)
        {
            screen.setConnectState((byte) 2);
            stream = openStream();

            if (ErrorState.hasBlockingError())
               running = false;
        }

        // Playback
        int r;

        // Select video channel
        if (running)
        {
            // A channel is selected only for a DVR in mode 0; the range sent is channel to channel +
            // 1.
            if (bookmark.getDeviceType() == 0 &&
                mode == 0)
            {
                if ((r = ((DvrClient) connection).setChannel(channel, channel + 1)) != 0)
                {
                    ErrorState.setErrorFromCode(r);
                    running = false;
                }
            }
        }

        // Create poster
        if (running)
        {
            screen.setConnectState((byte) 3);

            switch (bookmark.getDeviceType())
            {
                case 0:

                    poster = new SeekPoster(channel);
                    // The second argument is true only in mode 2, the same mode that reopens the
                    // stream after each frame.
                    poster.start(stream, mode == 2);
                 break;

                case 1:
                case 4:

                    // Mode 1 on an NVR means a recorded stream, which is read with a RecordPoster.
                    if (mode == 1)
                        poster = new RecordPoster();
                    else
                        poster = new StreamPoster();

                    poster.start(stream, mode == 1);
                 break;

        case 2:
                    poster = new RecordPoster();
                    poster.start(stream, false);
                 break;

        default:
                    // An unknown device type has no poster, so the loop below never runs.
                    running = false;
                 break;
            }
        }

        if (running)
        {
            // Resume decoding
            frameDecoder.setPaused(false);
            seeking = false;
        }

        Object frame = null;
        int unsyncedCount = 0;
        long unsyncedSince = 0;
        long now = 0;

        // Playback and receive video stream data
        while(running)
        {
            // Read frame
            if ((frame = poster.readFrame()) == null)
            {
                r = poster.readError();

                // Read error 5 is logged as error 41 and 6 as error 48; every other error becomes
                // 45, and each one ends the loop.
                if (r == 5)
                {
                    // Server disconnected
                    ErrorState.setError(ErrorState.ERR_41_NO_LIVE_IMG);
                    break;
                }
                else if (r == 6)
                {
                    // Proxy disconnected
                    ErrorState.setError(48);
                    break;
                }
                else
                {
                    ErrorState.setError(ErrorState.ERR_45_STREAM_ERR);
                    break;
                }
            }
            else
            {
                // Moves from state 3 to 4 only on the first frame that arrives.
                if (screen.getConnectState() == 3)
                {
                    screen.setConnectState((byte) 4);
                }

                if (mode != -1 && running)
                {
                    // In these modes the stream is reopened after each frame
                    if ((bookmark.getDeviceType() == 0 &&
                         mode == 2) ||
                        (bookmark.getDeviceType() == 1 &&
                         mode == 1) ||
                        (bookmark.getDeviceType() == 4 &&
                         mode == 1))
                    synchronized (this) // close() waits for a reopen under way
                    {
                        // A close() that came first ends the loop instead of a reopen on a
                        // released session.
                        if (!running)
                            break;

                        // The old stream is disconnected before the new one is opened, so only one
                        // stream is open on the session at a time.
                        disconnect(); // stop old

                        // playback stream
                        stream = openStream();

                        if (ErrorState.hasBlockingError())
                        {
                            running = false;
                            ErrorState.setError(ErrorState.ERR_45_STREAM_ERR);
                            break;
                        }

                        poster.start(stream, true);
                    }
                }

                if (bookmark.getDeviceType() == 0)
                {
                    if (Settings.seekEnabled)
                    {
                        // Check response frame number
                        if (((Frame) frame).header.getChannel() + 1 != this.channel)
                        {
                            // Not synced yet
                            now = System.currentTimeMillis();

                            // The timer starts at the first frame that is out of sync; after 20000
                            // ms without a match the stream is treated as disconnected.
                            if (unsyncedCount++ == 0)
                                unsyncedSince = now;

                            if ((now - unsyncedSince) > 20000)
                            {
                                ErrorState.setError(ErrorState.ERR_41_NO_LIVE_IMG);
                                break;
                            }

                            continue;
                        }

                        // The counters are reset after a matched frame, so the next channel change
                        // starts a fresh 20-second window.
                        unsyncedSince = 0;
                        now = 0;
                        unsyncedCount = 0;

                        if (seeking)
                        {
                            // After a channel switch, the first matching frame updates the title,
                            // is decoded once, and clears the seeking flag.
                            frameDecoder.setPaused(false);
                            screen.setTitle(
                                ((DvrClient) connection).getLoginData()
                                    .getCameraTitle(this.channel));

                            frameDecoder.decodeFrame((BaseImage) frame);
                            seeking = false;
                            continue;
                        }
                    }
                }

                frameDecoder.decodeFrame((BaseImage) frame);
            }
        }

        // Disconnect socket
        if (poster != null)
        {
            // The poster is closed before the stream is disconnected, and the session is released
            // after both.
            poster.close();
            poster = null;
        }

        if (stream != null)
        {
            disconnect();
            stream = null;
        }

        release();

        // On a blocking or non-blocking error the screen either resumes or exits, since no more
        // frames will come.
        if (ErrorState.hasBlockingError() || ErrorState.hasNonBlockingError())
            screen.resumeOrExit();
    }

    /**
     * Get the average time per frame.
     *
     * @return  Average frame time in ms
     */
    public final float getAverageTime()
    {
        // Returns 0 before run has created the poster and after it has been closed.
        if (poster == null)
            return 0;

        return poster.getAverageTime();
    }

    /**
     * Get frame number
     *
     * @return  Frame number
     */
    public final int getFrameNumber()
    {
        if (poster == null)
            return 0;

        return poster.getFrameNumber();
    }

    /**
     * Handshake and check security.
     */
    private void prepare()
    {
        // Device types other than 0, 1, 2 and 4 open no session here; run then stops when it tries
        // to create a poster.
        switch (bookmark.getDeviceType())
        {
            case 0:
                openDvrSession();
             break;

            case 1:
            case 4:
                openNvrSession();
             break;

        case 2:
                openIpCameraSession();
             break;
        }
    }

    /**
     * Get ip camera meta info.
     */
    private void openIpCameraSession()
    {
        // Create Request
        HttpRequest request = new HttpRequest();
        request.setHost(bookmark.getAddress());
        request.setPort(bookmark.getPort());

        // Check protocol
        int connectResult = connection.connect(request);

        // A non-zero result becomes the error state, which run checks and then stops.
        if (connectResult != 0)
        {
            // Handle server or connection error...
            ErrorState.setErrorFromCode(connectResult);
            return;
        }

        // Parse response
        if (!bookmark.getAddress().equals(request.getHost()))
        {
            bookmark.setAddress(request.getHost());
            bookmark.setPort(request.getPort());
        }

        screen.setConnection(bookmark, connection);

        screen.setChannelCount(0);

        screen.setTitle("nDH060");
    }

    /**
     * Log in and show the product name.
     */
    private void openNvrSession()
    {
        int loginResult = ((NvrClient) connection).login(bookmark, true);

        if (loginResult != 0)
        {
            // Handle server or connection error...
            ErrorState.setErrorFromCode(loginResult);
            return;
        }

        // Request login data
        ProductStatus ps = ((NvrClient) connection).getProductStatus();

        // Save as global data
        screen.setConnection(bookmark, (NvrClient) connection);

        screen.setChannelCount(0);
        // Set playback page title
        screen.setTitle(ps.getProductName());
    }

    /**
     * Get session info.
     */
    private void openDvrSession()
    {
        CameraStatus cs;

        // An existing DVR session whose login data is already loaded is reused without logging in
        // again.
        if (!(cs = ((DvrClient) connection).getLoginData()).isLoaded())
        {
            int loginResult = ((DvrClient) connection).login(bookmark, true);

            if (loginResult != 0)
            {
                // Handle server or connection error...
                ErrorState.setErrorFromCode(loginResult);
                return;
            }

            // Request login data
            cs = ((DvrClient) connection).getLoginData();
        }

        // Save as global data
        screen.setConnection(bookmark, connection);
        screen.setChannelCount(cs.getChannelCount());

        // Channels are 1-based, so channel may equal the channel count.
        if (channel > cs.getChannelCount())
        {
            ErrorState.setError(ErrorState.ERR_23_CH_NBR_ERR);
            return;
        }

        // Set playback page title
        screen.setTitle(cs.getCameraTitle(channel));

        // Set bandwidth
        int r;

        // Bandwidth is set before any playback channel or start point is requested.
        if ((r = ((DvrClient) connection).setBandwidth("LOW")) != 0)
        {
            ErrorState.setErrorFromCode(r);
            return;
        }

        // Playback setup runs only when a timestamp or event position is set; a timestamp takes
        // priority over the event position.
        if (timestamp != 0 || position != -1)
        {
            // Set playback channel
            if ((r = ((DvrClient) connection).setPlaybackChannel(
                channel, channel)) != 0)
            {
                ErrorState.setErrorFromCode(r);
                return;
            }

            // Set seek list position
            if (timestamp != 0)
            {
                if ((r = ((DvrClient) connection).setPlaybackStartTime(timestamp)) != 0)
                {
                    ErrorState.setErrorFromCode(r);
                    return;
                }
            }
            else
            {
                if ((r = ((DvrClient) connection).setPlaybackEvent(position)) != 0)
                {
                    ErrorState.setErrorFromCode(r);
                    return;
                }
            }
        }
    }

    /**
     * Send play request.
     *
     * @return Data stream
     */
    private InputStream openStream()
    {
        Object response = null;

        switch (bookmark.getDeviceType())
        {
            case 0:

                if (channel == 0)
                {
                    return null;
                }

                // The last argument tells the DVR client whether this is playback rather than live
                // view.
                response = ((DvrClient) connection).openVideoStream(
                    channel, mode, (timestamp != 0 || position != -1));
             break;

            case 1:
            case 4:
                response = ((NvrClient) connection).openStream(bookmark.getDeviceType(), mode);
             break;

            case 2:
                HttpRequest request = new HttpRequest();
                request.setHost(bookmark.getAddress());
                request.setPort(bookmark.getPort());

                // IP cameras are streamed from the shared path given by BaseSession.
                request.setPath("/" + BaseSession.getInterfaceSuffix());

                response = connection.requestStream(request);
                break;

        default:
                return null;
        }

        // Parse response
        if (response != null)
        {
            // Only a response without error and with a non-null stream counts as success; everything
            // else becomes error 46.
            if (((HttpResponse) response).isError() ||
                ((HttpResponse) response).getStream() == null)
            {
                // Handle server or connection error...
                ErrorState.setError(ErrorState.ERR_46_STREAM_OPEN_ERR);
                return null;
            }
        }
        else
        {
            // Handle server or connection error...
            ErrorState.setError(ErrorState.ERR_46_STREAM_OPEN_ERR);
            return null;
        }

        return ((HttpResponse) response).getStream();
    }

    /**
     * Release socket object.
     */
    private void disconnect()
    {
        switch (bookmark.getDeviceType())
        {
            // For a DVR, the session is reconnected instead of closed, so it can be used again for
            // the next openStream.
            case 0:
                ((DvrClient) connection).reconnect();
             break;

            case 1:
            case 4:
                ((NvrClient) connection).closeStream();
             break;

             case 2:
                 connection.closeStream();
             break;

            default:
             break;
        }
    }

    /**
     * Release session.
     */
    private void release()
    {
        synchronized(this)
        {
            // Already released, or never prepared; this check stops a second logout or kick.
            if (ready)
                return;
        }

        switch (bookmark.getDeviceType())
        {
            case 0:
                ((DvrClient) connection).forceKick();
            break;

            case 1:
            case 4:
                ((NvrClient) connection).logout();
            break;

            default:
                 // Types other than 0, 1 and 4 have no session to log out of; they still set ready
                 // back to true below.
                 break; // nothing to release
        }

        // Release waited thread
        signalReady();
    }
}
