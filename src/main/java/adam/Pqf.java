package adam;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/** 
 * The PQF models the physical structure that is the the PQF as far as timing
 * is concerned.  This implements the queue for requests and the insertion and
 * eviction policies of the PQF.
 */
public class Pqf {
    /** The data elements of the PQF...a hash of a record, based on the tag key */
    private HashMap pqf;
    /** The meta-information <i>about</i> the data in the PQF...tag/flag arrays */
    private HashMap pqfTags;
    /** Cache lines in the PQF */
    public static final short pqfLines=128; 
    /** Memory per vq line in the PQF, in bytes */
    public static final short VQNFsize = 7;
    /** When to pick lines to write back from the PQF */
    public static final short pqfThreshold = 124;
    /**
     * Port indices into readReq/readAck; pqfNumRP sizes those arrays and must stay one past the
     * last index.
     */
    public static final short pqfRPA = 0;
    public static final short pqfRPB = 1;
    public static final short pqfRPni = 2;
    /** Number of read ports */
    public static final short pqfNumRP = 3;
    /**
     * Port indices into writeReq/writeAck; pqfNumWP sizes those arrays and must stay one past the
     * last index.
     */
    public static final short pqfWPA    = 0;
    public static final short pqfWPniA     = 1;
    public static final short pqfWPniB   = 2;
    /** Number of write ports */
    public static final short pqfNumWP    = 3;

    /**
     * The current time according to the machine (simulated cycle count)
     */
    private long time;
    /** 
     * Reference to the global profiler 
     */
    private Profiler prof;
    /** 
     * Reference to the scheduler 
     */
    private Scheduler sched;
    /** 
     * Reference to the environment memory module 
     */
    private EnvMemory eMem;
    /** 
     * Reference to the local ProcNode that this PQF is a part of 
     */
    private ProcNode pNode;
    /** 
     * An array of requests received by the read ports of the PQF this cycle. 
     */
    private PqfRequest readReq[] = new PqfRequest[pqfNumRP];
    /** 
     * An array of acknowledgements for the above read requests 
     */
    private boolean readAck[] = new boolean[pqfNumRP];
    /** 
     * An array of requests received by the write ports of the PQF this cycle.
     */
    private PqfRequest writeReq[] = new PqfRequest[pqfNumWP];
    /** 
     * An array of acknowledgements for the above write requests 
     */
    private boolean writeAck[] = new boolean[pqfNumWP];
    /** 
     * Determines if a write happened this cycle. 
     */
    private boolean writeHappened = false;
    /** 
     * A list of all pending reads/writes not yet started
     */
    private LinkedList pending;
    /** 
     * End-to-end latency in cycles for a read request to the PQF 
     */
    private static final short defaultReadReqLatency=1;
    /** 
     * End-to-end latency in cycles for a write request to the PQF 
     */
    private static final short defaultWriteReqLatency=1;
   /** 
     * End-to-end latency in cycles for a flush request to the PQF 
     */
    private static final short defaultFlushReqLatency=1;
    /** 
     * Latency between flush_req and flush_ack on a clean line 
     */
    private static final short PqfNullFlushOverhead=1;
    /** 
     * Requests headed for migrated PQF contents (from PQF::assert) 
     */
    private PqfRequest eMemReadReq[] = new PqfRequest[1];
    /** 
     * A list of pending reads to eMem, and when they came from
     */
    private Vector eMemPendingReads;
    /** 
     * Requests headed to migrated PQF contenst (from PQF::assert)
     */
    private PqfRecord eMemWriteReq[] = new PqfRecord[1];
    /** 
     * A queue of subcontexts to flush also acts as buffer between flushAck
     * and flushReq
     */
    private LinkedList flushContextReq;
    /** 
     * In this Hash, a context must be requested for flush and added to this
     * Hash before a flush is executed on that context.
     * <p>
     * This Hash is iterated over every functional-sim cycle to check for 
     * any completed context flushes.
     */
    private HashMap flushContextDone;

    /**
     * Both maps are sized at 256 so that a full PQF of 128 lines stays under the default 0.75 load
     * factor (192 entries) and never rehashes.
     */
    public Pqf (Profiler profiler, Scheduler scheduler, EnvMemory envMem, ProcNode procNode) {
        pqf = new HashMap(256);
        pqfTags = new HashMap(256);
        pending = new LinkedList();
        eMemPendingReads = new Vector();
        flushContextReq = new LinkedList();
        flushContextDone = new HashMap();
        prof = profiler;
        sched = scheduler;
        eMem = envMem;
        pNode = procNode;
        int i;
        for(i=0;i<pqfNumRP;i++) {
            readReq[i] = null;
            readAck[i] = false;
        }
        for(i=0;i<pqfNumWP;i++) {
            writeReq[i] = null;
            writeAck[i] = false;
        }
        writeHappened = false;
        for(i=0;i<1;i++) {
            eMemReadReq[i] = null;
        }
        for(i=0;i<1;i++) {
            eMemWriteReq[i] = null;
        }
    }

