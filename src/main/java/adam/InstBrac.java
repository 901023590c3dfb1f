/*
 * Implements three instructions that write one value to queue qc: brl writes the current pc offset
 * and then jumps to label, spawn and spawnc start a thread with spawnThread and write its result,
 * and movecl writes label itself as a constant word. Each write goes through pn.pqf.writeReq, and
 * a refused write returns EXEC_STALLED with the pc unchanged so that exec can be run again.
 * getDesc renders the instruction as assembly text, with "@" marking the copy/clobber flag.
 */
package adam;

public class InstBrac extends AdamExec {
	//template <s0>,<label>,<qc>with optional c
	private int label;  // word
	private int instNo;
	private boolean ccQc;
	private int qc;
	/**
	 * Holds the spawned thread's value between attempts, so a write that stalls can be retried
	 * without spawning again.
	 */
	private AdamData dc; //temp holder for branches
	private boolean stallRetry;

	public AdamExec deepCopy() {
		return new InstBrac(instNo, opcode, label, ccQc, qc, comment);
	}
	
	public InstBrac(int instNo_, String inst, int label_, boolean ccQc_, int qc_, String comment) {
		super(inst, comment, instNo_);
		label = label_;
		instNo = instNo_;
		ccQc = ccQc_;
		qc = qc_;
	}

	public int exec(ThreadState ts, ProcNode pn) throws TypeException, SimStructuralException {
		if (bpMgr != null && !stepOverOK) {
			//check step over
			stepOverOK = false;
			bpMgr.breakEvent(ts, this, pn);
			return EXEC_BREAKPOINT;
		}
		if (opcode.equals("brl")) {
			// Stores the offset of this brl instruction itself, not the next one.
			AdamData ad = new AdamData(ts.pcOffset, 5);
			PqfRequest pqrW = new PqfRequest();
			pqrW.data = ad;
			pqrW.ts = ts;
			pqrW.copyClobber = ccQc;
			pqrW.time = pn.cycles;
			pqrW.VQN = (short)qc;
			boolean result = pn.pqf.writeReq(pqrW, Pqf.pqfWPA);
			if (!result) {
				return EXEC_STALLED;
			}
			// The jump happens only after the write is accepted, so a stalled brl leaves the pc
			// where it was.
			ts.pcOffset = label;
			return EXEC_COMPLETE;
		}
		else if (opcode.equals("spawnc") || opcode.equals("spawn")) {
			// A spawn runs only on the first attempt; after a stalled write, the retry reuses dc.
			if (!stallRetry) {
				dc = spawnThread(ts, pn, label);
			}
			//push request onto system queue
			PqfRequest pqrC = new PqfRequest();
			pqrC.ts = ts;
			pqrC.copyClobber = ccQc;
			pqrC.time = pn.cycles;
			pqrC.VQN = (short)qc;
			pqrC.data = dc;
			if (pn.pqf.writeReq(pqrC, Pqf.pqfWPA) == false) {
				stallRetry = true;
				return EXEC_STALLED;
			}
			else {
				stallRetry = false;
			}
			ts.pcOffset++;
			return EXEC_COMPLETE;
		}
		else if (opcode.equals("movecl")) {
			//uses label as constant
			AdamData dc = new AdamData(label, AdamData.defaultDataTag);
			//push request onto system queue
			PqfRequest pqrC = new PqfRequest();
			pqrC.ts = ts;
			pqrC.copyClobber = ccQc;
			pqrC.time = pn.cycles;
			pqrC.VQN = (short)qc;
			pqrC.data = dc;
			if (!pn.pqf.writeReq(pqrC, Pqf.pqfWPA)) {
				stallRetry = true;
				return EXEC_STALLED;
			}
			ts.pcOffset++;
			return EXEC_COMPLETE;
		}
		throw new SimStructuralException("Unknown BRAC template instruction " + instruction);
	}

	public String getDesc() {
		String qcCC;
		if (ccQc) {
			qcCC = "@";
		}
		else {
			qcCC = "";
		}
		// For example, label 255, qc 3 and ccQc true give "brl 0xFF,@q3".
		if (bpMgr != null) {
			return addComment(" " + "\u00a4" + " " + offsetStr + instruction + " "
				+ "0x" + Integer.toHexString(label).toUpperCase() + "," + qcCC + "q" + qc
				+ "    ", comment);
		}
		else {
			return addComment("   " + offsetStr + instruction + " "
				+ "0x" + Integer.toHexString(label).toUpperCase() + "," + qcCC + "q" + qc
				+ "    ", comment);
		}
	}

}
