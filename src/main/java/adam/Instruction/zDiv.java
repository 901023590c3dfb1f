package adam.Instruction;

/**
 * Division. A zero divisor gives 0 and raises the ZERO code instead of throwing.
 */
public class zDiv extends AdamOp {
	public long intOp(long a, long b) {
		codes = (b == 0) ? ZERO : 0;
		return (b == 0) ? 0 : a / b;
	}

	public double fpOp(double a, double b) {
		codes = (b == 0) ? ZERO : 0;
		return (b == 0) ? 0 : a / b;
	}
}