    /** 
     * The PQF-machine's goes through the follow operations:
     * <p>
     * <ul>
     * <li>record the active number of lines
     * <li>remove lines to eMem if necessary
     * <li>clear pending reads and writes and acknowledgements
     * <li>start any pending reads/writes if appropriate
     * </ul>
     */
    public void update() throws TypeException, SimStructuralException {
        prof.pqfActiveLines(pqfTags.size());
        // Every data line has a tag, but placeholder tags have no data yet, so the tag count may
        // exceed the data count but never fall below it.
        if(pqfTags.size()<pqf.size()) {
            throw new SimStructuralException("More data entries in the PQF than tag entries");
        }
        int i;
        for(i=0;i<pqfNumRP;i++) {
            if(readReq[i]!=null) {
            // A read that was not acknowledged becomes a pending fetch from eMem. It is skipped if
            // the same request is already pending or already waiting on eMem, because the thread
            // retries every cycle and would otherwise queue duplicate fetches.
            if(!readAck[i]) { //request not acknowledged
                PqfPending pp= new PqfPending(defaultReadReqLatency,readReq[i],true);
                boolean repeatReq = false;
                PqfPending ppcheck = null;
                Iterator e = pending.iterator();
                while(e.hasNext()) {
                    ppcheck = (PqfPending)e.next();
                    if(ppcheck.request.equals(pp.request)) {
                        repeatReq=true;
                    }
                }
                Enumeration e1 = eMemPendingReads.elements();
                while(e1.hasMoreElements()) {
                    PqfRequest pr = (PqfRequest)e1.nextElement();
                    if(pr.equals(pp.request)) {
                        repeatReq=true;
                    }
                }
                if(!repeatReq) {
                    pending.add(pp);
                }
            }
            }
        }
        for(i=0;i<pqfNumWP;i++) {
            if(writeReq[i]!=null) {
            // An unacknowledged write also queues a read-type pending entry, which fetches the
            // line from eMem so it can be merged with the data written locally.
            if(!writeAck[i]) {
                PqfPending pp = new PqfPending(defaultWriteReqLatency,writeReq[i],true);
                boolean repeatReq = false;
                PqfPending ppcheck = null;
                Iterator e = pending.iterator();
                while(e.hasNext()) {
                    ppcheck = (PqfPending)e.next();
                    if(ppcheck.request.equals(pp.request)) {
                        repeatReq = true;
                    }
                }
                if(!repeatReq) {
                    pending.add(pp);
                }
            }
            }
        }
        
        /** 
         * Start removing the data in context-sets marked for removal
         */                
        if (flushContextReq.size() != 0) {
            // Only one flush request is taken per cycle; the rest wait in FIFO order.
            PqfRequest flushReq=(PqfRequest)(flushContextReq.getFirst());
            flushContextReq.remove(flushReq);
            // search for all possible keys
           
           /* ts.queueCreated[], not queueResident[] must be used in
            * checking if a VQN exists in the Pqf in this case.
            * 
            * One case this is true is when a write to vq2 happens
            * before a write to vq1--the pqf will get a a request from
            * the write port and start removing it, resident --> false;
            * when the line is retired, the pqf will remove the line
            * from the internal storage structures and set queueResident
            * and queueCreated 
            * * 
            * The functional simulator must now do a flushReq, but if it only
            * checks queueResident the line will not be removed, because
            * that boolean is true for nothing right now.  So the line would
            * be mostly sorta-kinda cleared, but for all pracitcal purposes
            * it will not be clear...would remain scheduled, etc.  NOT GOOD.
            * 
            * We must use queueCreated because though the line will be completely
            * cleared by the PQF, these booleans are set TRUE on a line in pendante
            * in the machine, and will remain that way even after the line has
            * been evicted.
            * 
            */
            boolean didNullFlush = false;
            for(i=0;i<pqfLines;i++) {
                if(flushReq.ts.queueCreated[i]) {
                    Long key=makeTag(flushReq.ts, (short)i);
                    PqfTags pt = (PqfTags)pqfTags.get(key);
                    // A placeholder still waiting for its eMem fetch has no data to flush; the
                    // fetch fills it as usual.
                    if(pt!=null && !pt.placeholder) {
                        pt.marked=true;
                        PqfRecord pqrNull = (PqfRecord)pqf.get(key);
                        // A dirty line with queued data is sent to eMem as a write-back. An empty
                        // or clean line is dropped at once, and its queue object is handed back to
                        // the thread state.
                        if(pqrNull.q.length()!=0 && pt.dirty) {
                            PqfRequest pr = new PqfRequest();
                            pr.ts = flushReq.ts;
                            pr.VQN = (short)i;
                            pr.time = time;
                            PqfPending pp2 = new PqfPending(defaultFlushReqLatency,pr,false);
                            pending.add(pp2);
                        } else {
                            pqf.remove(key);
                            pqfTags.remove(key);
                            didNullFlush = true;
                            /* This bit of code is safe to execute even if the
                             * thread is not aware of the VQN in question
                             */
                            flushReq.ts.queueResident[i]=false;
                            flushReq.ts.queueFile[i]=pqrNull.q;
                        }
                    }
                }
            }
            // A flush that dropped any line at once is charged a single overhead, however many
            // lines it dropped.
            if(didNullFlush) {
                prof.eMemWriteBW(PqfNullFlushOverhead);
            }
        }
        
        // Eviction starts once more than 124 of the 128 lines are tagged. This keeps up to 3 lines
        // free for new placeholders and writes while write-backs are in flight.
        if(pqfTags.size()>pqfThreshold) {
            Long lru = LRU(); 
            PqfTags lruTag = (PqfTags)pqfTags.get(lru);
            if(lruTag!=null) {
                lruTag.marked=true;
                PqfRecord pqrNull = (PqfRecord)pqf.get(lru);
                // A clean victim is dropped without traffic to eMem; a dirty one is queued as a
                // one-cycle write-back unless an equal request is already pending.
                if(!lruTag.dirty) {
                    pqf.remove(lru);
                    pqfTags.remove(lru);
                    pqrNull.threadState.queueResident[vqnFromTag(lru)]=false;
                } else {
                PqfRequest myPr = new PqfRequest();
                myPr.ts = lruTag.ts;
                myPr.VQN = vqnFromTag(lru);
                myPr.time = time;
                PqfPending pp = new PqfPending((short)1,myPr,false);
                boolean found = false;
                for(int n=0;n<pending.size();n++) {
                    if(((PqfPending)pending.get(n)).request.equals(pp.request)) {
                        found = true;
                    }
                }
                if(!found) {
                    pending.add(pp);
                }
            }
            } else {
                // Reached when every tagged line is marked, write-only, a placeholder or mapped
                // with data, so LRU() has no candidate. The tags are dumped and the simulation
                // exits.
                printPqfDebug ();
                System.exit(0);
            }
        }
        prof.pqfPendingReqs(pending.size());

        // checks the responses for data correspondence: eMem --> PQF
        LinkedList responses = eMem.pqfGet();
        if(responses!=null) {
            // Walks from the end so that remove(i) never shifts an element that has not been
            // visited yet.
            for(i=responses.size()-1;i>=0;i--) {
                PqfRecord ememResp = (PqfRecord)responses.get(i);
                responses.remove(i);
                boolean sanity = false;
                // Match the data with what was sent
                Enumeration e = eMemPendingReads.elements();
                while(e.hasMoreElements()) {
                    PqfRequest pr = (PqfRequest)e.nextElement();
                    // A response matches a pending read only if time, thread state and VQN all
                    // match. The time stamp is the one assert_() set when the read was sent.
                    if (ememResp.time == pr.time && 
                        ememResp.threadState.equals(pr.ts) &&
                        ememResp.VQN == pr.VQN) {
                        sanity = true;
                        eMemPendingReads.remove(pr);
                        Long keyValue = makeTag(ememResp.threadState,ememResp.VQN);
                        PqfTags retTag = (PqfTags)pqfTags.get(keyValue);
                        // Data fetched for a thread that is now a scheduled primary is not
                        // installed; it is only counted as wasted.
                        if(!(ememResp.threadState.primary&&ememResp.threadState.scheduled)) {
                            if(retTag!=null) {
                                // The line was reserved as a placeholder and nothing was written
                                // locally meanwhile, so the fetched data is installed as a clean,
                                // valid line.
                                if(retTag.placeholder&&(!retTag.writeOnly)) {
                                    /* Should remove the record after checking if
                                     * this is a Primary and that Primary is scheduled
                                     * Then throw the record away
                                     */
                                    pqf.put(keyValue,ememResp);
                                    retTag.placeholder=false;
                                    retTag.valid=true;
                                    retTag.LRU=time;
                                    retTag.writeOnly=false;
                                    retTag.dirty = false;
                                } else {
                                    if(retTag.placeholder&&retTag.writeOnly) {
                                        throw new SimStructuralException ("placeholder tags cannot also be " +
                                                "write-only...double check writeReq routine.");
                                    }
                                    // The line was written locally while the fetch was in flight.
                                    // The local entries are appended after the fetched ones, so
                                    // eMem data comes out first, and the merged line is dirty.
                                    retTag.writeOnly=false;
                                    retTag.LRU=time;
                                    retTag.dirty=true;
                                    retTag.valid=true;
                                    PqfRecord toMerge = (PqfRecord)pqf.remove(keyValue);
                                    Queue merged = ememResp.q;
                                    // must merge because the threadstate object might
                                    // hold this object currently as its queueFile{}.
                                    if(toMerge.q != merged) {
                                        while(!toMerge.q.isEmpty()) {
                                            merged.enqueue(toMerge.q.dequeue());
                                        }
                                    }
                                    pqf.put(keyValue,ememResp);
                                    retTag.ts.queueResident[ememResp.VQN]=true;
                                }
                            } else {
                                throw new SimStructuralException ("data returned from eMem that does not " +
                                        "correspond to any reserved lines in the PQF");
                            }
                        } else {
                            prof.pqfWasted();
                        }
                    }
                }
                // Every eMem response must match an outstanding read; anything else is a
                // structural error.
                if(!sanity) {
                    throw new SimStructuralException ("response from eMem was unmatched to anything in PQF's pending response queue");
                }
            }
        }
        

        int numWrites = 0;
        int numReads = 0;
        for(i=0;i<pending.size();i++) {
        PqfPending pp = (PqfPending)pending.get(i);
            if(pp.update()) { 
            if(!pp.readRequest) { //write
       
                // At most one write-back and one fetch can go to eMem per cycle, because
                // eMemWriteReq and eMemReadReq each hold one slot.
                if(numWrites < 1) { //Sanity
                    PqfRecord writeRec = (PqfRecord)pqf.remove(makeTag(pp.request.ts,pp.request.VQN));
                    PqfTags writeTags = (PqfTags)pqfTags.remove(makeTag(pp.request.ts,pp.request.VQN));
                    writeRec.time = time;
                    // eMemMerge carries the write-only flag so eMem knows whether the line holds
                    // only locally written entries.
                    writeRec.eMemMerge = writeTags.writeOnly;
                    eMemWriteReq[numWrites++] = writeRec;
                    if(!pending.remove(pp)) {
                        throw new SimStructuralException("a pending operation entry was not " +
                                "found while trying to remove it.");
                    }
                    // pp was started and removed, so the entry after it now sits at index i.
                    i--;
                }
                
            } else { //read
                if(numReads < 1) { //Sanity

                    PqfTags pt =(PqfTags)pqfTags.get(makeTag(pp.request.ts,pp.request.VQN));
                    if(pt!=null) { //tag found
                        pp.request.time = time;
                        eMemReadReq[numReads++] = pp.request;
                        if(!pending.remove(pp)) {
                            throw new SimStructuralException("a pending operation entry was not" +
                                    " found while trying to remove it.");
                        }
                        i--;
                    } else { //tag NOT found
                        // No tag exists yet, so a data-less placeholder is reserved. A write
                        // arriving before the fetch returns then turns it into a write-only line,
                        // and the response fills it.
                        if(pqfTags.size()<pqfLines) {
                            PqfTags resvdRead = new PqfTags(pp.request.ts);
                            resvdRead.valid = false;
                            resvdRead.placeholder=true;
                            resvdRead.writeOnly = false;
                            resvdRead.LRU = time;
                            resvdRead.dirty = false;
                            pqfTags.put(makeTag(pp.request.ts,pp.request.VQN),resvdRead);
                            pp.request.time = time;
                            pp.request.ts.queueCreated[pp.request.VQN]=true;
                            eMemReadReq[numReads++] = pp.request;
                            if(!pending.remove(pp)) {
                                throw new SimStructuralException("a pending operation entry was not" +
                                        " found while trying to remove it.");
                            }
                            i--;
                        } else if(pqfTags.size()>pqfLines) {
                            throw new SimStructuralException("more cache line entries than there are cache lines");
                        } else {
                            // The tags are full, so the LRU line is sent straight into the single
                            // write-back slot, freeing room for this read on a later cycle.
                            if(numWrites < 1) { //Sanity
                                Long lru = LRU();
                                PqfTags lruTag = (PqfTags)pqfTags.get(lru);
                                lruTag.marked=true;
                                PqfRequest myPr = new PqfRequest();
                                myPr.ts = lruTag.ts;
                                myPr.VQN = vqnFromTag(lru);
                                myPr.time = time;
                                PqfPending ppf = new PqfPending((short)1,myPr,false);
                                boolean found = false;
                                for(int n=0;n<pending.size();n++) {
                                    if(((PqfPending)pending.get(n)).request.equals(ppf.request)) {
                                        found = true;
                                    }
                                }
                                if(!found) {
                            PqfRecord writeRec = (PqfRecord)pqf.remove(makeTag(ppf.request.ts,ppf.request.VQN));
                            PqfTags writeTags = (PqfTags)pqfTags.remove(makeTag(ppf.request.ts,ppf.request.VQN));
                            writeRec.time = time;
                            writeRec.eMemMerge = writeTags.writeOnly;
                            eMemWriteReq[numWrites++] = writeRec;
                                }
                            }
                        }
                    }
                } // end Sanity
            }
            }
        }
        
        Iterator e = flushContextDone.keySet().iterator();
        while (e.hasNext()) {
            PqfRequest pr = (PqfRequest) e.next();
            boolean done = true;
            
            // A context's flush is done once no pending write-back carries its contextID. After it
            // is true the check is skipped, so it stays true until acknowledged.
            if(!((Boolean)(flushContextDone.get(pr))).booleanValue()) {
                for(i=0; i<pending.size(); i++) {
                    PqfPending pp3 = (PqfPending)pending.get(i);
                    if(!pp3.readRequest) {
                        if(pp3.request.ts.contextID.equals(pr.ts.contextID)) {
                            done = false;
                        }
                    }
                }
            }
            flushContextDone.put(pr,new Boolean(done));
        }
        
        
        e = pqf.keySet().iterator();
        while(e.hasNext()) {
            Object h = e.next();
            PqfRecord pqfLine = (PqfRecord)pqf.get(h);
            // A mapped VQN with queued data sends a copy of its head to the NI each cycle. The
            // head is dequeued only when the NI accepts it, so a refused send is retried next
            // cycle.
            if (pqfLine.threadState.queueMapped[pqfLine.VQN] &&
                    pqfLine.q.size() > 0) {
                PqfTags pqfTag = (PqfTags)pqfTags.get(h);
                if(pqfTag.writeOnly) {
                    prof.pNodeWoMapCheats(1);
                }
                PqfRequest pqrC = new PqfRequest();
                ThreadState targetTS = pNode.emem.getInternContext (pqfLine.threadState.queueMapDest[pqfLine.VQN]);
                pqrC.ts = targetTS;
                pqrC.copyClobber = false;
                pqrC.destCap = pqfLine.threadState.queueMapDest[pqfLine.VQN]; // for ni
                pqrC.time = pNode.cycles;
                pqrC.VQN = pqfLine.threadState.queueMapDestVQN[pqfLine.VQN];
                pqrC.data = (AdamData)pqfLine.q.copy();
                if(pNode.ni.pqfSendReq(pqrC,pqfLine.threadState.contextID, pqfLine.VQN)) {
                    pqfLine.q.dequeue();
                }
            }
        }
        
        /**
         * Update machine time, remove last cycle's requests/responses
         */
        time++;
        for(i=0;i<pqfNumRP;i++) {
            readReq[i] = null;
            readAck[i] = false;
        }
        for(i=0;i<pqfNumWP;i++) {
            writeReq[i] = null;
            writeAck[i] = false;
        }
        writeHappened = false;
    }
    
