package adam.Instruction;

/** Arithmetic shift of a right by b bits. */
public class zSra extends AdamOp {
	public long intOp(long a, long b) {
		return a >> b;
	}
}
