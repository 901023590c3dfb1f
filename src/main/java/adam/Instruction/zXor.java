package adam.Instruction;

/** Bitwise exclusive or. */
public class zXor extends AdamOp {
	public long intOp(long a, long b) {
		return a ^ b;
	}
}
