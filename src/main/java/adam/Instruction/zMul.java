/*
 * Multiplies the operands; word products keep only the low 64 bits on overflow.
 */
package adam.Instruction;

/** Multiplication. */
public class zMul extends AdamOp {
	public long intOp(long a, long b) {
		return a * b;
	}

	public double fpOp(double a, double b) {
		return a * b;
	}
}