    /**
     * Removes and send requests to the environment memory for storage
     * (migrated data) from the read or write queues of this module as
     * requested by the update function.
     */
    public void assert_() throws SimStructuralException {
        int i=0;
        // The lists are passed to eMem every cycle even when they are empty. Each sent read is
        // also kept in eMemPendingReads so update() can match the response.
        LinkedList emrr = new LinkedList();
        for(i=0;i<1;i++) {
            if(eMemReadReq[i] != null) {
                eMemReadReq[i].time = time;
                emrr.add(eMemReadReq[i]);
                eMemPendingReads.add(eMemReadReq[i]);
                eMemReadReq[i] = null;
            }
        }
        // eMem is expected to always accept, since at most one read and one write are offered per
        // cycle.
        if(!eMem.pqfRead(emrr)) {
            throw new SimStructuralException("environment memory rejected a read request that should have worked");
        }
        LinkedList emwr = new LinkedList();
        for(i=0;i<1;i++) {
            if(eMemWriteReq[i] != null) {
                eMemWriteReq[i].time = time;
                emwr.add(eMemWriteReq[i]);
                eMemWriteReq[i] = null;
            }
        }
        if(!eMem.pqfWrite(emwr)) {
            throw new SimStructuralException ("environment memory rejected a write request that should have worked");
        }
    }
    
