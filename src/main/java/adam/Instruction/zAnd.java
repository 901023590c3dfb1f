/*
 * Float operands reach intOp truncated by AdamOp.fpOp, so 3.9 & 2.0 gives 2.0.
 */
package adam.Instruction;

/** Bitwise and. */
public class zAnd extends AdamOp {
	public long intOp(long a, long b) {
		return a & b;
	}
}
