package adam;

import java.util.LinkedList;

/** Simple FIFO queue structure.
 *	<p>Consists of a linked list of objects (anything), and a dequeue pointer.
 *<p>Includes methods to save/restore state for hazard and exception handling.
 *<p>In transactionMode, could actually perform operations rather than save and restore state.
 *<p>Called with dequeue, enqueue directly, or with dequeue, copy (for execute stages), retire (to move past stuff done ok.)
 */
public class Queue extends LinkedList {
	/** if true, queue will actually do operations it says it will.  Methods to set/return state are then 
	    irrelevant vestiges of what ought to exist in the full system.
	*/
	public static final boolean transactionMode = false;

	// implementation of deq pointer:
	private int dqPtr = 0;

	/** place thing on end of queue.
	    @param o thing to enqueue.
	*/
	public void enqueue(Object o) {
		// Appends at the tail while dequeue takes from the head, so order is first in, first out.
		addLast(o);
	}

	/** place thing on end of queue, replacing/overwriting prior thing if any.
	    @param o thing to clobber.
	*/
	public void clobber(Object o) throws SimStructuralException {
		// On an empty queue this is a plain enqueue. Otherwise the last element is replaced and
		// the size stays the same.
		if (size() == 0) {
			addLast(o);
		} else {
			removeLast();
			addLast(o);
		}
	}

	/** take thing off front of queue.
	    @return thing dequeued, or null if empty.
	*/
	public Object dequeue() {
		// Returns null both when the queue is empty and when the head element itself is null.
		if (size() > 0) {
			return (removeFirst());
		} else {
			return null;
		}
	}

	/** copy thing off front of queue.
	    @return object copied, or null if empty.
	*/
	public Object copy() throws SimStructuralException {
		if (size() == 0) {
			return null;
		} else {
			// Reads the head without removing it.
			return getFirst();
		}
	}

	/** get length of queue (# items available to be dequeued)
	    @return length.
	*/
	public int length() {
		// dqPtr counts items taken but not yet retired. It is changed only by setState and retire.
		return size() - dqPtr;
	}

	/** fill in a struct describing current state of the queue so it
	    can be restored later.
	    @param state struct to fill in.
	    @return 0.
	*/
	public int getState(QueueState state) {
		if (size() >= 0) {
			// Records the current size and dequeue pointer for a later setState.
			state.enqueueOffset = size();
			state.dequeueOffset = dqPtr;
		} else {
			state.enqueueOffset = 0; //!! - or -1? check!
			state.dequeueOffset = dqPtr;
		}
		return 0;
	}

	/** use a struct describing state of this queue to restore state.
	    @param state state to restore.
	*/
	public void setState(QueueState state) {
		dqPtr = state.dequeueOffset;

		if (size() < state.enqueueOffset) {
			System.out.println("ouch: queue.setState() size < enqueueOffset");
		}
		// Drops from the tail everything enqueued since the snapshot: a size of 5 against an
		// enqueueOffset of 3 removes 2. If the queue is already shorter, nothing is removed or
		// re-added.
		for (int i = size() - state.enqueueOffset; i > 0; i--) {
			removeLast(); // throw away "enqueued" items since offset.
		}
	}

	/** on commit, remove elements up to pointer and update internal state vars.
	    @param state state (which is updated.)
	*/
	public void retire(QueueState state) {
		int i;
		dqPtr = 0;
		// dequeueOffset must not exceed size(), since removeFirst throws NoSuchElementException on
		// an empty list.
		for (i = state.dequeueOffset ; i > 0; i--) {
			removeFirst();
		}
		if (size() > 0) {
			state.enqueueOffset = size();
			state.dequeueOffset = dqPtr;
		} else {
			state.enqueueOffset = 0; //!! - or -1? check!
			state.dequeueOffset = dqPtr;
		}
	}

}
