package adam.Instruction;

/**
 * One operation of the OP and OPC templates. InstOp and InstOpc apply intOp to word and packed
 * operands and fpOp to float operands, then read getCodes() for the result's condition codes.
 */
public abstract class AdamOp {
	/** Condition code of an invalid (zero) result, such as a division by zero. */
	public static final int ZERO = 2;

	protected int codes = 0;

	public abstract long intOp(long a, long b);

	/**
	 * Operations with no float form of their own apply the word form to the truncated operands.
	 */
	public double fpOp(double a, double b) {
		return intOp((long)a, (long)b);
	}

	/** Codes of the last operation. */
	public int getCodes() {
		return codes;
	}
}
