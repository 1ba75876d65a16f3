package posting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import parser.BoundedQueue;

/**
 * Base for readers that pull frames off an InputStream on their own thread. A subclass finds a
 * frame start, reads the body into buffer, and builds the result object from it. The finished
 * frame is handed out through frameQueue.
 */
public abstract class Poster implements Runnable 
{
    protected InputStream input = null;
    protected boolean oneShot = false;
    protected ByteArrayOutputStream buffer = null;
    protected byte[] chunk = null;
    BoundedQueue frameQueue = null;
    protected boolean running = false;
    private long frameStart = 0;
    private long totalTime = 0;
    private float averageTime = 0;
    protected long skippedBytes = 0;
    private long totalBytes = 0;
    private int frameCount = 0;
    /**
     * 1 idle or ended cleanly, 0 while a reader runs or cleans up, any other value the last error
     * code; readError() returns it.
     */
    private int state = 1;
    
    /**
     * Does nothing while a reader is running. A null stream only resets and drops the current
     * frameQueue. Any other stream resets all counters, installs a fresh one-slot queue and starts a
     * new reader thread.
     */
    public synchronized final void start(InputStream stream, boolean once)
    {
        // A start() while a reader runs is ignored, its stream included.
        if(running)
            return;
        // A reader that has stopped keeps state 0 until its cleanup below is done, so the fields
        // are not replaced while it still releases them.
        while(state == 0)
        {
            try {
                wait();
            } catch(InterruptedException ignored) { }
        }
        // Also drops a frame kept by a finished one-shot reader.
        if(stream == null)
        {
            if(frameQueue != null)
                frameQueue.reset(true);
            frameQueue = null;
            return;
        }
        running = true;
        // The lock is already held, so this block only re-enters it.
        synchronized(this)
        {
            state = 0;
        }
        if(frameQueue != null)
            frameQueue.reset(true);
        frameQueue = new BoundedQueue(1);
        buffer = new ByteArrayOutputStream();
        // Subclasses scan and compact within these 4096 bytes.
        chunk = new byte[4096];
        frameStart = 0;
        totalTime = 0;
        skippedBytes = 0;
        totalBytes = 0;
        frameCount = 0;
        input = stream;
        oneShot = once;
        (new Thread(this)).start();
    }

    public synchronized final void close()
    {
        if(!running)
            return;
        running = false;
        oneShot = false;
    }

    public final int readError()
    {
        synchronized(this)
        {
            return state;
        }
    }

    public final Object readFrame()
    {
        // read once: the reader thread may drop its frameQueue meanwhile
        BoundedQueue queue = frameQueue;
        if(queue != null)
            return queue.take();
        else
            return null;
    }

    public final float getAverageTime()
    {
        return averageTime;
    }

    public final int getFrameNumber()
    {
        return frameCount;
    }

    /**
     * Returns true if the reader is still running and either some bytes arrived or the stream has
     * not ended. A short read at end of stream still returns true. Throws if count is 0 or offset
     * + count exceeds data.
     */
    final boolean readInto(byte data[], int offset, int count)
        throws Exception
    {
        if(input == null)
            throw new Exception("Wrong Download Parameter");
        if(data == null || count == 0)
            throw new Exception("Wrong Download Parameter");
        if(data.length < offset + count)
            throw new Exception("Wrong Download Parameter");
        int bytesRead = 0;
        int r = 0;
        // Stops when count bytes are in, the stream ends, or close() clears running. A read
        // already blocked in input.read waits for data or stream end, since close() does not close
        // input.
        while(running && bytesRead < count && r != -1)
        {
            r = input.read(data, offset + bytesRead, count - bytesRead);
            if(r == -1)
                break;
            bytesRead += r;
        }
        // Asked for 32 with the stream ending after 10: true. Ending before any byte: false. After
        // close(): false even with bytes read.
        return running && (bytesRead != 0 || r != -1);
    }

    public void run()
    {
        int errorCode = 0;
        try {
			boolean frameDone = false;
			while(running) {
			    try {
			        // Timed from before findStart, so the search time counts toward the average.
			        frameStart = System.currentTimeMillis();
			        errorCode = findStart();
			        if(errorCode == 0)
			         errorCode = readBody();
			        switch(errorCode)
			        {
			        case 0:
			            frameDone = true;
			            frameCount++;
			            break;

			        case 1:
			        case 2:
			        default:
			            // Any nonzero code, 1 and 2 included, ends the reader and becomes its
			            // state.
			            running = false;
			            break;
			        }
			    } catch (Exception ex) {
			    	errorCode = 3;
					running = false;
			    }
				// Only frames completed while still running are timed and published.
				if(running && frameDone) {
				    totalBytes += buffer.size();
				    // frameStart now holds this frame's duration in ms.
				    frameStart = System.currentTimeMillis() - frameStart;
				    totalTime += frameStart;
				    // totalTime / frameCount is a long division, so the average is truncated to
				    // whole milliseconds: 1000 ms over 3 frames gives 333.
				    if(frameCount != 0)
				        averageTime = totalTime / frameCount;
				    // buildFrame reads buffer, so it must run before the reset below.
				    Object result = buildFrame();
				    if(result != null && running)
				        if(oneShot){
					        // stopped before the frame is handed out, so a start() that follows
					        // the take is not refused as if this reader still ran
					        running = false;
					        // The break skips the buffer reset; the buffer is closed below anyway.
					        frameQueue.put(result);
					        break;}
				        else
				        	frameQueue.putReplacing(result);
				}
			    // Cleared after every pass, failed ones included, so each frame starts from an
			    // empty buffer.
			    buffer.reset();
			    frameDone = false;
			}
		} catch (Exception ex) {
			errorCode = 3;
		}
        try {
            // The reader thread, not close(), closes input and buffer.
            if(input != null){
                input.close();
                input = null;
            }
            if(buffer != null){
                buffer.close();
                buffer = null;
            }
        }
        catch(IOException ignored) { }
        // 1 means a clean end, 3 means an exception, and any other value is the last code from
        // findStart or readBody.
        synchronized(this)
        {
            // errorCode 0 here means the loop ended because close() or a one-shot frame cleared
            // running.
            if(errorCode == 0)
                state = 1;
            else
                state = errorCode;
            // A one-shot reader keeps its frameQueue so readFrame can still take the frame. close()
            // clears oneShot, so a stopped reader drops it, and so does one that ended without a
            // frame.
            if(!oneShot || errorCode != 0){
                frameQueue.reset(true);
                frameQueue = null;
            }
            // wakes a start() that waits for this cleanup
            notifyAll();
        }
    }

    abstract Object buildFrame();

    abstract int findStart()
        throws Exception;

    abstract int readBody()
        throws Exception;
}
