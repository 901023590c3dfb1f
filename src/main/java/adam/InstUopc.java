/*
 * Runs a constant-operand instruction. Each movec form writes a constant to queue qc, packed
 * according to the opcode's sixth character, and allocatec sends a MEM_ALLOCATE admin packet to
 * the node's memory with the constant as segment size. The constructor coerces the constant, so
 * movecf holds a double and every other opcode a long. A stalled write or send returns
 * EXEC_STALLED. For allocatec, doingAllocate and tpkt let the next call resend the same packet,
 * while a stalled movec just rebuilds its value.
 */
package adam;

import java.util.Vector;

public class InstUopc extends AdamExec 
{
    /**
     * Decides whether getDesc prints fp or n; after the constructor it is true only for movecf.
     */
    private boolean isFp; 
    private double fp;
    private long n;
    
    // template parameters
    private boolean ccQc;
    private int qc;
    
    // state variables
    private boolean stallRetry;
	/**
	 * Set when a send is refused, so the next call resends tpkt instead of building a new packet.
	 */
	private boolean doingAllocate;
    private TransportPacket tpkt;
    
    public AdamExec deepCopy()
    {
    	// The constructor receives the already coerced constant, so the copy keeps the same value.
    	return new InstUopc(instNo, opcode, isFp, n, fp, ccQc, qc, comment);
    }
    
    public InstUopc(int instNo_, String inst, boolean isFp_, long n_, double fp_, 
            boolean ccQc_, int qc_, String comment)
    {
    	
        super(inst,comment,instNo_);
        doingAllocate = false;
        
        ccQc = ccQc_;
        qc = qc_;
        isFp = isFp_;
        n = n_;
        fp = fp_;
        
        // force movecf to fp type, and allocatec to word type
        if (inst.equals("movecf"))
        {
            // When movecf is given an integer constant, that constant is carried as a double.
            if (!isFp)
            {
                isFp = true;
                fp = n;
            }
        }
        else
        {
            // Every other opcode truncates a double constant toward zero; for example, 3.9 becomes
            // 3.
            if (isFp)
            {
                isFp = false;
                n = (long)fp;
            }
        }
        
        // An unrecognised opcode only prints a warning; the instruction is still built.
        if (inst.equals("movecf") || inst.equals("allocatec") || inst.equals("movecl") 
                || inst.equals("moveci") || inst.equals("movecs") || inst.equals("movecc"))
        { }
        else System.out.println("Uopc template instruction " + inst + " not recognized.");
        stallRetry = false;
    }

    /***************************************************************************************************
     * 
     * EXEC FUNCTION
     * 
     * Returns 0 on success, 1 on stall, 3 on breakpoint.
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
            return EXEC_BREAKPOINT;
        }
        
        // Any opcode starting with 'm' is handled as a movec form chosen by character 5. Every
        // other opcode takes the allocatec path.
        if (opcode.charAt(0) == 'm') // movec ...
        {
            AdamData dc = null;
            if (opcode.charAt(5) == 'f')
                dc = new AdamData(fp, AdamData.defaultDataTag);
            else if (opcode.charAt(5) == 'l')
                dc = new AdamData(n, AdamData.defaultDataTag);
            else if (opcode.charAt(5) == 'i')
                dc = new AdamData(0,(int)n, AdamData.defaultDataTag);
            else if (opcode.charAt(5) == 's')
                dc = new AdamData((short)0,(short)0,(short)((n>>16) & 0xFFFF),(short)(n & 0xFFFF),
                        AdamData.defaultDataTag);
            else if (opcode.charAt(5) == 'c')
                dc = new AdamData(0,0,(int)((n>>16) & 0xFFFF),(int)(n & 0xFFFF),
                        AdamData.defaultDataTag);
                
            PqfRequest pqrC = new PqfRequest();
            pqrC.ts = ts; pqrC.copyClobber = ccQc; pqrC.time = pn.cycles; pqrC.VQN = (short)qc; pqrC.data = dc;
            
            if (!pn.pqf.writeReq(pqrC, Pqf.pqfWPA))
            {
                // exec never reads stallRetry, so the retry rebuilds the same dc from the fixed
                // constant.
                stallRetry = true;
                return EXEC_STALLED;
            }
        }
        // allocatec
        else if (!doingAllocate)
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
	        // The long constant is truncated to int for the segment size.
	        payload.add(1,new Integer((int)n)); // segment size
	        payload.add(2,ts.contextID);
	        payload.add(3,new Integer(qc));
	        tpkt.payload = payload;
	        
	        if (!pn.ni.sendAdminPkt(tpkt))
	        {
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
        
        // A successful write or send advances the thread to the next instruction.
        ts.pcOffset ++;
        stallRetry = false;
        return EXEC_COMPLETE;
    }
       
    public String getDesc()
    {
        // The constant is printed as a double only for movecf, because isFp was coerced in the
        // constructor.
        String qcCC = "";
        if (ccQc) qcCC = "@";        
        String nStr;
        if (isFp)
            nStr = Double.toString(fp);
        else nStr = Long.toString(n);
        if (bpMgr != null) 
            return addComment(" " + "\u00a4" + " "+offsetStr+instruction+" "+nStr+","+qcCC+"q"+qc+"    ",comment);
        else return addComment("   " + offsetStr + instruction + " " + nStr + "," + qcCC+"q"+qc + "    ", comment);
    }
}
