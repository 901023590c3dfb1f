/*
 * Implements instructions that take one queue operand. The constructor sorts each opcode into two
 * groups. Consumers such as jmp, brel, setstat, setex, consume and the print forms first read a
 * value from qa. Producers compute a value and write it to qa. Some producers instead act directly
 * on queue or thread state (flushq, unmapq, mapdrop, eeq) and return early. Operand type errors
 * yield the thread with Scheduler.EXCEPTION and fill pn.exceptionInfo. A normal finish advances
 * the pc and clears da and stallRetry.
 */
package adam;

import java.util.Random;

public class InstChg extends AdamExec {
	//branch always to address in qa0
	//branch with offset to value designated by incremental pc + qa0
	private boolean ccQa;
	private int qa;
	private boolean stallRetry;
	private AdamData da;
	private boolean producer;
	/**
	 * A single generator shared by every instance and seeded once when the class loads, so the
	 * sequence of random values repeats from run to run.
	 */
	private static Random rndm = new Random(1773830846L);
	private static long seed = 1773830846L;
	private boolean debugEvent = false;

	public AdamExec deepCopy() {
		return new InstChg(instNo, opcode, ccQa, qa, comment);
	}

	public InstChg(int instNo_, String inst, boolean ccQa_, int qa_, String comment) {
		super(inst, comment, instNo_);
		ccQa = ccQa_;
		qa = qa_;
		da = null;
		stallRetry = false;
		if (opcode.equals("random")) {
			seed += 676461514L;
		}
		// Only the opcodes listed here count as consumers; every other opcode, mapdrop included,
		// takes the producer path.
		if (opcode.equals("jmp") || opcode.equals("brel") || opcode.equals("consume") || opcode.equals("setstat")
				|| opcode.equals("setex") || opcode.equals("printq") || opcode.equals("printqnnl")
				|| opcode.equals("printqx") || opcode.equals("printqnnlx")) {
			producer = false; //require queue/reg input
		}
		else {
			producer = true; //set queue/reg to a value
		}
	}

