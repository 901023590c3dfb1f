/*
 * Implements halt, which yields the thread to the scheduler as halted. Its two numbers n and m are
 * not used by exec; they appear only in getDesc's text and in deepCopy.
 */
package adam;

public class InstHalt extends AdamExec {
	//halt accepts two parms of whatever 
	private int n,m;

	public AdamExec deepCopy() {
		return new InstHalt(instNo, opcode, n, m, comment);
	}

	public InstHalt(int instNo_, String inst, int n_, int m_, String comment) {
		super(inst, comment, instNo_);
		n = n_;
		m = m_;
	}

	public int exec(ThreadState ts, ProcNode pn) throws TypeException, SimStructuralException {
		if (bpMgr != null && !stepOverOK) {
			//check step over
			stepOverOK = false;
			bpMgr.breakEvent(ts, this, pn);
			return EXEC_BREAKPOINT;
		}
		if (opcode.equals("halt")) {
			// Yields the thread as halted without advancing the pc.
			pn.sched.yieldThread(Scheduler.HALT);
			return EXEC_HALT;
		}
		// Any opcode other than halt completes without moving the pc.
		return EXEC_COMPLETE;
	}

	public String getDesc() {
		if (bpMgr != null) {
			// For example, n 0 and m 1 render as "halt 0,1".
			return addComment(" " + "\u00a4" + " " + offsetStr + instruction + " " + n + "," + m + "    ", comment);
		}
		else {
			return addComment("   " + offsetStr + instruction + " " + n + "," + m + "    ", comment);
		}
	}

}
