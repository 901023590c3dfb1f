package adam;

/**
 * Tag and flags of one PQF line.
 */
public class PqfTags {
	ThreadState ts;
	boolean valid;
	boolean dirty;
	boolean marked;
	boolean placeholder;
	boolean writeOnly;
	/** Time of the last use, for choosing the line to evict. */
	long LRU;

	public PqfTags(ThreadState ts_) {
		ts = ts_;
	}
}