    /**
     * The context is registered as not done, so flushAck() returns false until update() sees no
     * pending write-back for it.
     */
    public void flushReq(PqfRequest context)  {
        flushContextReq.add(context);
        flushContextDone.put(context,new Boolean(false));
    }
    
    public boolean flushAck(PqfRequest context) throws SimStructuralException {
        // Asking for an acknowledgement on a context that was never passed to flushReq() is an
        // error.
        Boolean done = (Boolean) flushContextDone.get(context);
        if (done == null)
        {
            throw new SimStructuralException ("Attempt to get flush acknowledge" +
                    " on a context that never was requested to flush.");
            
        }
        else
        {
            flushContextDone.remove(context);
            return done.booleanValue();
        }
    }
    
    /**
     * Performs PQF migration prioritization (un-implemented)
     */
    public PqfRecord migrateLine(ThreadState ts, short VQN) {
        return null;
    }
    
    /**
     * Inserts a line into the PQF and tags in the PQF and Tags HashMaps
     * (un-implemented)
     */
    public boolean insertLine(PqfRecord line) {
        return false;
    }
    
    /**
     * Reads out and returns a PqfRecord identified by the PqfRequest pqr 
     * if the request can be fulfilled in one cycle
     * @param pqr The request for a PQF cache line and element.
     * @param port The port number
     */
    public AdamData readReq(PqfRequest pqr, short port) throws TypeException, SimStructuralException {
        ThreadState ts = pqr.ts;
        // All reads in a cycle must come before any write; writeReq() sets writeHappened, and
        // update() clears it.
        if(writeHappened) {
            throw new SimStructuralException("write happened before reads within an asynchronous cycle--invariant violated\n" + pqr.ts.debugString ());
        }
        // VQN must fit in 0..127, the 7 bits that makeTag() reserves for it.
        if (ts.contextID.isCap() && pqr.VQN < pqfLines  &&pqr.VQN >= 0) {
            if(readReq[port] == null) {
                readReq[port] = pqr;
                Long hashTag = makeTag(ts, pqr.VQN);
                
                PqfRecord retQ = (PqfRecord)pqf.get(hashTag);
                PqfTags retTag = (PqfTags)pqfTags.get(hashTag);
                // On a miss the read is left unacknowledged, so update() queues a fetch.
                // queueCreated is set so that a later flush still finds this VQN.
                if(retQ==null) { // no data in PQF
                    prof.pqfReadReq(false); //record miss
                    readAck[port]=false;  //do not acknowledge the request
                    sched.yieldThread(Scheduler.STRUCTURALSTALL);
                    ts.queueCreated[pqr.VQN]=true;
                    return null;
                } else {
                    readAck[port]=true; //acknowledge request
                    retTag.LRU = time;
                    // A write-only line holds only locally written entries, not the fetched
                    // contents. The request is acknowledged so no second fetch is queued, but the
                    // thread must wait for the merge.
                    if(retTag.writeOnly) { //WO query
                        prof.pqfReadReqWO();
                        prof.pqfReadReq(false); //record miss
                        readAck[port]=true; //acknowledge request
                        sched.yieldThread(Scheduler.STRUCTURALSTALL); //not ready yet
                        return null;
                    } else { //RO query
                        prof.pqfReadReq(true);
                        // When the queue is mapped elsewhere, a non-empty-query read yields with
                        // code 2 and records exception type 1 for this thread on the ProcNode.
                        if(retQ.mapTarget!=null&&!pqr.emptyQuery) { //queue map occurred
                            sched.yieldThread(Scheduler.EXCEPTION);
                            pNode.exceptionInfo.ts = ts;
                            pNode.exceptionInfo.exceptionType = 1;
                            return null;
                        } else { //queue map did not occur (or empty query)
                            AdamData retDat;
                            // copyClobber reads the head without removing it; otherwise the head
                            // is consumed.
                            if(pqr.copyClobber) {
                                retDat = (AdamData)retQ.q.copy();
                            } else {
                                retDat = (AdamData)retQ.q.dequeue();
                            }
                            pqr.data=retDat;
                            // A null from the queue means it is empty; the thread yields with code
                            // 0.
                            if (retDat==null) { //QAE -- QAE stalled/thrown
                                prof.pqfRead(true);
                                sched.yieldThread(Scheduler.DATASTALL);
                                return null;
                            } else { //read OK!
                                prof.pqfRead(false);
                                return retDat;
                            }
                        }
                    }
                }
            } else {
                throw new SimStructuralException("double-request on PQF read port\n" + pqr.ts.debugString ());
            }
        } else {
            throw new SimStructuralException("read request to PQF with malformed " +
                    "request structure\n" + pqr.ts.debugString ());
        }
    }

