/*
 * Checks that BoundedQueue with capacity 1 hands one put item to each of two threads already
 * blocked in take(), in the order the items were put. Each consumer is started only after the
 * previous one is confirmed WAITING.
 */
package parser;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class BoundedQueueTest {

	/** Waits up to 5 s for the thread to reach this state. */
	private static void awaitState(Thread t, Thread.State state) throws InterruptedException {
		// Up to 500 tries of 10 ms, then asserts the state, so the test fails instead of going on
		// with a running thread.
		for (int i = 0; i < 500 && t.getState() != state; i++)
			Thread.sleep(10);
		assertEquals(state, t.getState());
	}

	@Test
	public void twoWaitingConsumersEachGetAnItem() throws Exception {
		final BoundedQueue queue = new BoundedQueue(1);
		final Vector<Object> taken = new Vector<Object>();
		Thread[] consumers = new Thread[2];
		for (int i = 0; i < 2; i++) {
			consumers[i] = new Thread() {
				public void run() {
					taken.addElement(queue.take());
				}
			};
			consumers[i].setDaemon(true);
			consumers[i].start();
			// Confirms the consumer is blocked in take() before the next one starts or any put
			// happens.
			awaitState(consumers[i], Thread.State.WAITING);
		}
		queue.put("first");
		// Lets the first item be taken before the second put, because the queue holds only one
		// item.
		for (int i = 0; i < 500 && taken.size() < 1; i++)
			Thread.sleep(10);
		queue.put("second");
		for (Thread t : consumers)
			t.join(2000);
		queue.reset(true);
		assertEquals(2, taken.size());
		assertEquals("first", taken.elementAt(0));
		assertEquals("second", taken.elementAt(1));
	}
}
