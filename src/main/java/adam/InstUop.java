/*
 * Runs one single-operand queue instruction for a simulated thread. Most opcodes read an operand
 * from queue qa through pn.pqf, transform it and write the result to queue qc, then advance
 * ts.pcOffset. The mapsq, mms and mml opcodes instead set queue-mapping entries in ts, and mms,
 * mml and allocate send an admin TransportPacket to the node's memory through pn.ni. Any exec call
 * can stall, and the fields stallRetry, da, dc, tpkt, doingMM and doingAllocate record how far it
 * got. The next call then resumes at the stalled step instead of reading the operand again or
 * rebuilding the packet.
 */
package adam;

import java.util.Random;
import java.util.Vector;

/**
 * The progress fields belong to this instance, not to ts, and deepCopy returns an instance whose
 * progress fields start cleared.
 */
public class InstUop extends AdamExec 
{
    /**
     * True only for mapsq, sempty, mms and mml, which exec handles in their own branch before the
     * shared operand read.
     */
    private boolean specialOp;
    /**
     * The answer of sempty's emptiness probe is kept here so that a stalled write of that answer
     * can be retried without probing qa again.
     */
    private boolean wasEmpty;
    
    /**
     * Set when the allocate packet send is refused, so that the next call resends the stored tpkt
     * instead of building a new one.
     */
    private boolean doingAllocate;
    /**
     * Plays the same role as doingAllocate, but for the mms and mml sends.
     */
    private boolean doingMM;
    /**
     * The packet is built on the first attempt and kept across stalls, so a resend carries the
     * cycle times of that first attempt.
     */
    private TransportPacket tpkt;
    
    // template parameters
    private boolean ccQa;
    /**
     * ccQa and ccQc become the copyClobber flag of the read from qa and of the write to qc, and
     * getDesc shows each flag that is set as an "@".
     */
    private boolean ccQc;
    /**
     * qa is an index into the ts queue arrays and is also the VQN of the read; mapsq, mms and mml
     * map this queue.
     */
    private int qa;
    /**
     * qc is the destination queue; mapsq stores qc as the source VQN for qa rather than writing to
     * it.
     */
    private int qc;
    
    // state variables
    private boolean stallRetry;
    /**
     * Non-null once a read of qa succeeds, so a retry after a stalled write reuses the operand;
     * most paths clear it on completion.
     */
    private AdamData da;
    /**
     * Holds the computed result until the write to qc succeeds; spawn relies on it to keep its
     * first result across write stalls.
     */
    private AdamData dc;
    
    /**
     * A single generator with a fixed seed is shared by every instance, so random results repeat
     * from run to run when calls come in the same order.
     */
    private static Random rndm = new Random(771371726L);
    private static long seed = 771371726L;
    
    /**
     * The constructor recomputes specialOp from the opcode, and every progress field starts reset;
     * a copy of a random instruction also bumps seed again.
     */
    public AdamExec deepCopy()
    {
    	return new InstUop(instNo, opcode, ccQa, qa, ccQc, qc, comment);
    }
    
    public InstUop(int instNo_, String inst, boolean ccQa_, int qa_, 
    		boolean ccQc_, int qc_, String comment)
    {
        super(inst,comment,instNo_);
        wasEmpty = false;
        specialOp = false;
        doingAllocate = false;
        doingMM = false;
        
        ccQa = ccQa_;
        ccQc = ccQc_;
        qa = qa_;
        qc = qc_;
        
        da = null;
        stallRetry = false;
        
        // Each constructed random instruction adds to the shared static seed.
        if (opcode.equals("random"))
            seed += 478890015;
        
        // Opcodes outside this set go through the shared read, operate and write path in exec.
        if (opcode.equals("mapsq") || opcode.equals("sempty") || opcode.equals("mms") || opcode.equals("mml"))
            specialOp = true;
    }