    /**
     * Helper function for sending AdamData (payload) from the PQF to the NI
     * if this Thread's VQN is mapped.  If the NI cannot currently send it,
     * the Thread's VQN is preserved in the PQF and the Thread unscheduled.
     */
    public boolean niSendHelper (PqfRequest pqr) {
        PqfRequest pqrC = new PqfRequest();
        // The outgoing request is addressed to the map destination context and its destination
        // VQN, not to the writer's own queue.
        ThreadState targetTS = pNode.emem.getInternContext (pqr.ts.queueMapDest[pqr.VQN]);
        pqrC.ts = targetTS;
        pqrC.copyClobber = false;
        pqrC.destCap = pqr.ts.queueMapDest[pqr.VQN];
        pqrC.time = pNode.cycles;
        pqrC.VQN = pqr.ts.queueMapDestVQN[pqr.VQN];
        //takes place under the assumption of no data errors (see assertion above)
        pqrC.data = pqr.data;
        
        return pNode.ni.pqfSendReq(pqrC,pqr.ts.contextID, pqr.VQN);
    }

    /**
     * Write a PqfRecord to the PQF tag hashmap
     * @param pqr The request + data for a PQF cache line and element.
     * @param port The port number
     */
    public boolean writeReq(PqfRequest pqr, short port) throws TypeException, SimStructuralException {
        ThreadState ts = pqr.ts;
        // Set before validation, so even a rejected write blocks any later read in this cycle.
        writeHappened = true; //NO READS AFTER A WRITE WITHIN A CYCLE
        if (ts.contextID.isCap() && pqr.VQN < pqfLines  &&pqr.VQN >= 0 && pqr.data != null) {
            if(writeReq[port] == null) {
                writeReq[port] = pqr;
                Long keyValue = makeTag(ts,pqr.VQN);
                Queue qEnq;
                PqfRecord retQ = (PqfRecord)pqf.get(keyValue);
                boolean mappedReq=false;
                if(pqr.ts.queueMapped[pqr.VQN]) {
                    mappedReq=true;
                }
                if(retQ==null) { //no data; placeholder or no cache lines avail
                    PqfTags retTag = (PqfTags)pqfTags.get(keyValue);
                    /* copyClobber check: 
                     * 
                     * should never exist a placeholder lineif the calling thread is not
                     * privileged and can clobber (which is the only time copyClobber is
                     * true).  Any write performed to replace a placeholder means that
                     * the line must be refilled...but if this request cannot store that line
                     * 
                     * * SHOULD be an assertion that checks for some privilege flag on the TS.
                     * * * this is the wrong place really, the check of this section sets
                     * * * the entire pqfLine count on fire by adding a line 
                     */
                    if (retTag!=null && !pqr.copyClobber) { //placeholder case
                        // With no data line, an existing tag must be a placeholder reserved by a
                        // pending fetch.
                        if (!retTag.placeholder) {
                            throw new SimStructuralException("non-placeholder tag exists but no data in PQF; check PQF line retirement function.\n" + pqr.ts.debugString ());
                        } else {
                            // The placeholder becomes write-only. When the fetch returns, update()
                            // merges this data behind the fetched entries.
                            retTag.placeholder=false;
                            retTag.writeOnly=true;
                            retTag.LRU=time;
                            prof.pqfWriteReq(true);
                            prof.pqfWrite(false);
                            PqfRecord woRec = new PqfRecord();
                            qEnq = new Queue();
                            qEnq.enqueue(pqr.data);
                            woRec.q = qEnq;
                            woRec.threadState=ts;
                            woRec.VQN=pqr.VQN;
                            pqf.put(keyValue,woRec);
                            ts.queueCreated[pqr.VQN]=true;
                            writeAck[port] = true;
                            // A mapped write does not stay in the line: it is removed again and
                            // forwarded to the NI. The thread yields if the NI refuses.
                            if(mappedReq) {
                                woRec.q.dequeue(); //clear
                                if(niSendHelper(pqr)) {
                                    return true;
                                } else {
                                    sched.yieldThread(Scheduler.STRUCTURALSTALL);
                                    return false;
                                }
                            } else {
                                return true;
                            }
                        } 
                    } else if (pqfTags.size()<pqfLines  && !pqr.copyClobber) {//added cache line case
                        prof.pqfWriteReq(true);
                        prof.pqfWrite(false);
                        /* Check if a VQN has been created that the write target
                         * thinks is full, but has no lines in the PQF*/
                        if(!pqr.ts.queueCreated[pqr.VQN]) { 
                            PqfRecord qRec = new PqfRecord();
                            qEnq = new Queue();
                            qEnq.enqueue(pqr.data);
                            qRec.q = qEnq;
                            qRec.threadState=ts;
                            qRec.VQN=pqr.VQN;
                            pqf.put(keyValue,qRec);
                            PqfTags qTags = new PqfTags(ts);
                            qTags.valid = true;
                            qTags.dirty = true;
                            qTags.writeOnly = false;
                            qTags.placeholder = false;
                            qTags.LRU = time;
                            pqfTags.put(keyValue,qTags);
                            ts.queueCreated[pqr.VQN]=true; //set ts.queueCreated when data written into PQF
                            ts.queueResident[pqr.VQN]=true;
                            writeAck[port] = true; //operation value in UOP could be true as well
                            if(mappedReq) {
                                qTags.dirty = false;
                                qRec.q.dequeue();
                                if(niSendHelper(pqr)) {
                                    return true;
                                } else {
                                    sched.yieldThread(Scheduler.STRUCTURALSTALL);
                                    return false;
                                }
                            } else {
                                return true;
                            }
                        } else {
                            // The VQN was created before but has no line here, so its earlier
                            // contents may be in eMem. The write is stored as write-only and left
                            // unacknowledged, which makes update() queue a fetch to merge with it.
                            PqfRecord woRec = new PqfRecord();
                            qEnq = new Queue();
                            qEnq.enqueue(pqr.data);
                            woRec.q = qEnq;
                            woRec.threadState=ts;
                            woRec.VQN=pqr.VQN;
                            woRec.mapTarget = ts.queueMapDest[pqr.VQN];
                            pqf.put(keyValue,woRec);
                            PqfTags woT = new PqfTags(ts);
                            woT.valid=true;
                            woT.dirty=true;
                            woT.writeOnly=true;
                            woT.placeholder=false;
                            woT.LRU=time;
                            pqfTags.put(keyValue,woT);
                            ts.queueCreated[pqr.VQN]=true;
                            writeAck[port]=false;
                            if(mappedReq) { //still write-only operation
                                // A mapped write leaves no local data behind, so the line has
                                // nothing to write back.
                                woT.dirty=false;
                                woRec.q.dequeue();
                                if(niSendHelper(pqr)) {
                                    return true;
                                } else {
                                    return false;
                                }
                            } else {
                                return true;
                            }
                        }
                    } else { // no room for line
                        // No line is free. The write is not acknowledged, so update() queues a
                        // fetch, which with full tags makes room by evicting the LRU line.
                        prof.pqfWriteReq(false);
                        writeAck[port] = false;
                        ts.queueCreated[pqr.VQN]=true;
                        sched.yieldThread(Scheduler.STRUCTURALSTALL);
                        return false;
                    }
                } else { // there's already everything
                    prof.pqfWriteReq(true);
                    prof.pqfWrite(false);
                    PqfRecord writeQ = (PqfRecord)pqf.get(keyValue);
                    // copyClobber overwrites the queue contents instead of appending.
                    if(pqr.copyClobber) {
                        writeQ.q.clobber(pqr.data);
                    } else {
                        writeQ.q.enqueue(pqr.data);
                    }
                    writeAck[port] = true;
                    PqfTags tempTag = (PqfTags)pqfTags.get(keyValue);
                    tempTag.dirty=true;
                    tempTag.LRU = time;
                    if(mappedReq) {
                        // The entry just written is removed again and forwarded, so a mapped write
                        // does not leave the line dirty.
                        tempTag.dirty=false;
                        writeQ.q.dequeue();
                        if(niSendHelper(pqr)) {
                            return true;
                        } else {
                            sched.yieldThread(Scheduler.STRUCTURALSTALL);
                            return false;
                        }
                    } else {
                        return true;
                    }
                }
            } else {
                throw new SimStructuralException("double-request on PQF write port\n" + pqr.ts.debugString ());
            }
        } else {
            throw new SimStructuralException("read request to PQF with malformed " +
                    "request structure\n" + pqr.ts.debugString ());
        }
    }
    
