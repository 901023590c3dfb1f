package adam;

/**
 * Checked exception for a broken invariant in the simulated machine's structure.
 */
public class SimStructuralException extends Exception {
	public SimStructuralException(String s) {
		super(s);
	}
}
