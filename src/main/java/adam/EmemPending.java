package adam;

/**
 * A PQF read inside eMem, waiting out the eMem latency.
 */
public class EmemPending extends PqfPending {
	public EmemPending(short latency_, PqfRequest request_) {
		super(latency_, request_, true);
	}
}
