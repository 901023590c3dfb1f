package adam;

/**
 * Fixed simulator-wide constants. VERSION_STRING heads the console.
 */
public class AdamProps {

	// number of qregs
	public static final short numQ = 128;
	// words in each context
	public static final int CONTEXT_SIZE_IN_WORDS = 280;
	public static final String VERSION_STRING = "ADAM System Simulator v0.75, 3/1/2002";
}
