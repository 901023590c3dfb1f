package adam;

/**
 * An object in a PipeDelay and the cycle it was taken in.
 */
public class PipeDelayRecord {
	long timer;
	Object data;
}
