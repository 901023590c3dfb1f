/*
 * Float operands reach intOp truncated by AdamOp.fpOp, so 1.7 | 2.2 gives 3.0.
 */
package adam.Instruction;

/** Bitwise or. */
public class zOr extends AdamOp {
	public long intOp(long a, long b) {
		return a | b;
	}
}
