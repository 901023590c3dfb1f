/*
 * Executes an unconditional branch by setting the thread's pcOffset to the instruction offset that
 * the label was bound to at load time. If a breakpoint manager is attached and no step-over is
 * pending, exec raises a break event and returns EXEC_BREAKPOINT without branching.
 */
package adam;

public class InstBra extends AdamExec {
  private int label;
  private int instNo;

  public AdamExec deepCopy() {
    return new InstBra(instNo, opcode, label, comment);
  }

  public InstBra(int instNumber, String inst, int labelOffset, String comment) {
    super(inst, comment, instNumber);

    label = labelOffset;
    instNo = instNumber;
  }

  public int exec(ThreadState ts, ProcNode pn)
                  throws TypeException, SimStructuralException {

    // If there is a BreakPointManager (i.e. we're running debugged...)
    if (bpMgr != null && !stepOverOK) {
      stepOverOK = false;
      bpMgr.breakEvent(ts, this, pn);
      return EXEC_BREAKPOINT;
    }

    // Only the "br" mnemonic is accepted here; any other opcode given to this template throws
    // SimStructuralException.
    if (opcode.equals("br")) {
      // This one's easy!
      ts.pcOffset = label;
    } else {
      throw new SimStructuralException("Unknown BRA template instruction " +
                                       instruction);
    }

    // Signal an instruction was executed
    return EXEC_COMPLETE;
  }

  // Print out this instruction
  public String getDesc() {
    // The currency-sign prefix is as wide as the three plain spaces, so listings line up with or
    // without breakpoints; a label offset of 26 prints as 0x1A.
    if (bpMgr != null) {
      return addComment(" " + "\u00A4" + " " +
                         offsetStr + instruction + " 0x" +
                         Integer.toHexString(label).toUpperCase() +
                         "    ", comment);
    } else {
      return addComment("   " + offsetStr + instruction + " 0x" +
                        Integer.toHexString(label).toUpperCase() + "    ",
                        comment);
    }
  }
}
