package adam;

/**
 * Handles breakpoint hits. An instruction that carries a breakpoint calls breakEvent instead of
 * executing and returns 3, so ProcNode.step leaves without advancing the cycle.
 */
public class BreakPointMgr {

	/**
	 * Pauses the node at the current cycle and reports the hit on the thread window's console, or
	 * on standard output when no window is attached. The node's Step then executes the instruction.
	 */
	public void breakEvent(ThreadState ts, AdamExec inst, ProcNode pn) {
		synchronized (pn.simLock) {
			pn.runTo = pn.cycles;
		}
		String msg = "Breakpoint at cycle " + pn.cycles + " in " + ts.debugString() + ": " + inst.getDesc().trim();
		TstateGUI tsgui = ts.getGUI();
		if (tsgui != null) {
			tsgui.consoleMsg(msg + "\n");
		} else {
			System.out.println(msg);
		}
	}
}
