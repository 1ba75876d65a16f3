package parser;

import java.util.Vector;

/**
 * This class implements simple FIFO bounded queue.
 */

public final class BoundedQueue {

	private int capacity; // This is max size of queue

	private Vector items;// Items when capacity > 1

	private Object item; // Single slot used when capacity <= 1

	private int count; // Count of current items in the queue

	private boolean consumerWaiting;

	private boolean producerWaiting;

	private boolean closed;

	/**
	 * A capacity of 1 or less uses the single slot, so such a queue holds at most one item.
	 */
	public BoundedQueue(int capacity) {
		items = null;
		item = null;
		count = 0;
		consumerWaiting = false;
		producerWaiting = false;
		closed = false;
		this.capacity = 1;
		if (capacity > 1)
			this.capacity = capacity;
		if (this.capacity > 1)
			items = new Vector();
		else
			item = null;
		closed = false;
		producerWaiting = false;
		consumerWaiting = false;
		count = 0;
	}

	/**
	 * Sets closed for good; waiting put and take calls wake up and return without an item.
	 */
	private void close() {
		synchronized (this) {
			closed = true;

			if (consumerWaiting || producerWaiting)
				notifyAll();
		}
	}

	/**
	 * With closeFirst set the queue is closed first, so later put calls drop items and take returns
	 * null.
	 */
	public final void reset(boolean closeFirst) {
		if (closeFirst)
			close();

		synchronized (this) {
			if (capacity > 1)
				items.removeAllElements();
			else
				item = null;
			count = 0;
		}
	}

	// queue must be locked when called the following methods
	private void dropOldest() {
		if (capacity > 1) {
			if (count >= capacity) {
				items.removeElement(items.firstElement());
			}
		} else if (item != null)
			item = null;
	}

	private void addItem(Object obj) {
		if (capacity > 1) {
			items.addElement(obj);
			count = items.size();
		} else {
			item = obj;
			count = 1;
		}
	}

	private Object takeItem() {
		Object obj = null;
		if (capacity > 1) {
			obj = items.firstElement();
			items.removeElement(obj);
			count = items.size();
		} else {
			obj = item;
			item = null;
			count = 0;
		}
		return obj;
	}

	public final synchronized void put(Object obj) {// for producer:put new object
		// into queue
		synchronized (this) {
			// Interrupts are swallowed, so the wait simply repeats until space frees up or the
			// queue closes.
			while ((count >= capacity) && (!closed))// if queue is full, put job
			{ // should wait
				try {
					producerWaiting = true;
					wait();
				} catch (Exception _ex) {
				}
				producerWaiting = false;
			}
			if (closed)
				return;
			addItem(obj);

			if (consumerWaiting) {
				if (!closed)
					notifyAll();
			}
		}
	}

	/**
	 * Never blocks; when full, the oldest item is discarded to make room.
	 */
	public final synchronized void putReplacing(Object obj) {
		// for producer:put new object into queue
		synchronized (this) {
			if (closed)
				return;
			dropOldest();
			addItem(obj);

			if (consumerWaiting) {
				if (!closed)
					notifyAll(); // wake up waiting consumers
			}
		}
	}

	public final synchronized Object take() {// for consumer:get and remove
		// first object from queue
		Object obj = null;
		synchronized (this) {
			// Returns null once closed, even if items are still queued.
			while ((count < 1) && (!closed)) {// if queue is empty, get job
				// should wait
				try {
					consumerWaiting = true;
					wait();
				} catch (Exception _ex) {
				}
				consumerWaiting = false;
			}
			if (closed)
				return null;

			obj = takeItem();

			// notifyAll wakes every waiter, so each one still waiting sets its side's flag again.
			if (producerWaiting) {
				if (!closed)
					notifyAll();// wake up waiting producers
			}
		}
		return obj; // return current job
	}

}
