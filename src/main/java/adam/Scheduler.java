package adam;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/** <code>Scheduler</code> class manages active process node thread scheduling.<p>
 *
 * For each cycle, the scheduler needs to know what (ADAM threads / contexts) are running on the processor.
 * It is notified at the end of the cycle of any full stalls.  It is then responsible for managing the thread activity
 * for the following cycle.
 */
public class Scheduler {
	/** Identifier for data stall yield type */
	public static final short DATASTALL = 0;
	/** Identifier for structural stall yield type */
	public static final short STRUCTURALSTALL = 1;
	/** Identifier for exception yield type */
	public static final short EXCEPTION = 2;
	/** Identifier for thread halt yield type */
	public static final short HALT = 3;

	/** Identifier for not initialized yield type */
	public static final short NOT_INIT = -1;

	private static final int SCHED_CHEESY = 0;

	private static final int SCHED_BETTER = 1;

	private static final int SCHED_REVA = 2;

	/**
	 * Only SCHED_CHEESY and SCHED_REVA are handled by assert_ and update; any other value prints a
	 * message and exits the simulator.
	 */
	private static int schedulerAlgorithm = SCHED_REVA;

	/** Last stall type reported. */
	public short lastStallType = STRUCTURALSTALL;

	private Profiler prof;

	private Vector threadVector;
	private Vector stalledThreads;
	private Vector runnableThreads;
	private Vector haltedThreads;

	private List writtenThreads;
	private List writtenThreadsPromoted;

	private ProcNode pn;


	/** Constructs a <code>Scheduler</code>. */
	public Scheduler(Profiler profiler, ProcNode procnode) {
		prof = profiler;
		pn = procnode;

		threadVector = new Vector();
		stalledThreads = new Vector();
		runnableThreads = new Vector();
		haltedThreads = new Vector();

		writtenThreads = new LinkedList();
		writtenThreadsPromoted = new LinkedList();
	}

	/** Spawns a thread. */
	public void spawnThread(AdamData threadCapability) {
		// New threads go to the front of threadVector, and the profiler gets the new thread count
		// after every change to that vector.
		threadVector.insertElementAt(threadCapability, 0);
		prof.schedNumThreads(threadVector.size());
		pn.spawn(threadCapability);
	}

	/** Destroys a thread. */
	public void destroyThread(AdamData threadCapability) {

	}

	/**
	 * Returns a new Vector holding the same elements, so callers can add or remove entries without
	 * changing the scheduler's list.
	 */
	public Vector getThreadVector() {
		Vector v = new Vector();
		for (int i = 0; i < threadVector.size(); i++) {
			v.add(threadVector.get(i));
		}
		return v;
	}

	public Vector getHaltedVector() {
		Vector v = new Vector();
		for (int i = 0; i < haltedThreads.size(); i++) {
			v.add(haltedThreads.get(i));
		}
		return v;
	}

	/** Causes a thread to yield itself, notifying the scheduler that the thread is dormant until the stall reason is resolved. */
	public void yieldThread(short conditionCode) {
		lastStallType = conditionCode;
	}

	/**
	 * Under REVA this records each written thread once, so the next schedRevA pass can wake it if
	 * it is stalled.
	 */
	public void pqfWrite(PqfRequest pqr) {
		if (schedulerAlgorithm == SCHED_REVA) {
			if (!writtenThreads.contains(pqr.ts.contextID)) {
				writtenThreads.add(pqr.ts.contextID);
			}
		}
	}

