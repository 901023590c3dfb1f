/*
 * Executes one two-operand instruction of the simulated machine. It reads operands from queues
 * through the processor node's queue file and writes the result to a third queue. The constructor
 * maps the opcode text to an AdamOp and records whether it is a float opcode. exec then reads port
 * A, reads port B, checks types and tags, computes, and writes. A read or write that cannot
 * proceed returns EXEC_STALLED and keeps the operands already read in da and db, so the next exec
 * call resumes where it stopped. The mapq and mapqc opcodes take their own path, which records a
 * queue mapping in the thread state instead of computing a value.
 */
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

public class InstOp extends AdamExec {

	/**
	 * For ALU opcodes qa and qb are the source queues and qc is the destination; mapq reads qc and
	 * qb and maps qa, while mapqc reads qc and uses qb as a plain number.
	 */
	private int qa, qb, qc;
	/**
	 * Operands already read during a stalled execution; both are set back to null once the
	 * instruction completes.
	 */
	private AdamData da, db;
	private AdamOp op;
	/**
	 * Per-operand copy-clobber flags, passed on each queue request and shown as a leading @ by
	 * getDesc.
	 */
	private boolean ccQa, ccQb, ccQc;
	private boolean fpType;
	/**
	 * Set when exec returns EXEC_STALLED, so the next call reads only the operands that are still
	 * null, or none of them after a refused write.
	 */
	private boolean stallRetry;
	/**
	 * True for mapq and mapqc, which leave op null.
	 */
	private boolean specialOp=false;

	/**
	 * The copy is built from the constructor arguments, so it starts with no cached operands and
	 * no pending stall.
	 */
	public AdamExec deepCopy() {
		return (new InstOp(instNo, opcode, ccQa, qa, ccQb, qb, ccQc, qc,
				comment));
	}

	public InstOp(int instNo_, String inst, boolean ccQa_, int qa_,
			boolean ccQb_, int qb_, boolean ccQc_, int qc_, String comment) {

		super(inst, comment, instNo_);
		ccQa = ccQa_;
		ccQb = ccQb_;
		ccQc = ccQc_;
		qa = qa_;
		qb = qb_;
		qc = qc_;
		da = null;
		db = null;
		stallRetry = false;

		// note the type of the operands.. if they are floating point or
		// integer
		if (inst.charAt(0) == 'f') {
			fpType = true;
		} else {
			fpType = false;
		}

		if (inst.equals("add"))
			op = new zAdd();
		else if (inst.equals("sub"))
			op = new zSub();
		else if (inst.equals("mul"))
			op = new zMul();
		else if (inst.equals("div"))
			op = new zDiv();
		else if (inst.equals("and"))
			op = new zAnd();
		else if (inst.equals("or"))
			op = new zOr();
		else if (inst.equals("xor"))
			op = new zXor();
		else if (inst.equals("shr"))
			op = new zShr();
		else if (inst.equals("shl"))
			op = new zShl();
		else if (inst.equals("sra"))
			op = new zSra();
		else if (inst.equals("shr"))
			op = new zShr();
		else if (inst.equals("seq"))
			op = new zSeq();
		else if (inst.equals("sne"))
			op = new zSne();
		else if (inst.equals("slt"))
			op = new zSlt();
		else if (inst.equals("sgt"))
			op = new zSgt();
		else if (inst.equals("sle"))
			op = new zSle();
		else if (inst.equals("sge"))
			op = new zSge();
		else if (inst.equals("fadd"))
			op = new zFadd();
		else if (inst.equals("fsub"))
			op = new zFsub();
		else if (inst.equals("fmul"))
			op = new zFmul();
		else if (inst.equals("fdiv"))
			op = new zFdiv();
		else if (inst.equals("fseq"))
			op = new zFseq();
		else if (inst.equals("fsne"))
			op = new zFsne();
		else if (inst.equals("fslt"))
			op = new zFslt();
		else if (inst.equals("fsgt"))
			op = new zFsgt();
		else if (inst.equals("fsle"))
			op = new zFsle();
		else if (inst.equals("fsge"))
			op = new zFsge();
		
		else if (opcode.equals("mapq")) {
			specialOp = true;
		}
		else if (opcode.equals("mapqc")) {
			specialOp = true;
		}
		else {
			// Text matched by no branch prints a message and leaves op null.
			System.out.println("unknown opcode " + inst
					+ " found during InstOp <init>");
			op = null;
		}

	}

