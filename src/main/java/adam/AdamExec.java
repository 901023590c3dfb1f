package adam;

// All simulatable items in the ADAM machine inherit from this class

public abstract class AdamExec {
	// for debugging
	protected static final int MAXOPNAMEWIDTH = 10;
	protected static final int NUMWIDTH = 4;
	protected static final int COMMENTCOLUMN = 40;
	
	// return values from exec
	public static final int EXEC_COMPLETE = 0;			// Simulation went smoothly
	public static final int EXEC_STALLED = 1;			// Waiting on external signal
	public static final int EXEC_EXCEPTION = 2;			// Some general exception
	public static final int EXEC_BREAKPOINT = 3;		// Hit a breakpoint
	public static final int EXEC_HALT = 4;				// System halted & caught fire
	
	// individual operation return values from execSwitch
	public static final int OPEXEC_COMPLETE = 0;			// execution run to completion on the software level
	public static final int OPEXEC_TYPE_EXCEPTION = 5;	// checked for type mismatch error
	public static final int OPEXEC_IMMUTABLE_EXCEPTION = 6;	// attempted a mutation on an immutable object
	
	// breakpoints and stepin/over
	protected BreakPointMgr bpMgr;
	protected boolean stepOverOK;
	
	// disassembly line code storage
	protected String instruction;
	protected String opcode;
	protected String comment;
	protected int instNo;
	protected String offsetStr;

	// return an english description of what the object does for use as a comment
	public abstract String getDesc();
	
	// returns a deep copy of the object
	// used to setup a copy of another thread's context
	public abstract AdamExec deepCopy();
	
	// called when a processor looks into it's internal memory and sees something
	// that it would like to execute.  These opcodes are capable of jumping as well
	// as giving the values of register remapping
	public abstract int exec(ThreadState ts, ProcNode pn) throws TypeException, SimStructuralException;

	// You must construct all ADAM entities with the following parameters defined
	// The more padding I can achieve here will be more user-readable when I write
	// up some debug info.
	public AdamExec(String inst, String comment_, int instNo_) {
		opcode = inst;
		
		int opLen = inst.length();
		String opNamePad = new String();
		for (int i = opLen; i < MAXOPNAMEWIDTH; i++) opNamePad = opNamePad.concat(" ");
		
		instruction = inst.toUpperCase();
		instruction = instruction.concat(opNamePad);
		comment = comment_;
		instNo = instNo_;
		
		String tempStr = Integer.toHexString(instNo);
		int instLen = tempStr.length();
		String zeroStr = new String();
		for (int i = instLen; i < NUMWIDTH; i++) zeroStr = zeroStr.concat("0");
		offsetStr = new String(zeroStr + tempStr);
		offsetStr = offsetStr.toUpperCase();
		offsetStr = "0x" + offsetStr;
		offsetStr = offsetStr.concat(" ");
		
		stepOverOK = false;
		bpMgr = null;
	}

	/**
	 * op is padded out to column 40. If op is already 40 or longer, the comment follows it
	 * directly with no space.
	 */
	protected String addComment(String op, String comment) {
		int opLen = op.length();
		String pad = new String();
		for (int i = opLen; i < COMMENTCOLUMN; i++) pad = pad.concat(" ");
		return op + pad + comment;
	}

	// pn needs to be top-level pn, since it may be necessary to spawn threads here
	protected AdamData spawnThread(ThreadState ts, ProcNode pn, long offset) {
		AdamData cID = pn.emem.makeContext();
		ThreadState newTS = pn.emem.getInternContext(cID);
		ts.pcSegment.copyCodeTo(newTS.pcSegment);
		newTS.pcOffset = (int)offset;
		pn.sched.spawnThread(cID);
		return cID;
	}
	
	public void setStepOK() {
		stepOverOK = true;
	}
	
	public void clrStepOK() {
		stepOverOK = false;
	}
	
	/**
	 * A non-null bpMgr marks a breakpoint on this instruction, and clrBreakPoint removes it.
	 */
	public void setBreakPoint(BreakPointMgr bp) {
		bpMgr = bp;
	}
	
	public void clrBreakPoint() {
		bpMgr = null;
	}
}
