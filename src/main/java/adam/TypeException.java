package adam;

/**
 * Checked exception for an operand of the wrong type met during simulation.
 */
public class TypeException extends Exception {
	public TypeException(String s) {
		super(s);
	}
}