	/**
	 * Yields the thread with Scheduler.EXCEPTION and fills the exception record with code 0, both
	 * operands and the thread state. It does not leave exec itself, so each caller returns
	 * EXEC_EXCEPTION afterwards.
	 */
	private void typeException(ProcNode pn, AdamData da, AdamData db,
			ThreadState ts) {

		pn.sched.yieldThread(Scheduler.EXCEPTION);
		pn.exceptionInfo.exceptionType = 0;
		pn.exceptionInfo.qa = da;
		pn.exceptionInfo.qb = db;
		pn.exceptionInfo.ts = ts;
	}
	
	public int exec(ThreadState ts, ProcNode pn) throws TypeException,
			SimStructuralException {
		
		// With a breakpoint manager attached and no step-over granted, the instruction reports a
		// break and returns without reading anything or moving the pc.
		if (bpMgr!=null && !stepOverOK) {
			stepOverOK=false;
			bpMgr.breakEvent(ts,this,pn);
			return EXEC_BREAKPOINT;
		}
		
		if (specialOp) {
			if (opcode.equals("mapq")) {
				// if data hasn't been read already, try to read it ...
				if ((!stallRetry) || (stallRetry && (da == null))) {
					PqfRequest pqrA = new PqfRequest();
					pqrA.ts = ts;
					pqrA.copyClobber = ccQc;
					pqrA.time = pn.cycles;
					pqrA.VQN = (short) qc;
					
					da = pn.pqf.readReq(pqrA, Pqf.pqfRPA);	
					// result not found, re-try later
					if (da == null) {
						stallRetry = true;
						return EXEC_STALLED;
					}
				}
				
				if ((!stallRetry) || (stallRetry && (db == null))) {
					PqfRequest pqrB = new PqfRequest();
					pqrB.ts = ts;
					pqrB.copyClobber = ccQb;
					pqrB.time = pn.cycles;
					pqrB.VQN = (short) qb;
					
					db = pn.pqf.readReq(pqrB, Pqf.pqfRPB);	
					// result not found, re-try later
					if (db == null) {
						stallRetry = true;
						return EXEC_STALLED;
					}
				}
				
				// mapq requires a capability from qc and a word from qb; the word becomes the
				// destination queue number.
				if (!db.isWordType() || !da.isCap()) {
					typeException(pn,da,db,ts);
					return EXEC_EXCEPTION;
				}
				
				//
				// change target of created queue
				//
				PqfRecord chgRecord = pn.pqf.getInternRecord(ts, (short)qa);
				// An existing queue-file record for qa is retargeted directly; the thread-state
				// arrays below are updated whether or not such a record exists.
				if (chgRecord!=null)
					chgRecord.mapTarget = da;
				
				ts.queueCreated[qa] = true;
				
				ts.queueMapped[qa] = true;
				ts.queueMapDest[qa] = da;
				// The cast keeps only the low 16 bits of the word; for example 65537 becomes 1.
				ts.queueMapDestVQN[qa] = (short)db.wordVal();

			}
			else if (opcode.equals("mapqc")) {
				// if data hasn't been read already, try to read it ...
				if ((!stallRetry) || (stallRetry && (da == null))) {
					PqfRequest pqrA = new PqfRequest();
					pqrA.ts = ts;
					pqrA.copyClobber = ccQc;
					pqrA.time = pn.cycles;
					pqrA.VQN = (short) qc;
					
					da = pn.pqf.readReq(pqrA, Pqf.pqfRPA);	
					// result not found, re-try later
					if (da == null) {
						stallRetry = true;
						return EXEC_STALLED;
					}
				}
				
				// Only the capability is checked here, since qb is an immediate; db is still null,
				// so the exception record gets a null B operand.
				if (!da.isCap()) {
					typeException(pn,da,db,ts);
					return EXEC_EXCEPTION;
				}
				
				//
				// change target of created queue
				//
				PqfRecord chgRecord = pn.pqf.getInternRecord(ts, (short)qa);
				if (chgRecord!=null)
					chgRecord.mapTarget = da;
				
				ts.queueCreated[qa] = true;
				
				ts.queueMapped[qa] = true;
				ts.queueMapDest[qa] = da;
				ts.queueMapDestVQN[qa] = (short)qb;

			}
			else
				System.out.println("unknown opcode " + opcode
						+ " found during InstOp <init>");
			
			// Both mapping paths, and an unknown special opcode, finish in this single pass: the
			// pc advances and the cached operands are dropped.
			ts.pcOffset++;
			stallRetry = false;
			da = null;
			db = null;
			return EXEC_COMPLETE;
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
		if ((!stallRetry) || (stallRetry && (db == null))) {
			PqfRequest pqrB = new PqfRequest();
			pqrB.ts = ts;
			pqrB.copyClobber = ccQb;
			pqrB.time = pn.cycles;
			pqrB.VQN = (short) qb;
			
			db = pn.pqf.readReq(pqrB, Pqf.pqfRPB);	
			// result not found, re-try later
			if (db == null) {
				stallRetry = true;
				return EXEC_STALLED;
			}
		}
		
		// Allow
		// n = x + y    # Plain addition of two words.
		// CAP1= x + n  # add an integer to a capability with a valid length
		// field

		if (((!da.isCap()) && (!da.typesMatch(db))) || fpType != da.isFloatType()
				||// if the left is a cap then the right cannot be a capability
				(da.isCap() && (!db.isWordType()))) {

			pn.sched.yieldThread(Scheduler.EXCEPTION);
			pn.exceptionInfo.exceptionType = 0;
			pn.exceptionInfo.qa = da;
			pn.exceptionInfo.qb = db;
			pn.exceptionInfo.ts = ts;
			return EXEC_EXCEPTION;
		}

		AdamData dc = null;
		// if the data is tagged valid
		if (da.dTagValid() && db.dTagValid()) {

			// Packed types apply the operation lane by lane, and each lane's result is cast back
			// to its width, so a pshort lane keeps only 16 bits of the long result.
			if (!da.isCap()) {
				if (!fpType) {
					if (da.isWordType())
						dc = new AdamData(op.intOp(da.wordVal(),
								db.wordVal()), AdamData.defaultDataTag);
					else if (da.isPintType())
						dc = new AdamData((int) op.intOp(da.pintHiVal(),
								db.pintHiVal()), (int) op.intOp(da
								.pintLoVal(), db.pintLoVal()),
								AdamData.defaultDataTag);
					else if (da.isPshortType())
						dc = new AdamData((short) op.intOp(da
								.pshortHiHiVal(), db.pshortHiHiVal()),
								(short) op.intOp(da.pshortHiLoVal(), db
										.pshortHiLoVal()),
								(short) op.intOp(da.pshortLoHiVal(), db
										.pshortLoHiVal()), (short) op
										.intOp(da.pshortLoLoVal(), db
												.pshortLoLoVal()),
								AdamData.defaultDataTag);
					else if (da.isPcharType())
						dc = new AdamData((int) op.intOp(da
								.pshortHiHiVal(), db.pshortHiHiVal()),
								(int) op.intOp(da.pshortHiLoVal(), db
										.pshortHiLoVal()),
								(int) op.intOp(da.pshortLoHiVal(), db
										.pshortLoHiVal()), (int) op
										.intOp(da.pshortLoLoVal(), db
												.pshortLoLoVal()),
								AdamData.defaultDataTag);

				} else {
					// fp type .. sle slt are a bit messed up, but
					// don't for a sub (since they
					// are parsed as an sle)
					if ((opcode.charAt(1) == 's') && (!opcode.equals("fsub"))) {
						// A second letter s selects the float comparisons fseq through fsge; fsub
						// also matches and is excluded. Any non-zero comparison result is stored
						// as word 1, and zero as word 0.
						double cmpRet = op.fpOp(da.floatVal(),
								db.floatVal());

						if (cmpRet == 0)
							dc = new AdamData(0L, AdamData.defaultDataTag);
						else
							dc = new AdamData(1L, AdamData.defaultDataTag);
					} else
						dc = new AdamData(op.fpOp(da.floatVal(), db
								.floatVal()), AdamData.defaultDataTag);
				}
			}
			else {// <-- integer addition/subtraction of a cap

				// Only add and sub are handled for a capability; any other opcode leaves dc null.
				if (opcode.equals("add")) {

					if (!db.isWordType()) {
						pn.sched.yieldThread(Scheduler.EXCEPTION);
						pn.exceptionInfo.exceptionType = 0;
						pn.exceptionInfo.qa = da;
						pn.exceptionInfo.qb = db;
						pn.exceptionInfo.ts = ts;
						return EXEC_EXCEPTION;
					}

					dc = AdamData.addToCap(da, db.wordVal());

				} else if (opcode.equals("sub")) {

					if (!db.isWordType()) {
						pn.sched.yieldThread(Scheduler.EXCEPTION);
						pn.exceptionInfo.exceptionType = 0;
						pn.exceptionInfo.qa = da;
						pn.exceptionInfo.qb = db;
						pn.exceptionInfo.ts = ts;
						return EXEC_EXCEPTION;
					}

					// subtraction adds the negated integer
					dc = AdamData.addToCap(da, -db.wordVal());

				}
				// Any other opcode, or a move out of the capability's segment, gives no capability
				// and raises the exception.
				if (dc == null) {
					typeException(pn,da,db,ts);
					return EXEC_EXCEPTION;
				}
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
			
			// write to destination
			if (pn.pqf.writeReq(pqrC, Pqf.pqfWPA)) {
				// Only a successful write advances the pc and clears the cached operands.
				ts.pcOffset++;
				stallRetry = false;
				da = null;
				db = null;
				return EXEC_COMPLETE;		
			}
			// A refused write keeps da and db and sets stallRetry, so the next call skips both
			// reads, recomputes the result and retries only the write.
			stallRetry=true;
			return EXEC_STALLED;

		}
		// data tagged not valid
		else {
			// If either operand lacks a valid tag, the thread gets exception code 4 instead of 0,
			// nothing is written and the pc stays. A result whose valid bit was cleared by the
			// zero condition code ends up here when a later instruction reads it.
			pn.sched.yieldThread(Scheduler.EXCEPTION);
			pn.exceptionInfo.exceptionType = 4;
			pn.exceptionInfo.qa = da;
			pn.exceptionInfo.qb = db;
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

		String qbCC;
		if (ccQb)
			qbCC = "@";
		else
			qbCC = "";
		String qcCC;
		if (ccQc)
			qcCC = "@";
		else
			qcCC = "";
		
		
		if (bpMgr!=null)
			return addComment(
					" " + "¤" + " " + offsetStr + instruction + " " + qaCC + "q"
							+ qa + "," + qbCC + "q" + qb + "," + qcCC + "q"
							+ qc + "    ", comment);
		else
			return addComment("   " + offsetStr + instruction + " " + qaCC + "q"
					+ qa + "," + qbCC + "q" + qb + "," + qcCC + "q" + qc
					+ "    ", comment);
	}
}
