package adam;

/**
 * A PQF read or write-back waiting out its latency before it goes to eMem.
 */
public class PqfPending {
	short latency;
	PqfRequest request;
	boolean readRequest;

	public PqfPending(short latency_, PqfRequest request_, boolean readRequest_) {
		latency = latency_;
		request = request_;
		readRequest = readRequest_;
	}

	/**
	 * Called once a cycle. True once the latency has run out, and from then on.
	 */
	public boolean update() {
		if (latency > 0) latency--;
		return latency == 0;
	}
}
