package adam;

/**
 * A read, write or flush request to the PQF for one queue (VQN) of one thread.
 */
public class PqfRequest {
	ThreadState ts;
	short VQN;
	AdamData data;
	boolean copyClobber;
	boolean emptyQuery;
	long time;
	/** Capability of the context a mapped write is forwarded to, for the NI. */
	AdamData destCap;

	/**
	 * Instructions build a fresh request on every retry, so a request is the same as another when
	 * both name the same thread state and queue.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof PqfRequest)) return false;
		PqfRequest pr = (PqfRequest)o;
		return (pr.ts == ts) && (pr.VQN == VQN);
	}

	public int hashCode() {
		return System.identityHashCode(ts) * 131 + VQN;
	}
}