	/**
	 * Threads not last stopped by HALT go straight back to runnable, at the front of threadVector.
	 * A halted thread wakes only if one of its mapped queues holds data; otherwise it moves to
	 * haltedThreads. Waking a halted thread ends this pass, and the remaining stalled threads wait
	 * for the next update.
	 */
	public void doCheesyScheduling() {
		while (stalledThreads.size() > 0) {
			AdamData ad = (AdamData) stalledThreads.firstElement();
			ThreadState ts = pn.emem.getInternContext(ad);
			if (ts.lastSchedCode != HALT) {
				threadVector.removeElement(ad);
				threadVector.insertElementAt(ad, 0);
				runnableThreads.add(stalledThreads.firstElement());
				stalledThreads.removeElementAt(0);
				continue;
			} else {
				// check if we have any data in the pqf to wake for
				for (int i = 0; i < AdamProps.numQ; i++) {
					if (ts.queueMapped[i]) {
						Queue q = pn.pqf.getInternQueue(ts, (short) i);
						if ((q != null) && (q.size() > 0)) {
							threadVector.removeElement(ad);
							threadVector.insertElementAt(ad, 0);
							runnableThreads.add(stalledThreads.firstElement());
							stalledThreads.removeElementAt(0);
							return;
						}
					}
				}
				threadVector.removeElement(ad);
				stalledThreads.removeElementAt(0);
				haltedThreads.add(ad);
			}
		}
		prof.schedNumThreads(threadVector.size());
	}

	public void schedRevA() {
		// Halted threads are swept only on cycles divisible by 100.
		if (pn.cycles % 100 == 0) {
			for (int i = 0; i < stalledThreads.size(); i++) {
				AdamData ad = (AdamData) stalledThreads.get(i);
				ThreadState ts = pn.emem.getInternContext(ad);
				if (ts.lastSchedCode == HALT) {
					threadVector.removeElement(ad);
					runnableThreads.removeElement(ad);
					stalledThreads.removeElementAt(i);
					haltedThreads.add(ad);
					// Step back because removeElementAt shifted the next entry into index i.
					i--;
				}
			}
		}
		// Only threads that are stalled now are woken. Clearing the list afterwards means each
		// write wakes a thread at most once.
		for (int i = 0; i < writtenThreads.size(); i++) {
			AdamData thread = (AdamData) writtenThreads.get(i);
			if (stalledThreads.contains(thread)) {
				stalledThreads.remove(thread);
				runnableThreads.add(thread);
			}
		}
		writtenThreads.clear();
		prof.schedNumThreads(threadVector.size());
	}

	/** Asserts scheduling information. */
	public void assert_() {
		if (schedulerAlgorithm == SCHED_CHEESY) {
			while (runnableThreads.size() > 0) {
				pn.updatedIncomingThreads.add(runnableThreads.firstElement());
				runnableThreads.removeElementAt(0);
			}
		} else if (schedulerAlgorithm == SCHED_REVA) {
			// Passes every runnable thread to the node in FIFO order, leaving runnableThreads
			// empty.
			while (runnableThreads.size() > 0) {
				pn.updatedIncomingThreads.add(runnableThreads.firstElement());
				runnableThreads.removeElementAt(0);
			}
		} else {
			System.out.println("unknown scheduler algorithm attempted");
			System.exit(0);
		}
	}

	/** Updates scheduling information. */
	public void update() {
		if (schedulerAlgorithm == SCHED_CHEESY) {
			while (pn.assertedOutgoingThreads.size() > 0) {
				stalledThreads.add(pn.assertedOutgoingThreads.firstElement());
				pn.assertedOutgoingThreads.removeElementAt(0);
			}
			doCheesyScheduling();
		} else if (schedulerAlgorithm == SCHED_REVA) {
			// Threads the node reports as leaving the processor become stalled before the
			// algorithm decides which of them to wake.
			while (pn.assertedOutgoingThreads.size() > 0) {
				stalledThreads.add(pn.assertedOutgoingThreads.firstElement());
				pn.assertedOutgoingThreads.removeElementAt(0);
			}
			schedRevA();
		} else {
			System.out.println("unknown scheduler algorithm attempted");
			System.exit(0);
		}
		// The reset lets the next cycle's yieldThread call be told apart from a cycle with no
		// stall.
		lastStallType = NOT_INIT;
	}

}
