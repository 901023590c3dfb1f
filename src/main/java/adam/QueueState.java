package adam;

/**
 * Saved enqueue and dequeue positions of a Queue.
 */
public class QueueState {
	int enqueueOffset;
	int dequeueOffset;
}
