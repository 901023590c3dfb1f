package adam;

/**
 * The last exception raised on a node: its type, the operands involved and the thread.
 */
public class AdamExceptionComm {
	public int exceptionType;
	public AdamData qa;
	public AdamData qb;
	public ThreadState ts;
}
