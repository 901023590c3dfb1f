/*
 * Holds one memory-side entry for a context and queue pair: its capability, whether it is a load
 * or a store entry, its own record and its partner record, plus queues of requests. debugString
 * renders the entry as one line.
 */
package adam;

import java.util.Vector;

public class MemCIDline
{
	AdamData capability; // null if no capability has been assigned yet
	/**
	 * When true, the entry is described as a load, and debugString also reads coordinatePair.
	 */
	boolean loadStore;
	boolean dataAddress;
	MemCIDrecord coordinatePair;
	Vector requestQueue;
	MemCIDrecord myRecord;
	Vector requestHistory = null;
	
	public String debugString()
	{
		// myRecord must be non-null in every case, and so must coordinatePair for load entries,
		// because both are dereferenced.
		if (capability != null)
		{
			if (loadStore == true)
			{
				return "Load entry for " + myRecord.sourceCID.descString() + ": vq" + myRecord.sourceVQN +
						"; open to " + capability.descString() + "; return to " + coordinatePair.sourceCID.descString()
						+ ": vq" + coordinatePair.sourceVQN;
			}
			else
			{
				return "Store entry for " + myRecord.sourceCID.descString() + ": vq" + myRecord.sourceVQN +
						"; open to " + capability.descString();
			} 
		}
		else
		{
			if (loadStore == true)
			{
				return "Load entry for " + myRecord.sourceCID.descString() + ": vq" + myRecord.sourceVQN +
						"; no capability assigned; return to " + coordinatePair.sourceCID.descString() + 
						": vq" + coordinatePair.sourceVQN;
			}
			else
			{
				return "Store entry for " + myRecord.sourceCID.descString() + ": vq" + myRecord.sourceVQN + 
						"; no capability assigned";
			} 
		}
	}
}
