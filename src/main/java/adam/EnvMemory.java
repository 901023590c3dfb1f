package adam;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

// This is the class for a simple model of EnvironmentMemory
//  For simplicity's sake, all of the behavior for internal thread memory,
//  etc., is handled centrally here.

public class EnvMemory {

  private Profiler prof;

  /**
   * Each EmemPending is given this as its latency in cycles.
   */
  public static final short eMemLatency    = 2;  // cycle latency for
                                                //  operations

  public static final short numRP = 1;           // Read Ports into EnvMem
  public static final short numWP = 1;           // Write Ports into EnvMem

  private LinkedList pqfReadReqs;                // Pending read requests
  private LinkedList pqfWriteReqs;               // Writeback requests
  private LinkedList pqfReadAcks;                // Read Acknowledgements
  private LinkedList pqfPendingReqs;             // Pending memory requests
                                                 //  ticking down via the
                                                 //  eMemLatency

  // This HashMap contains the set of the thread contexts written and
  //  read from, keyed by context id.
  private HashMap envMemory = new HashMap();

  // Our next-to-be-allocated context address:
  private int contextCount;
  private long newContextAdr;

  // Our "parent" ProcNode:
  private ProcNode pn;

  // Our time (as updated by pn)
  private long time;

  public EnvMemory(Profiler p, ProcNode procnode) {
    pqfPendingReqs = new LinkedList();
    pn = procnode;
    pqfReadAcks = null;
    prof = p;
    contextCount = 0;
    newContextAdr = 0;
    time = 0;
  }

  // this function will get the intern memory context for the specified id,
  // and return it
  public ThreadState getInternContext(AdamData cID) {
    return (ThreadState) envMemory.get(cID);
  }

  // OK, we need a way to reserve a new context.  This will create one
  //  and pass it back
  public AdamData makeContext() {
    // Each context gets an address one context size (280) past the previous one, so the third sits
    // at 560. The proc group is drawn at random from 0 to 30.
    AdamData newContext = new AdamData((short)16,
                                       (short)256, (short)0,
                                       437, 
                                       (short)(Math.random() * 31) /*Procgrp*/,
                                       pn.getNodeID()/*ProcAddr*/, 
                                       newContextAdr);

    newContextAdr += AdamProps.CONTEXT_SIZE_IN_WORDS;
    contextCount++;
    prof.eMemContextCount(contextCount);
    prof.eMemMemoryAllocated(newContextAdr);

    ThreadState ts = new ThreadState(newContext, true, pn.defaultHandler, 
                                      pn.bpMgr);
    // Lookups in getInternContext() depend on AdamData's equals and hashCode.
    envMemory.put(newContext, ts);

    return newContext;
  }

  // This will update state based on what's pending in our queues
  public void update() throws TypeException {
    // Writes are applied before reads are queued. Each record counts its queue length plus one
    // toward bandwidth.
    int bandwidth = 0;
    if (pqfWriteReqs != null) {
      Iterator e = pqfWriteReqs.iterator();
      PqfRecord pr;

      while (e.hasNext()) {
        pr = (PqfRecord) e.next();
        pr.threadState.queueResident[pr.VQN] = false;
        bandwidth += pr.q.size() + 1;
        // A merge appends the written entries to the queue already in the file. Otherwise the
        // written queue replaces it.
        if (pr.eMemMerge) {
          while(pr.q.length() > 0) {
            prof.eMemMagicMerge();
            pr.threadState.queueFile[pr.VQN].enqueue(pr.q.dequeue());
          }
        } else {
          pr.threadState.queueFile[pr.VQN] = pr.q;
        }
      }
    }
    // Requests are used once, so they must be submitted again each cycle.
    pqfWriteReqs = null;

    prof.eMemWriteBW(bandwidth);
    bandwidth = 0;

    // Then pqfReadReqs will be assigned as pendingReqs
    if (pqfReadReqs != null) {
      Iterator e = pqfReadReqs.iterator();
      PqfRequest pr;

      while (e.hasNext()) {
        pr = (PqfRequest) e.next();

        EmemPending ep = new EmemPending(eMemLatency, pr);
        pqfPendingReqs.add(ep);
      }
    }
    pqfReadReqs = null;

    time++;
  }

  // This will complete the pending reads whose latency has run out
  public void assert_() throws TypeException{

    pqfReadAcks = new LinkedList();

    int bandwidth = 0;

    // Now read and get someone out...
    for (int i = 0; i < pqfPendingReqs.size(); i++) {
      EmemPending ep = (EmemPending)pqfPendingReqs.get(i);
      if (ep.update() == true) {
          // Move this from the pending list to the acks list
          pqfPendingReqs.remove(ep);
          i--;

          // Yeah, so we need to determine if a Q we're granting
          //   is old, or new.  If new, we need to allocate memory
          //   for it, otherwise, we read it directly.
          if (ep.request.ts.queueFile[ep.request.VQN] == null) {
            ep.request.ts.queueFile[ep.request.VQN] = new Queue();
          }

          ep.request.ts.queueResident[ep.request.VQN] = true;


          PqfRecord returnLine = new PqfRecord();
          returnLine.threadState = ep.request.ts;
          returnLine.q = ep.request.ts.queueFile[ep.request.VQN];
          returnLine.VQN = ep.request.VQN;
          returnLine.mapTarget = ep.request.ts.queueMapDest[ep.request.VQN];
          returnLine.time = ep.request.time;
          pqfReadAcks.add(returnLine);

          bandwidth += (returnLine.q.size() + 1);
      }
    }
    prof.eMemReadBW(bandwidth);

    // Each call replaces the earlier acks. With no completions pqfGet() returns null, not an empty
    // list.
    if (pqfReadAcks.size() == 0) {
      pqfReadAcks = null;
    }
  }

  // This accepts the PQF read requests if there are no more than numRP
  public boolean pqfRead(LinkedList request) {
    // At most numRP (1) requests are accepted, and an empty list is also accepted. A longer list
    // is rejected whole and clears any reads already accepted this cycle.
    if (request.size() <= numRP) {
      pqfReadReqs = request;
      return true;
    } else {
      pqfReadReqs = null;
      return false;
    }
  }

  // This will do a write back (what else?)
  public boolean pqfWrite(LinkedList request) {
    if (request.size() <= numWP) {
      pqfWriteReqs = request;
      return true;
    } else {
      pqfWriteReqs = null;
      return false;
    }
  }

  public LinkedList pqfGet() {
    return pqfReadAcks;
  }
}
