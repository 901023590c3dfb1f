package adam;

/**
 * Key of a memory channel: the source context and its VQN.
 */
public class MemCIDrecord {
	AdamData sourceCID;
	short sourceVQN;

	/**
	 * MemNode looks lines up by a record rebuilt from each packet, so records holding equal
	 * contexts and VQNs are equal.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof MemCIDrecord)) return false;
		MemCIDrecord mcr = (MemCIDrecord)o;
		return (mcr.sourceVQN == sourceVQN) && mcr.sourceCID.equals(sourceCID);
	}

	public int hashCode() {
		long raw = sourceCID.rawData();
		return (int)(raw ^ (raw >>> 32)) * 31 + sourceCID.rawTag() * 7 + sourceVQN;
	}
}