    /**
     * Returns the Long tagIndex of the next line to be removed from the PQF
     * when evictions to the EnvMemory are necessary
     */
    public synchronized Long LRU() {
        // Returns null when no tag qualifies. Ties go to the first tag found in HashMap iteration
        // order.
        long shortest = Long.MAX_VALUE;
        Long shortestKey = null;
        Iterator e = pqfTags.keySet().iterator();
        while(e.hasNext()) {
            Long tempKey=(Long)e.next();
            PqfTags tempTag= (PqfTags)pqfTags.get(tempKey);
            boolean isMapped = false;
            // A mapped VQN is not evictable while it still has data waiting to be forwarded, or
            // while it is only a placeholder with no data line.
            if(tempTag.ts.queueMapped[vqnFromTag(tempKey)]) {
                PqfRecord line = (PqfRecord)pqf.get(tempKey);
                if(line!=null) {  
                    if (line.q.size()>0) {
                        isMapped = true;
                    }
                } else {
                    isMapped = true; //a placeholder
                }
            }
            // Lines already marked are on their way out, and write-only or placeholder lines still
            // wait for eMem data, so none of them can be chosen.
            if(!tempTag.marked) {
                if(!tempTag.writeOnly&&!isMapped) {
                    if(!tempTag.placeholder) {
                        if(tempTag.LRU < shortest) {
                            shortest=tempTag.LRU;
                            shortestKey=tempKey;
                        }
                    }
                }
            }
        }
        return shortestKey;
    }

