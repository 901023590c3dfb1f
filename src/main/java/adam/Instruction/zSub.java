/*
 * Subtracts b from a; word differences wrap, so Long.MIN_VALUE - 1 gives Long.MAX_VALUE.
 */
package adam.Instruction;

/** Subtraction. */
public class zSub extends AdamOp {
	public long intOp(long a, long b) {
		return a - b;
	}

	public double fpOp(double a, double b) {
		return a - b;
	}
}
