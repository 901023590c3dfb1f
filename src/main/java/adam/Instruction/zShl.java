package adam.Instruction;

/** Shift a left by b bits. */
public class zShl extends AdamOp {
	public long intOp(long a, long b) {
		return a << b;
	}
}
