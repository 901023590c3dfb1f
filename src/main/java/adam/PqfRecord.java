package adam;

/**
 * One PQF line: the queue held for a thread's VQN, as kept in the PQF and passed to and from eMem.
 */
public class PqfRecord {
	Queue q;
	ThreadState threadState;
	short VQN;
	AdamData mapTarget;
	long time;
	/** Set on a write-back whose entries must be appended to the queue eMem already holds. */
	boolean eMemMerge;
}