    /**
     * Yields the thread with Scheduler.EXCEPTION and records exception type 0, the offending
     * operand and the thread; the caller then returns EXEC_EXCEPTION without advancing pcOffset.
     */
    private void typeException(ProcNode pn, AdamData da, ThreadState ts)
    {
        // throw a TYPEX exception...
        pn.sched.yieldThread(Scheduler.EXCEPTION);
        pn.exceptionInfo.exceptionType = 0;
        pn.exceptionInfo.qa = da;
        pn.exceptionInfo.ts = ts;
    }
    
    
    /***************************************************************************************************
     * 
     * EXEC FUNCTION
     * 
     * Returns 0 on success, 1 on stall, 2 on exception, 3 on breakpoint.
     * 
     ***************************************************************************************************/
    public int exec(ThreadState ts, ProcNode pn) throws TypeException, SimStructuralException
    {
        //
        // BREAKPOINT 
        // Skipped if this is the first pass through on a "step over"
        //
        if (bpMgr != null && !stepOverOK)
        {
        	stepOverOK = false;
            bpMgr.breakEvent(ts, this, pn);
            // Returns before any queue access or flag change, so the instruction runs in full on
            // its next call.
            return EXEC_BREAKPOINT;
        }
        
        
        // Each special branch below either returns or throws, so control never reaches the shared
        // path.
        if (specialOp)
        {
            // OPERATION QUEUE MAPPING
            if (opcode.equals("mapsq"))
            {
                // mapsq only updates ts tables and touches no queue, so it cannot stall.
                ts.queueHasSourceMap[qa] = true;
                // The cast to short wraps any qc above 32767.
                ts.queueMapSourceVQN[qa] = (short) qc;
                ts.pcOffset ++;
                stallRetry = false;
                da = null;
                return EXEC_COMPLETE;
            }
            else if (opcode.equals("mms"))
            {
                if (!doingMM)
                {
                    // First attempt only: the packet is built and the queue maps are set before
                    // the send. Payload element 0 is MEM_INIT_STORE here, MEM_INIT_LOAD for mml and
                    // MEM_ALLOCATE for allocate.
                    tpkt = new TransportPacket();
                    // The packet goes to this node's memory, whose address is built from
                    // pn.getMemoryID().
                    tpkt.type = TransportPacket.ADMIN_TYPE;
                    tpkt.creationTime = pn.cycles;
                    AdamData memID = new AdamData((short) 0,(short) 0,(short) 0,7,(short) 0,
                            pn.getMemoryID(),0L);
                    tpkt.destAddr = memID;
                    tpkt.destVQN = -1;
                    tpkt.sequence = -1;
                    tpkt.payloadTime = pn.cycles;
                    tpkt.sourceAddr = ts.contextID;
                    tpkt.sourceVQN = (short)qc;

                    // create the data vector payload
                    Vector payload = new Vector();
                    payload.add(0, new Integer(TransportPacket.MEM_INIT_STORE));
                    // Elements 1 to 4 give this context and queue qa, then this context and queue
                    // qc.
                    payload.add(1,ts.contextID);
                    payload.add(2,new Integer(qa));
                    payload.add(3,ts.contextID);
                    payload.add(4,new Integer(qc));
                    tpkt.payload = payload;
                    
                    // The maps are set before the send and are not undone if the send stalls; a
                    // retry only resends. Queue qa gets dest VQN -1 and qc gets -2.
                    ts.queueCreated[qa] = true;
                    ts.queueMapDest[qa] = new AdamData((short) 0,(short) 0,(short) 0,7,(short) 0,
                                pn.getMemoryID(),0L);
                    ts.queueMapDestVQN[qa] = -1;
                    ts.queueMapped[qa] = true;
                    ts.queueMapDest[qc] = new AdamData((short) 0,(short) 0,(short) 0,7,(short) 0,
                            pn.getMemoryID(),0L);
                    ts.queueMapDestVQN[qc] = -2;
                    ts.queueMapped[qc] = true;
                    ts.queueMapToMem[qa] = true;
                    ts.queueMapToMem[qc] = true;
	                    
                    // On a refused send doingMM is set, so the next call skips the setup and
                    // resends the same tpkt.
                    if (!pn.ni.sendAdminPkt(tpkt))
                    {
                        doingMM = true;
                        return EXEC_STALLED;
                    }
                    doingMM = false;
                }
                else
                {
                    // Resend path: the maps are already in place from the first attempt.
                    if (!pn.ni.sendAdminPkt(tpkt))
                    {
                        doingMM = true;
                        return EXEC_STALLED;
                    }
                    doingMM = false;
                }
                
                // pcOffset advances only after the packet has been accepted.
                ts.pcOffset ++;
                stallRetry = false;
                da = null;
                return EXEC_COMPLETE;
            }
            else if (opcode.equals("mml"))
            {
                // Follows the same sequence as mms, but sends MEM_INIT_LOAD, maps only qa with
                // dest VQN -3 and leaves qc unmapped.
                if (!doingMM)
                {
                    tpkt = new TransportPacket();
                    tpkt.type = TransportPacket.ADMIN_TYPE;
                    tpkt.creationTime = pn.cycles;
                    AdamData memID = new AdamData((short) 0,(short) 0,(short) 0,7,(short) 0,
                            pn.getMemoryID(),0L);
                    tpkt.destAddr = memID;
                    tpkt.destVQN = -1;
                    tpkt.sequence = -1;
                    tpkt.payloadTime = pn.cycles;
                    tpkt.sourceAddr = ts.contextID;
                    tpkt.sourceVQN = (short)qc;

                    // create the data vector payload
                    Vector payload = new Vector();
                    payload.add(0, new Integer(TransportPacket.MEM_INIT_LOAD));
                    payload.add(1,ts.contextID);
                    payload.add(2,new Integer(qa));
                    payload.add(3,ts.contextID);
                    payload.add(4,new Integer(qc));
                    tpkt.payload = payload;
                    
                    ts.queueCreated[qa] = true;
                    ts.queueMapDest[qa] = new AdamData((short) 0,(short) 0,(short) 0,7,(short) 0,
                            pn.getMemoryID(),0L);
                    ts.queueMapDestVQN[qa] = -3;
                    ts.queueMapped[qa] = true;
                    ts.queueMapToMem[qa] = true;
	                    
                    // A refused send is handled as in mms; the qa map is already set and stays in
                    // place.
                    if (!pn.ni.sendAdminPkt(tpkt))
                    {
                        doingMM = true;
                        return EXEC_STALLED;
                    }
                    doingMM = false;
                }
                else
                {
                    if (!pn.ni.sendAdminPkt(tpkt))
                    {
                        doingMM = true;
                        return EXEC_STALLED;
                    }
                    doingMM = false;
                }
                
                ts.pcOffset ++;
                stallRetry = false;
                da = null;
                return EXEC_COMPLETE;
            }
            // EMPTY
            else if (opcode.equals("sempty"))
            {
                // get A operand
                if (!stallRetry)
                {
                	// Reset on every fresh probe so that a previous execution's answer cannot leak
                	// through.
                	wasEmpty = false;
                    PqfRequest pqrA = new PqfRequest();
                    // copyClobber is forced to true here, and ccQa is ignored for this probe.
                    pqrA.ts = ts; pqrA.copyClobber = true; pqrA.time = pn.cycles; pqrA.VQN = (short)qa;
                    // notice the special emptyQuery flag set to true!
                    pqrA.emptyQuery = true;
                    
                    da = pn.pqf.readReq(pqrA, Pqf.pqfRPA);
                    
                    // A null result has two causes. A structural stall returns with stallRetry
                    // still false, so the whole probe reruns. Any other null means qa is empty.
                    if (da == null)
                    {
                        if (pn.sched.lastStallType == Scheduler.STRUCTURALSTALL)
                            return EXEC_STALLED;
                        else
                        	wasEmpty = true;
                    }
                }

                
                // write result to C
            	PqfRequest pqrC = new PqfRequest();
                // Unlike the probe, the result write honours ccQc.
                pqrC.ts = ts; pqrC.copyClobber = ccQc; pqrC.time = pn.cycles; pqrC.VQN = (short)qc;
                // Writes 1 (default tag) when qa was empty, otherwise 0.
                if (wasEmpty)
                	pqrC.data = new AdamData(1L, AdamData.defaultDataTag);
                else
                	pqrC.data = new AdamData(0L, AdamData.defaultDataTag);
                
                if (!pn.pqf.writeReq(pqrC, Pqf.pqfWPA))
                {
                    // Setting stallRetry makes the next call skip the probe and rewrite the kept
                    // wasEmpty answer; for example, an empty qa whose write stalls still yields 1
                    // on the retry.
                    stallRetry = true;
                    return EXEC_STALLED;
                }
                else
                {
                    // Success advances to the next instruction and clears the retry state.
                    ts.pcOffset ++;
                    stallRetry = false;
                    da = null;
                    return EXEC_COMPLETE;
                }
            }
            else throw new SimStructuralException("Unknown UOP template instruction " + instruction);            
        }
        
        // MONADIC operations
        // get A operand, apply operator, write result to C
        
        if (!stallRetry || (stallRetry && da == null))
        {
            // A read is needed on a fresh call, or on a retry whose earlier read failed and left
            // da null. A retry after a stalled write skips it, so qa is not read a second time.
            PqfRequest pqrA = new PqfRequest();
            pqrA.ts = ts; pqrA.copyClobber = ccQa; pqrA.time = pn.cycles; pqrA.VQN = (short)qa;
            da = pn.pqf.readReq(pqrA, Pqf.pqfRPA);
            
            if (da == null)
            {
                // The read stalled and da is null, so the next call retries the read.
                stallRetry = true;
                return EXEC_STALLED;
            }
            // The operand is in hand, so from here only a stalled write makes the next call a retry.
            stallRetry = false;
        }
        
        // apply the operator; depends what operation type it is
        if (opcode.equals("move"))
        {
            // simply copy the data into the new variable
            dc = da;
        }
        else if (opcode.equals("not"))
        {
            // Each lane is inverted on its own. The word form uses XOR with all ones, which equals
            // bitwise NOT.
            if (da.isWordType())
				dc = new AdamData(da.wordVal() ^ 0xFFFFFFFFFFFFFFFFL, da.tagVal());
			else if (da.isPintType())
				dc = new AdamData(~da.pintHiVal(), ~da.pintLoVal(), da.tagVal());
			else if (da.isPshortType())
				dc = new AdamData(~da.pshortHiHiVal(), ~da.pshortHiLoVal(), ~da.pshortLoHiVal(),
						~da.pshortLoLoVal(), da.tagVal());
			else if (da.isPcharType())
				dc = new AdamData(~da.pcharHiHiVal() & 0xffff, ~da.pcharHiLoVal() & 0xffff,
						~da.pcharLoHiVal() & 0xffff, ~da.pcharLoLoVal() & 0xffff, da.tagVal());
			else // not implemented for FLOATs
			{
				// Float operands reach this point and raise a type exception.
				typeException(pn,da,ts);
	            return EXEC_EXCEPTION;
			}
        }
        // jmpl special op
        else if (opcode.equals("jmpl"))
        {
            if (!da.isWordType())
            {
                typeException(pn,da,ts);
                return EXEC_EXCEPTION;
            }

            // format the data
            AdamData ad = new AdamData(ts.pcOffset + 1L,5);
            
            // try to write
            PqfRequest pqrW = new PqfRequest();
            // The link value is the address after this instruction, written with tag 5. For
            // example, with pcOffset 10 the value 11 goes to qc, then control jumps to da's word.
            pqrW.data = ad; pqrW.ts = ts; pqrW.copyClobber = ccQc; pqrW.time = pn.cycles; pqrW.VQN = (short)qc;
            boolean result = pn.pqf.writeReq(pqrW, Pqf.pqfWPA);
            
            if (!result)
            {
                // da is kept, so the retry rewrites the link without reading qa again.
                stallRetry = true;
                return EXEC_STALLED;
            }
            else
            {
                // do the actual jump
                stallRetry = false;
                // The jump replaces pcOffset instead of incrementing it, and the word is truncated
                // to int.
                ts.pcOffset = (int)(da.wordVal());
            }
            // da stays set here, but because stallRetry is false the next call reads a new
            // operand.
            return EXEC_COMPLETE;
        }
        // spawn special op
        else if (opcode.equals("spawn"))
        {
            if (!da.isWordType())
            {
                typeException(pn,da,ts);
                return EXEC_EXCEPTION;
            }
            
            // On a retry after a stalled write stallRetry is still true, so no second thread is
            // spawned and the first call's dc is written. The other operators are recomputed from
            // the kept da on each retry.
            if (!stallRetry)
                dc = spawnThread(ts, pn, da.wordVal());
        }
        // allocate
        else if (opcode.equals("allocate"))
        {
	    	if (!da.isWordType())
	        {
	            typeException(pn,da,ts);
	            return EXEC_EXCEPTION;
	        }
	    	// On the first attempt the packet is built, with the operand word truncated to int as
	    	// the segment size.
	    	if (!doingAllocate)
	        {
		        tpkt = new TransportPacket();
		        tpkt.type = TransportPacket.ADMIN_TYPE;
		        tpkt.creationTime = pn.cycles;
		        AdamData memID = new AdamData((short) 0,(short) 0,(short) 0,7,(short) 0,
		                pn.getMemoryID(),0L);
		        tpkt.destAddr = memID;
		        tpkt.destVQN = -1;
		        tpkt.sequence = -1;
		        tpkt.payloadTime = pn.cycles;
		        tpkt.sourceAddr = ts.contextID;
		        tpkt.sourceVQN = (short)qc;
	
		        // create the data vector payload
		        Vector payload = new Vector();
		        payload.add(0, new Integer(TransportPacket.MEM_ALLOCATE));
		        payload.add(1,new Integer((int)da.wordVal())); // segment size
		        payload.add(2,ts.contextID);
		        payload.add(3,new Integer(qc));
		        tpkt.payload = payload;
		        
		        if (!pn.ni.sendAdminPkt(tpkt))
		        {
		            // The next call takes the else branch and resends the same tpkt.
		            doingAllocate = true;
		            return EXEC_STALLED;
		        }
		        doingAllocate = false;
	        }
	        else
	        {
	            if (!pn.ni.sendAdminPkt(tpkt))
	            {
	                doingAllocate = true;
	                return EXEC_STALLED;
	            }
	            doingAllocate = false;
	        }
	        
	        // No value is written to qc on this path; qc appears only as the packet's sourceVQN
	        // and as payload element 3.
	        ts.pcOffset ++;
	        stallRetry = false;
	        da = null;
	        return EXEC_COMPLETE;
	    		}
        else if (opcode.equals("sic"))
        {
            // Yields 1 when the operand is a capability and 0 otherwise, so it never raises a type
            // exception.
            if (da.isCap())
                dc = new AdamData(1L, AdamData.defaultDataTag);
            else
                dc = new AdamData(0L, AdamData.defaultDataTag);
        }
        // random
        else if (opcode.equals("random"))
        {
        	if (!da.isWordType())
        	{
				typeException(pn,da,ts);
				return EXEC_EXCEPTION;
        	}

        	// rand lies in [0, n), so each whole value below n is equally likely; a bound of 0
        	// gives 0.
        	double rand = rndm.nextDouble() * da.wordVal();
            // The cast truncates toward zero; for example, a draw of 0.73 with bound 10 gives 7.3,
            // which becomes 7. A negative bound gives values from 0 down toward that bound.
            dc = new AdamData((long) rand, AdamData.defaultDataTag);
        }
        // ptrsize
        else if (opcode.equals("ptrsize"))
        {
        	if (!da.isCap())
        	{
        		typeException(pn,da,ts);
        		return EXEC_EXCEPTION;
        	}
        	
            // Only capabilities carry a segment size, so any other operand raises a type
            // exception.
            dc = new AdamData(da.capSegmentSize(), AdamData.defaultDataTag);
        }
        // exchange bytes
        else if (opcode.equals("exch"))
        {
            System.out.println("exch op not yet implemented.");
        }
        // real op
        else if (opcode.equals("toreal"))
        {
            if (!da.isWordType())
            {
                typeException(pn,da,ts);
	            return EXEC_EXCEPTION;
            }
            
            // A long converts to double exactly only up to 2^53 in magnitude; larger words may be
            // rounded.
            dc = new AdamData((double)da.wordVal(), AdamData.defaultDataTag);
        }
        // int op
        else if (opcode.equals("toint"))
        {
            if (!da.isFloatType())
            {
                typeException(pn,da,ts);
	            return EXEC_EXCEPTION;
            }
            
            // The Java cast truncates toward zero, maps NaN to 0 and saturates out-of-range values
            // at Long.MIN_VALUE or Long.MAX_VALUE.
            dc = new AdamData((long)da.floatVal(), AdamData.defaultDataTag);
        }
        // extag
        else if (opcode.equals("extag"))
        {
        	if (da.isCap())
        	{
        		System.out.println("extag op not yet implemented.");
        	}
        	else
        	{
        		System.out.println("extag op not yet implemented.");
        	}
        }
        else throw new SimStructuralException("Unknown UOP template instruction " + instruction);
        
        // perform write
        PqfRequest pqrC = new PqfRequest();
        // Every value-producing opcode ends with this write of dc to qc.
        pqrC.ts = ts; pqrC.copyClobber = ccQc; pqrC.time = pn.cycles; pqrC.VQN = (short)qc; pqrC.data = dc;
        
        if (!pn.pqf.writeReq(pqrC, Pqf.pqfWPA))
        {
            // Both da and dc stay set, so the retry skips the read of qa.
            stallRetry = true;
            return EXEC_STALLED;
        }
        else
        {
            // Clearing da makes the next execution read a new operand.
            ts.pcOffset ++;
            stallRetry = false;
            da = null;
            return EXEC_COMPLETE;
        }
    }
    
    /**
     * A leading "@" marks a copy-clobber queue, and the "¤" prefix appears when a breakpoint
     * manager is attached.
     */
    public String getDesc()
    {
        String qaCC ="", qcCC = "";
        if (ccQa) qaCC = "@";
        if (ccQc) qcCC = "@";
        
        if (bpMgr != null) 
            return addComment(" " + "\u00a4" + " "+offsetStr+instruction+" "+qaCC+"q"+qa+","+qcCC+"q"+qc+"    ",comment);
        else return addComment("   " + offsetStr + instruction + " " + qaCC+"q" + qa + "," + qcCC+"q" + qc + "    ", comment);
    }
}
