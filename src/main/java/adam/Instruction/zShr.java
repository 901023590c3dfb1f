package adam.Instruction;

/** Logical shift of a right by b bits. */
public class zShr extends AdamOp {
	public long intOp(long a, long b) {
		return a >>> b;
	}
}
