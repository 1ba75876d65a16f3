/*
 * Checks that Poster.start can be called while the previous one-shot reader is still closing its
 * stream, and that the next readFrame returns the new stream's byte. Two latches fix the order:
 * the old stream's close() signals closing and then blocks until release. The new stream's read
 * waits for the old reader thread to end.
 */
package posting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PosterTest {

	/** Each frame is one byte of the stream. */
	private static final class OneByte extends Poster {
		int findStart() throws Exception {
			// Returns 0 once a byte is read into chunk, and 2 when readInto fails at the end of
			// the stream.
			return readInto(chunk, 0, 1) ? 0 : 2;
		}

		int readBody() {
			buffer.write(chunk, 0, 1);
			return 0;
		}

		Object buildFrame() {
			return buffer.toByteArray();
		}
	}

	@Test(timeout = 20000)
	public void restartRightAfterAOneShotFrameReadsTheNewStream() throws Exception {
		final Poster poster = new OneByte();
		final CountDownLatch closing = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final Thread[] oldReader = new Thread[1];
		// the old reader's cleanup stops in close() until released
		InputStream old = new ByteArrayInputStream(new byte[] { 1 }) {
			// Records the reader thread, so the new stream can wait for that thread to end.
			public void close() {
				oldReader[0] = Thread.currentThread();
				closing.countDown();
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		};
		// the new stream gives its byte once the old reader has ended
		final InputStream next = new ByteArrayInputStream(new byte[] { 2 }) {
			// Joining first means the new byte is only served after the old reader has finished.
			public synchronized int read(byte[] b, int off, int len) {
				try {
					oldReader[0].join(5000);
				} catch (InterruptedException e) {
				}
				return super.read(b, off, len);
			}
		};
		poster.start(old, true);
		assertArrayEquals(new byte[] { 1 }, (byte[]) poster.readFrame());
		assertTrue(closing.await(5, TimeUnit.SECONDS));
		Thread starter = new Thread() {
			public void run() {
				poster.start(next, true);
			}
		};
		starter.start();
		// Waits up to 5 s for the second start to block or finish before the old close() is
		// released.
		for (int i = 0; i < 500 && starter.getState() != Thread.State.WAITING
				&& starter.getState() != Thread.State.TERMINATED; i++)
			Thread.sleep(10);
		release.countDown();
		starter.join(5000);
		assertArrayEquals(new byte[] { 2 }, (byte[]) poster.readFrame());
	}
}
