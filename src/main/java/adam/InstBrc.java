/*
 * Implements conditional branches on a value read from queue qa through pn.pqf.readReq. brne
 * branches to label when the read returns data, and otherwise advances the pc. brz and brnz read a
 * word and branch when it is zero or nonzero. The fields stallRetry and da carry state across
 * stalled attempts and are cleared whenever the instruction completes.
 */
package adam;

public class InstBrc extends AdamExec {
	//brne: branch to label if qa is not empty
	//brz, brnz
	private int label;  // word
	private int instNo;
	private boolean ccQa;
	private int qa;
	private boolean stallRetry;
	private AdamData da;

	public AdamExec deepCopy() {
		return new InstBrc(instNo, opcode, ccQa, qa, label, comment);
	}

	public InstBrc(int instNo_, String inst, boolean ccQa_, int qa_, int label_, String comment) {
		super(inst, comment, instNo_);
		label = label_;
		instNo = instNo_;
		ccQa = ccQa_;
		qa = qa_;
		stallRetry = false;
		da = null;
		// For brne the copy/clobber flag is always forced on, whatever was parsed, so its read and
		// its getDesc "@" reflect that.
		if (opcode.equals("brne")) {
			ccQa = true;
		}
	}

	public int exec(ThreadState ts, ProcNode pn) throws TypeException, SimStructuralException {
		if (bpMgr != null && !stepOverOK) {
			//check step over
			stepOverOK = false;
			bpMgr.breakEvent(ts, this, pn);
			return EXEC_BREAKPOINT;
		}

		if (opcode.equals("brne")) {
			PqfRequest pqrA = new PqfRequest();
			pqrA.ts = ts;
			pqrA.copyClobber = ccQa;
			pqrA.time = pn.cycles;
			pqrA.VQN = (short)qa;
			da = pn.pqf.readReq(pqrA, Pqf.pqfRPA);
			if (da != null) {
				stallRetry = false;
				da = null;
				ts.pcOffset = label;
				return EXEC_COMPLETE;
			}
			else {
				// A null read is ambiguous: the scheduler's lastStallType separates a structural
				// stall, which is retried, from an empty queue, which falls through to the next
				// instruction.
				if (pn.sched.lastStallType == Scheduler.STRUCTURALSTALL) {
					stallRetry = true;
					return EXEC_STALLED;
				}
				else {
					stallRetry = false;
					da = null;
					ts.pcOffset++;
					return EXEC_COMPLETE;
				}
			}
		}
		else if (stallRetry == false || (stallRetry && (da==null))) {
			PqfRequest pqrA = new PqfRequest();
			pqrA.ts = ts;
			pqrA.copyClobber = ccQa;
			pqrA.time = pn.cycles;
			pqrA.VQN = (short)qa;
			da = pn.pqf.readReq(pqrA, Pqf.pqfRPA);
			if (da == null) {
				stallRetry = true;
				return EXEC_STALLED;
			}
		}
		// For example, a read word of 0 sends brz to label, while brnz goes to pcOffset+1.
		if (opcode.equals("brz")) {
			if (da.wordVal() == 0) {
				ts.pcOffset = label;
			}
			else {
				ts.pcOffset++;
			}
		}
		else if (opcode.equals("brnz")) {
			if (da.wordVal() != 0) {
				ts.pcOffset = label;
			}
			else {
				ts.pcOffset++;
			}
		}
		else {
			throw new SimStructuralException("Unknown BRA template instruction " + instruction);
		}
		// Cleared so the next execution starts with a fresh read.
		stallRetry = false;
		da = null;
		return EXEC_COMPLETE;
	}

	public String getDesc() {
		String qaCC;
		if (ccQa) {
			qaCC = "@";
		}
		else {
			qaCC = "";
		}
		if (bpMgr != null) {
			// The queue comes before the label, for example "brz q2,0x10".
			return addComment(" " + "\u00a4" + " " + offsetStr + instruction + " " + qaCC + "q" + qa
				+ "," + "0x" + Integer.toHexString(label).toUpperCase() + "    ", comment);
		}
		else {
			return addComment("   " + offsetStr + instruction + " " + qaCC + "q" + qa
				+ "," + "0x" + Integer.toHexString(label).toUpperCase() + "    ", comment);
		}
	}

}