    /**
     * Forms a PQF Long tagIndex from a ThreadState ts and a short VQN.
     */
    public static Long makeTag(ThreadState ts, short VQN) {
        // Layout: bits 41..56 hold the low 16 bits of procID, bits 7..40 the low 34 bits of base,
        // and bits 0..6 the VQN. For example, procID 2, base 5 and VQN 3 give 2<<41 + 5<<7 + 3 =
        // 4398046511747.
        int procID = ts.contextID.capPID();
        long base = ts.contextID.capBase();
        return new Long((((procID & 0xFFFFL) << 41) | ((base & 0x3FFFFFFFFL) << 7) | (VQN & 0x7FL)));
    }

    /**
     * Strips out the short VQN from a PQF Long tagIndex.
     */
    public static short vqnFromTag(Long tag) {
        // VQN is on bottom 7 bits
        return (short)(tag & 0x7FL);
    }
    
    /**
     * Returns the Queue corresponding to the thread ts and VQN vqn.
     */
    public Queue getInternQueue(ThreadState ts, short VQN) {
        // Returns the queue held by the line itself, so changes through it act on the PQF
        // contents; null if the line has no data.
        Long hashTag = makeTag(ts, VQN);
        PqfRecord retQ = (PqfRecord)pqf.get(hashTag);
        if(retQ==null) {
            return null;
        } else {
            return retQ.q;
        }
    }
    
