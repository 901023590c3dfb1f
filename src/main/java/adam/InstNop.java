/*
 * Implements operand-less instructions: nop advances the pc by one, and halt yields the thread as
 * halted without advancing it. throw and any unrecognised opcode raise SimStructuralException.
 * Unlike the other instructions shown, exec here has no breakpoint check.
 */
package adam;

public class InstNop extends AdamExec {

	public AdamExec deepCopy() {
		return new InstNop(instNo, opcode, comment);
	}

	public InstNop(int instNo_, String inst, String comment) {
		super(inst, comment, instNo_);
	}

	public String getDesc() {
		if (bpMgr != null) {
			return addComment(" " + "\u00a4" + " " + offsetStr + instruction, comment);
		}
		else {
			return addComment("   " + offsetStr + instruction, comment);
		}
	}

	public int exec(ThreadState ts, ProcNode pn) throws SimStructuralException, TypeException {
		if (opcode.equals("nop")) {
			ts.pcOffset++;
			return EXEC_COMPLETE;
		}
		if (opcode.equals("halt")) {
			// The pc is left on halt, so resuming this thread would execute halt again.
			pn.sched.yieldThread(Scheduler.HALT);
			return EXEC_HALT;
		}
		if (opcode.equals("throw")) {
			throw new SimStructuralException("THROW not yet implemented");
		}
		throw new SimStructuralException("Unknown NOP template instruction " + opcode);
	}

}
