package adam;

import adam.Instruction.AdamOp;
import adam.Instruction.zAdd;
import adam.Instruction.zAnd;
import adam.Instruction.zDiv;
import adam.Instruction.zFadd;
import adam.Instruction.zFdiv;
import adam.Instruction.zFmul;
import adam.Instruction.zFseq;
import adam.Instruction.zFsge;
import adam.Instruction.zFsgt;
import adam.Instruction.zFsle;
import adam.Instruction.zFslt;
import adam.Instruction.zFsne;
import adam.Instruction.zFsub;
import adam.Instruction.zMul;
import adam.Instruction.zOr;
import adam.Instruction.zSeq;
import adam.Instruction.zSge;
import adam.Instruction.zSgt;
import adam.Instruction.zShl;
import adam.Instruction.zShr;
import adam.Instruction.zSle;
import adam.Instruction.zSlt;
import adam.Instruction.zSne;
import adam.Instruction.zSra;
import adam.Instruction.zSub;
import adam.Instruction.zXor;

/**
 * Queue-and-constant instruction: applies the operation to the value read from qa and the constant
 * n, or fp for float opcodes, and writes the result to qc.
 */
public class InstOpc extends AdamExec {

	private int qa, qc;
	private double fp;
	private long n;
	/**
	 * Operand from qa, held across a stalled attempt so a retry does not read the queue again.
	 */
	private AdamData da;
	private AdamOp op;
	private boolean ccQa, ccQc;
	private boolean fpType;
	private boolean isFp;
	private boolean stallRetry;

	public AdamExec deepCopy() {
		return (new InstOpc(instNo, opcode, ccQa, qa, isFp, n, fp, ccQc, qc,
				comment));
	}

	// sign extends from 32 to 64 bits
	public long signExtend(long input) {

		// Example: 0xFFFFFFFFL becomes -1 and 0x7FFFFFFFL is unchanged; an input that is already
		// negative keeps its value.
		if ((input & 0x80000000L) != 0) {
			return input | 0xFFFFFFFF00000000L;
		} else
			return input;

	}
	public InstOpc(int instNo_, String inst, boolean ccQa_, int qa_,
			boolean isFp_, long n_, double fp_, boolean ccQc_, int qc_,
			String comment) {
		super(inst, comment, instNo_);

		ccQa = ccQa_;
		ccQc = ccQc_;
		qa = qa_;
		qc = qc_;
		isFp = isFp_;
		n = n_;
		fp = fp_;
		// The constant is sign-extended before any conversion, so the 32-bit pattern 0xFFFFFFFF is
		// used as -1.
		n = signExtend(n);
		// Make the constant match the opcode's type. A float opcode gets the integer as a double,
		// and an integer opcode truncates the double toward zero (2.9 becomes 2, -2.9 becomes -2).
		// isFp then agrees with fpType.
		if (inst.charAt(0) == 'f') {
			fpType = true;
			if (!isFp) {
				isFp = true;
				fp = n;

			}
		} else {
			fpType = false;
			if (isFp) {
				isFp = false;
				n = (long) fp;
			}
		}

		if (inst.equals("addc"))
			op = new zAdd();
		else if (inst.equals("subc"))
			op = new zSub();
		else if (inst.equals("mulc"))
			op = new zMul();
		else if (inst.equals("divc"))
			op = new zDiv();
		else if (inst.equals("andc"))
			op = new zAnd();
		else if (inst.equals("orc"))
			op = new zOr();
		else if (inst.equals("xorc"))
			op = new zXor();
		else if (inst.equals("shrc"))
			op = new zShr();
		else if (inst.equals("shlc"))
			op = new zShl();
		else if (inst.equals("srac"))
			op = new zSra();
		else if (inst.equals("shrc"))
			op = new zShr();
		else if (inst.equals("seqc"))
			op = new zSeq();
		else if (inst.equals("snec"))
			op = new zSne();
		else if (inst.equals("sltc"))
			op = new zSlt();
		else if (inst.equals("sgtc"))
			op = new zSgt();
		else if (inst.equals("slec"))
			op = new zSle();
		else if (inst.equals("sgec"))
			op = new zSge();
		else if (inst.equals("faddc"))
			op = new zFadd();
		else if (inst.equals("fsubc"))
			op = new zFsub();
		else if (inst.equals("fmulc"))
			op = new zFmul();
		else if (inst.equals("fdivc"))
			op = new zFdiv();
		else if (inst.equals("fseqc"))
			op = new zFseq();
		else if (inst.equals("fsnec"))
			op = new zFsne();
		else if (inst.equals("fsltc"))
			op = new zFslt();
		else if (inst.equals("fsgtc"))
			op = new zFsgt();
		else if (inst.equals("fslec"))
			op = new zFsle();
		else if (inst.equals("fsgec"))
			op = new zFsge();

		else {
			System.out.println("unknown opcode " + inst
					+ " found during InstOp <init>");
			op = null;
		}
		da = null;
		stallRetry = false;
	}