    /**
     * Returns the PqfRecord corresponding to a ThreadState ts, and short VQN.
     */
    public PqfRecord getInternRecord(ThreadState ts, short VQN) {
        Long hashTag = makeTag(ts, VQN);
        return (PqfRecord)pqf.get(hashTag);
    }

    /**
     * Prints the PQF and tag information.
     */
    public void printPqfDebug () {
         Iterator it = pqfTags.keySet().iterator();
         while (it.hasNext ()) {
             Long key = (Long)it.next ();
             PqfTags tag = (PqfTags)pqfTags.get (key);
             PqfRecord line = (PqfRecord)pqf.get (key);
             System.out.println ("key cID " + tag.ts.contextID.capBase () + " / vqn " + vqnFromTag (key));
             System.out.println ("   d:" + tag.dirty + " mk:" + tag.marked + " pl:" + tag.placeholder + " wo:" + tag.writeOnly + " lru:" + tag.LRU);
             if (line == null) {
                 System.out.println ("   no line value");
             } else {
                 System.out.println ("   qdepth: " + line.q.size () + " emm: " + line.eMemMerge + " map: " + line.threadState.queueMapped[line.VQN] + " t: " + line.time);
                 // mapTarget on the line and queueMapDest on the thread state should be both null
                 // or both set; a mismatch is reported.
                 if ((line.mapTarget == null) != (line.threadState.queueMapDest[line.VQN] == null))
                     System.out.println ("   incoherent maptarget states");
                 else if (line.mapTarget == null && line.threadState.queueMapDest[line.VQN] == null)
                     ;
                 else
                     System.out.println ("   mapDest: " + line.mapTarget.descString () + " tsMapdest: " + line.threadState.queueMapDest[line.VQN].descString ());
             }
         }
    }
}
