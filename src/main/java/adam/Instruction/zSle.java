package adam.Instruction;

/** 1 if a is at most b, else 0. */
public class zSle extends AdamOp {
	public long intOp(long a, long b) {
		return (a <= b) ? 1 : 0;
	}

	public double fpOp(double a, double b) {
		return (a <= b) ? 1.0 : 0.0;
	}
}