	public int exec(ThreadState ts, ProcNode pn) throws TypeException,
			SimStructuralException {

		if (bpMgr!=null && !stepOverOK) {
			stepOverOK=false;
			bpMgr.breakEvent(ts,this,pn);
			return EXEC_BREAKPOINT;
		}
		
			// if data hasn't been read already, try to read it ...
			if ((!stallRetry) || (stallRetry && (da == null))) {
				PqfRequest pqrA = new PqfRequest();
				pqrA.ts = ts;
				pqrA.copyClobber = ccQa;
				pqrA.time = pn.cycles;
				pqrA.VQN = (short) qa;
				
				da = pn.pqf.readReq(pqrA, Pqf.pqfRPA);
				// result not found, re-try later
				if (da == null) {
					stallRetry = true;
					return EXEC_STALLED;
				}
			}
			// Only the left operand is type-checked, since the constant already has the opcode's
			// type: a float opcode takes a float, any other opcode a non-float.
			if (fpType != da.isFloatType()) {
				pn.sched.yieldThread(Scheduler.EXCEPTION);
				pn.exceptionInfo.exceptionType = 0;
				pn.exceptionInfo.qa = da;
				pn.exceptionInfo.ts = ts;
				return EXEC_EXCEPTION;
			}

			AdamData dc = null;
			// if the data is tagged valid
			if (da.dTagValid()) {

				if (!da.isCap()) {
					if (!fpType) {
						// For packed types the same constant is applied to every lane, and each
						// result is cast to the lane width.
						if (da.isWordType())
							dc = new AdamData(op.intOp(da.wordVal(), n),
									AdamData.defaultDataTag);
						else if (da.isPintType())
							dc = new AdamData((int) op.intOp(da.pintHiVal(), n),
									(int) op.intOp(da.pintLoVal(), n),
									AdamData.defaultDataTag);
						else if (da.isPshortType())
							// op on the short value as defined...
							dc = new AdamData((short) op.intOp(da
									.pshortHiHiVal(), n), (short) op.intOp(da
									.pshortHiLoVal(), n), (short) op.intOp(da
									.pshortLoHiVal(), n), (short) op.intOp(da
									.pshortLoLoVal(), n), AdamData.defaultDataTag);
						else if (da.isPcharType())
							dc = new AdamData((int) op.intOp(da
									.pshortHiHiVal(), n), (int) op.intOp(da
									.pshortHiLoVal(), n), (int) op.intOp(da
									.pshortLoHiVal(), n), (int) op.intOp(da
									.pshortLoLoVal(), n), AdamData.defaultDataTag);

					} else {
						// fp type .. sle slt are a bit messed up, but
						// don't for a sub (since they
						// are parsed as an sle)
						if ((opcode.charAt(1) == 's')
								&& (!opcode.equals("fsubc"))) {
							double cmpRet = op.fpOp(da.floatVal(), fp);

							if (cmpRet == 0)
								dc = new AdamData(0L, AdamData.defaultDataTag);
							else
								dc = new AdamData(1L, AdamData.defaultDataTag);
						} else
							// fp op on the float value as defined
							dc = new AdamData(op.fpOp(da.floatVal(), fp),
									AdamData.defaultDataTag);
					}
				}
				// a capability operand is only accepted by addc and subc, which move it by n
				else if (opcode.equals("addc")) {
					dc = AdamData.addToCap(da, n);
				} else if (opcode.equals("subc")) {
					dc = AdamData.addToCap(da, -n);
				}
				// Any other opcode on a capability, or a move out of its segment, gives no capability
				// and raises the exception.
				if (da.isCap() && dc == null) {
					pn.sched.yieldThread(Scheduler.EXCEPTION);
					pn.exceptionInfo.exceptionType = 0;
					pn.exceptionInfo.qa = da;
					pn.exceptionInfo.ts = ts;
					return EXEC_EXCEPTION;
				}

				int ccodes = op.getCodes();
				if (ccodes != 0) {
					// clear the valid bit when the zero condition code is set
					if ((ccodes & AdamOp.ZERO) == AdamOp.ZERO)
						dc.setTags(dc.tagVal() & ~AdamData.dVALID);
				}
				// handle the output result, as specified by qc
				PqfRequest pqrC = new PqfRequest();
				pqrC.ts = ts;
				pqrC.copyClobber = ccQc;
				pqrC.time = pn.cycles;
				pqrC.VQN = (short) qc;
				pqrC.data = dc;
				
				// If the write is refused, da is kept and the retry recomputes the result without
				// reading qa again.
				if (pn.pqf.writeReq(pqrC, Pqf.pqfWPA)) {
					stallRetry = false;
					da = null;
					ts.pcOffset++;
					return EXEC_COMPLETE;
				}
				stallRetry = true;
				return EXEC_STALLED;
				
			}
			// data tagged not valid
			else {
				// An invalid tag raises exception 4, recording only the left operand.
				pn.sched.yieldThread(Scheduler.EXCEPTION);
				pn.exceptionInfo.exceptionType = 4;
				pn.exceptionInfo.qa = da;
				pn.exceptionInfo.ts = ts;
				return EXEC_EXCEPTION;
			}

	}

	public String getDesc() {
		String qaCC;
		if (ccQa)
			qaCC = "@";
		else
			qaCC = "";

		String qcCC;
		if (ccQc)
			qcCC = "@";
		else
			qcCC = "";
		
		
		// since it is odd .. if we are supposed to parse it as an fp,
		// then the numeric value should be parsed as an fp
		String nStr;
		if (isFp)
			nStr = Double.toString(fp);
		else
			nStr = Long.toString(n);

		// The "¤" marker takes the same three columns as the blank prefix; "@" marks a
		// copy-clobber operand.
		if (bpMgr!=null)
			return addComment(
					" " + "¤" + " " + offsetStr + instruction + " " + qaCC + "q"
							+ qa + "," + nStr + "," + qcCC + "q" + qc
							+ "    ", comment);
		else
			return addComment("   " + offsetStr + instruction + " " + qaCC + "q"
					+ qa + "," + nStr + "," + qcCC + "q" + qc + "    ", comment);
	}

}