	public int exec(ThreadState ts, ProcNode pn) throws TypeException, SimStructuralException {
		if (bpMgr != null && !stepOverOK) {
			//check step over
			stepOverOK = false;
			bpMgr.breakEvent(ts, this, pn);
			return EXEC_BREAKPOINT;
		}

		if (!producer) { //require q/r input
			// Reads again unless a value from an earlier stalled attempt is still held in da.
			if (stallRetry == false || (stallRetry && (da==null))) {
				//need input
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
		}

		// When this is null, the print instructions write to standard output instead of the GUI
		// console.
		TstateGUI tsgui = ts.getGUI();
		if (producer) { //q/r output
			if (opcode.equals("procid")) {
				da = ts.contextID;
			}
			else if (opcode.equals("flushq")) {
				// Flushing a mapped queue raises exceptionType 1 instead of emptying anything.
				if (ts.queueMapped[qa]) {
					//cannot flush a mapped queue; yield with exception
					pn.sched.yieldThread(Scheduler.EXCEPTION);
					pn.exceptionInfo.exceptionType = 1;
					pn.exceptionInfo.ts = ts;
					return EXEC_EXCEPTION;
				}
				//flush local queues
				if (ts.queueFile[qa] != null) {
					// Both the thread's local queue and the pqf's internal copy are drained, so no
					// stale entries remain in either.
					while (ts.queueFile[qa].length() > 0) {
						ts.queueFile[qa].dequeue();
					}
				}
				//and any in pqf as well
				Queue pqfQ = pn.pqf.getInternQueue(ts, (short)qa);
				if (pqfQ != null) {
					while (pqfQ.length() > 0) {
						pqfQ.dequeue();
					}
				}
				ts.pcOffset++;
				stallRetry = false;
				da = null;
				return EXEC_COMPLETE;
			}
			else if (opcode.equals("eeq")) {
if (ts.contextID.capBase() == 602112 && ! debugEvent) {
	System.out.println("debug at " + pn.cycles);
	debugEvent = true;
}
				boolean wasEmpty = false;
				PqfRequest pqrA = new PqfRequest();
				pqrA.ts = ts;
				pqrA.copyClobber = true;
				pqrA.time = pn.cycles;
				pqrA.VQN = (short)qa;
				pqrA.emptyQuery = true;
				// This is an empty-query read with copy/clobber forced on; a null result with no
				// structural stall means the queue is empty.
				da = pn.pqf.readReq(pqrA, Pqf.pqfRPA);
				if (da == null) {
					if (pn.sched.lastStallType == Scheduler.STRUCTURALSTALL) {
						return EXEC_STALLED;
					}
					wasEmpty = true;
				}
				// Only an empty queue advances the pc; a non-empty queue leaves the pc on eeq, so
				// it runs again and waits until the queue drains.
				if (wasEmpty) {
					ts.pcOffset++;
					return EXEC_COMPLETE;
				}
				//not empty: stay on this instruction
				return EXEC_COMPLETE;
			}
			else if (opcode.equals("random")) {
				// nextDouble lies in [0,1), so after subtracting 0.5 the value lies in [-0.5,0.5)
				// before scaling. For example, 0.75 gives 0.25*Long.MAX_VALUE, about 2.3e18.
				da = new AdamData((long)((rndm.nextDouble()-0.5)*Long.MAX_VALUE), AdamData.defaultDataTag);
			}
			else if (opcode.equals("unmapq")) {
				//unmap this queue
				PqfRecord chgRecord = pn.pqf.getInternRecord(ts, (short)qa);
				if (chgRecord != null) {
					// The mapping is cleared both in the pqf record, when one exists, and in the
					// thread's three per-queue mapping arrays.
					chgRecord.mapTarget = null;
				}
				ts.queueMapDest[qa] = null;
				ts.queueMapDestVQN[qa] = 0;
				ts.queueMapped[qa] = false;
				ts.pcOffset++;
				stallRetry = false;
				da = null;
				return EXEC_COMPLETE;
			}
			else if (opcode.equals("getstat")) {
				da = new AdamData(ts.statusWord, AdamData.defaultDataTag);
			}
			else if (opcode.equals("getex")) {
				da = ts.exceptionHandler;
			}
			else if (opcode.equals("mapdrop")) {
				// Sets only the drop flag for qa and writes nothing to the queue.
				ts.queueMapDrop[qa] = true;
				ts.pcOffset++;
				stallRetry = false;
				da = null;
				return EXEC_COMPLETE;
			}
			else {
				throw new SimStructuralException("Unknown CHG template instruction " + instruction);
			}
			//push request onto system queue
			PqfRequest pqrC = new PqfRequest();
			pqrC.ts = ts;
			pqrC.copyClobber = ccQa;
			pqrC.time = pn.cycles;
			pqrC.VQN = (short)qa;
			pqrC.data = da;
			// On a stall, the next attempt goes back through the producer branch and computes da
			// again, so a retried random draws a new number.
			if (pn.pqf.writeReq(pqrC, Pqf.pqfWPA) == false) {
				stallRetry = true;
				return EXEC_STALLED;
			}
		}
		else {
			if (opcode.equals("brel")) {
				// A non-word operand raises exceptionType 0, with the offending value put in
				// exceptionInfo.qa.
				if (!da.isWordType()) {
					//unexpected exception, take over handler
					pn.sched.yieldThread(Scheduler.EXCEPTION);
					pn.exceptionInfo.exceptionType = 0;
					pn.exceptionInfo.qa = da;
					pn.exceptionInfo.ts = ts;
					return EXEC_EXCEPTION;
				}
				// The offset is relative to the next instruction. For example, pcOffset 10 with
				// offset 5 gives 16, and offset -1 gives 10, which branches to itself.
				ts.pcOffset = ts.pcOffset + 1 + (int)da.wordVal();
				stallRetry = false;
				da = null;
				return EXEC_COMPLETE;
			}
			else if (opcode.equals("jmp")) {
				if (!da.isWordType()) {
					//unexpected exception, take over handler
					pn.sched.yieldThread(Scheduler.EXCEPTION);
					pn.exceptionInfo.exceptionType = 0;
					pn.exceptionInfo.qa = da;
					pn.exceptionInfo.ts = ts;
					return EXEC_EXCEPTION;
				}
				// An absolute target; the word value is cast to int.
				ts.pcOffset = (int)da.wordVal();
				stallRetry = false;
				da = null;
				return EXEC_COMPLETE;
			}
			else if (opcode.equals("consume")) {
				//eat it
				
			}
			else if (opcode.equals("mapdrop")) {
				System.out.println("mapdrop not yet implemented");
			}
			else if (opcode.equals("setstat")) {
				if (!da.isWordType()) {
					//unexpected exception, take over handler
					pn.sched.yieldThread(Scheduler.EXCEPTION);
					pn.exceptionInfo.exceptionType = 0;
					pn.exceptionInfo.qa = da;
					pn.exceptionInfo.ts = ts;
					return EXEC_EXCEPTION;
				}
				ts.statusWord = da.wordVal();
			}
			else if (opcode.equals("setex")) {
				// setex accepts only a capability as the handler; anything else raises
				// exceptionType 0.
				if (!da.isCap()) {
					//unexpected exception, take over handler
					pn.sched.yieldThread(Scheduler.EXCEPTION);
					pn.exceptionInfo.exceptionType = 0;
					pn.exceptionInfo.qa = da;
					pn.exceptionInfo.ts = ts;
					return EXEC_EXCEPTION;
				}
				ts.exceptionHandler = da;
			}
			else if (opcode.equals("printq") || opcode.equals("printqnnl") || opcode.equals("printqnnlx") || opcode.equals("printqx")) {
				String newLine;
				// The "nnl" forms drop the trailing newline and the "x" forms print in
				// hexadecimal. For example, printqx of word 255 shows "0xFF" plus a newline.
				if (opcode.equals("printqnnl") || opcode.equals("printqnnlx")) {
					newLine = "";
				}
				else {
					newLine = "\n";
				}
				int radix = 10;
				if (opcode.equals("printqx") || opcode.equals("printqnnlx")) {
					radix = 16;
				}

				if (tsgui == null) {
					// Without a GUI the radix and newline choices are ignored: floats print with
					// floatVal and everything else with descString.
					if (!da.isFloatType())
						System.out.println("Context " + ts.debugString() + ": " + da.descString());
					else System.out.println("Context " + ts.debugString() + ": " + da.floatVal());
				}
				else {
					if (da.isWordType()) {
						if (radix == 10) {
							tsgui.consoleMsg(Long.toString(da.wordVal()) + newLine);
						}
						else {
							tsgui.consoleMsg("0x" + Long.toHexString(da.wordVal()).toUpperCase() + newLine);
						}
					}
					else if (da.isPintType()) {
						if (radix == 10) {
							tsgui.consoleMsg("(" + da.pintHiVal() + " : " + da.pintLoVal() + ")" + newLine);
						}
						else {
							tsgui.consoleMsg("(0x" + Integer.toHexString(da.pintHiVal()).toUpperCase()
								+ " : 0x" + Integer.toHexString(da.pintLoVal()).toUpperCase() + ")" + newLine);
						}
					}
					else if (da.isPshortType()) {
						if (radix == 10) {
							tsgui.consoleMsg("(" + da.pshortHiHiVal() + " : " + da.pshortHiLoVal() + " : "
								+ da.pshortLoHiVal() + " : " + da.pshortLoLoVal() + ")" + newLine);
						}
						else {
							// The 0xFFFF mask stops a negative lane from printing as eight hex
							// digits; for example, -1 prints as FFFF.
							tsgui.consoleMsg("(0x" + Integer.toHexString(da.pshortHiHiVal() & 0xFFFF).toUpperCase()
								+ " : 0x" + Integer.toHexString(da.pshortHiLoVal() & 0xFFFF).toUpperCase() + " : 0x"
								+ Integer.toHexString(da.pshortLoHiVal() & 0xFFFF).toUpperCase() + " : 0x"
								+ Integer.toHexString(da.pshortLoLoVal() & 0xFFFF).toUpperCase() + ")" + newLine);
						}
					}
					else if (da.isPcharType()) {
						// The four char lanes are printed as a four-character string, from the
						// high lane to the low lane.
						char[] dVal;
						dVal = new char[4];
						dVal[0] = (char)da.pcharHiHiVal();
						dVal[1] = (char)da.pcharHiLoVal();
						dVal[2] = (char)da.pcharLoHiVal();
						dVal[3] = (char)da.pcharLoLoVal();
						tsgui.consoleMsg(new String(dVal) + newLine);
					}
					else if (da.isFloatType()) {
						tsgui.consoleMsg(Double.toString(da.floatVal()) + newLine);
					}
					else { //unknown is either an error or a capability
						tsgui.consoleMsg(da.descString() + newLine);
					}
				}
			}
			else {
				throw new SimStructuralException("Unknown CHG template instruction " + opcode);
			}
		}
		// The common completion for consumers and for producers whose write succeeded.
		ts.pcOffset++;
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
			// For example, jmp with ccQa true on queue 1 shows "jmp @q1".
			return addComment(" " + "\u00a4" + " " + offsetStr + instruction + " " + qaCC + "q" + qa + "    ", comment);
		}
		else {
			return addComment("   " + offsetStr + instruction + " " + qaCC + "q" + qa + "    ", comment);
		}
	}

}
