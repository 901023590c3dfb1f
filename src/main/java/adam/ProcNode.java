/*
 * Simulates one processor node: it owns a profiler, scheduler, environment memory, memory node,
 * network interface and queue file, and advances them together one clock cycle at a time. The
 * thread loop in run waits on simLock until runTo differs from cycles, then calls step. step
 * executes the context at the head of the work queue, moves that context according to the return
 * code and stall type, and then calls coreLoop. coreLoop runs an assert phase on every component,
 * then an update phase, then increments cycles. Contexts enter the queue from
 * updatedIncomingThreads and leave through outgoingThreads into assertedOutgoingThreads; the node
 * also computes its port positions and draws itself.
 */
package adam;

import adam.AnsibleNet.AnsibleComponent;
import adam.AnsibleNet.AnsibleWire;
import adam.AnsibleNet.DoneObject;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * NOTE: nodeID MUST be even, as node ID + 1 is used as the memory 
 * node ID
 */

public class ProcNode extends Thread implements AnsibleComponent {

  private Adam adam;
  public Profiler prof;
  public Scheduler sched;
  public EnvMemory emem;
  public NetworkInterface ni;
  public MemNode mn;
  public MnodeGUI mgui;
  public Pqf pqf;
  public AdamExceptionComm exceptionInfo;
  public AdamData defaultHandler;
  private int nodeID;
  private int memoryID;
  /**
   * update admits an incoming context only while the work queue holds fewer than this many
   * entries.
   */
  public static final int WORKWINDOW_DEPTH = 8;
  /**
   * Incremented once per coreLoop call and compared with runTo to decide when the simulation
   * thread blocks.
   */
  public long cycles;
  /**
   * Counts only cycles in which the work queue was empty; realStallCycles also counts cycles whose
   * executed thread stalled.
   */
  public long stallCycles;
  public long realStallCycles = 0;
  /**
   * run waits on simLock while this equals cycles, so a new target only takes effect once simLock
   * is notified.
   */
  public long runTo;
  public Object simLock;
  public BreakPointMgr bpMgr;
  /**
   * When true, the next executed instruction is marked with setStepOK; step clears the flag after
   * that one execution.
   */
  public boolean stepMode;
  /**
   * Ordered contexts; only the element at index 0 is executed in a given cycle.
   */
  private Vector workQueue;
  /**
   * Contexts retired during step, held here until this node's assert_ moves them on.
   */
  private Vector outgoingThreads;
  /**
   * Filled outside this class; update moves at most one entry per cycle into the work queue.
   */
  public Vector updatedIncomingThreads;
  public Vector assertedOutgoingThreads;
  /**
   * Snapshot of the work queue size taken at the end of each update.
   */
  public int workQueueDepth = 0;
  private PnodeGUI drawMe;
  private JProgressBar runProgressBar = null;
  /**
   * The progress bar is refreshed only on cycles divisible by this value, so it is never allowed
   * to be zero.
   */
  private int progressModulus = 1;
  
  /**
   * Stays false until setGfxAttributes runs; drawSelf draws nothing before that.
   */
  boolean paintable = false;
  String uniqueName;
  int xLoc;
  int yLoc;
  int orientation;
  int rVal;
  int gVal;
  int bVal;
  
  /**
   * For orientations from 45 up to 135 and from 225 up to 315 the rectangle is drawn HEIGHT wide
   * and WIDTH tall, so these two swap roles.
   */
  static final int WIDTH      = 200;
  static final int HEIGHT     = 300;
  /**
   * Ports 0 and 3 sit PORT_INSET from each end of the port edge, ports 1 and 2 sit PORT2_INSET
   * from each end.
   */
  static final int PORT_INSET = 75;
  static final int PORT2_INSET = 95;
  static final int PORT_LENGTH = 30;
  
  /**
   * Outer ends of the port stubs in unscaled coordinates, set by setGfxAttributes and zero before
   * it runs.
   */
  private int port0x;
  private int port0y;
  private int port1x;
  private int port1y;
  private int port2x;
  private int port2y;
  private int port3x;
  private int port3y;
  
  /**
   * Stored on each drawSelf call and applied by fillRect and drawLine.
   */
  double scaleX = 1.0;
  double scaleY = 1.0;

  /**
   * Together with toldToRun, makes run terminate the JVM once cycles reaches runTo.
   */
  public boolean commandline;
  
  /**
   * The constructor copies debug and quiet into the default handler thread; later changes to these
   * fields are not copied there by this class.
   */
  public boolean debug;
  public boolean quiet;
  public boolean toldToRun = false;
  
  /**
   * Get processor node ID...the ID of the even-numbered node (the 
   * processor). The memory node ID is always <getNodeID()+1>
   */

  public int getNodeID() {
    return nodeID;
  }
  
  /**
   * Always nodeID + 1, fixed in the constructor.
   */
  public int getMemoryID() {
    return memoryID;
  }

  /**
   *  Constructor
   *  nodeID_ is the ID number of the processor node; nodeID_+1 is the
   *  assigned ID of the memory node in the AnsibleNet. Note that nodeID_
   *  MUST be an even number, otherwise an exception will be thrown.
   */

  public ProcNode(int nodeID_, BreakPointMgr bpMgr_) 
                             throws TypeException,
                                    SimStructuralException {

    // An ID such as 3 gives 3 % 2 == 1 and is rejected; 4 is accepted and its memory node gets 5.
    if ((nodeID_ % 2) == 1)
      throw new SimStructuralException("Processor node ID should always be even; odd IDs reserved for memory nodes");

    workQueue = new Vector();
    nodeID = nodeID_;
    memoryID = nodeID+1;
    bpMgr = bpMgr_;
    cycles = 0;
    stallCycles = 0;
    simLock = new Object();

    // Construction order matters: sched and emem take prof, ni needs sched, and pqf needs sched
    // and emem.
    prof = new Profiler();
    sched = new Scheduler(prof, this);
    emem = new EnvMemory(prof, this);
    
    mn = new MemNode(prof, this);
    
    ni = new NetworkInterface(prof, sched, this);

    pqf = new Pqf(prof, sched, emem, this);   
    
    exceptionInfo = new AdamExceptionComm();   
    // The default handler context comes from emem; its ThreadState is configured, loaded with a
    // program, pointed at main and then spawned in the scheduler.
    defaultHandler = emem.makeContext();

    // Set up the default exception handler thread
    ThreadState defaultTS = emem.getInternContext(defaultHandler);
    defaultTS.quiet = quiet;
    defaultTS.debug = debug;
    defaultTS.pcSegment.quiet = quiet;
    defaultTS.pcSegment.debug = debug;
    
    try {
      // A parse failure is only printed, and construction continues with pcOffset still taken from
      // getMain.
      defaultTS.pcSegment.loadFile(null, "defaultException.asm");
    } catch (ParseException pe) {
      System.out.println(pe.getMessage());
    }

    defaultTS.pcOffset = defaultTS.pcSegment.getMain();
    sched.spawnThread(defaultHandler);

    outgoingThreads = new Vector();
    updatedIncomingThreads = new Vector();
    assertedOutgoingThreads = new Vector();
    stepMode=false;
  }
  
  /**
   * Returns a new Vector holding the same elements, so callers cannot reorder the node's own
   * queue, though the contexts themselves are shared.
   */
  public Vector getWorkQueue() {
    Vector v = new Vector();
    for (int i=0; i<workQueue.size(); i++) {
      v.add(workQueue.get(i));
    }
    return v;
  }
  
  /**
   * Set up a progress bar that tracks the simulation up to cycle <stop>.
   */

  public void runUntil(long stop, JProgressBar runToMeter) {
    runProgressBar = runToMeter;
    runToMeter.setMaximum((int)stop);
    runToMeter.setMinimum((int)cycles);
    progressModulus = (int)((stop-cycles)/100);
    if (progressModulus == 0) progressModulus = 1;
  }

  /**
   *  Simulation thread.
   */

  public void run() {
    for (;;) {
      synchronized (simLock) {
        // The condition is rechecked after every wakeup, so a notify without a changed runTo just
        // waits again.
        while (runTo == cycles) {
          if (commandline && toldToRun) {
            System.out.println("Terminating execution at " +cycles+" cycles\n");
            System.exit(0);
          }
          // The bar gets its final value once and is then dropped, so later runs do not touch it
          // until runUntil is called again.
          if (runProgressBar != null) {
            runProgressBar.setValue((int)cycles);
            runProgressBar = null;
          }
          try {
            simLock.wait();
          } catch (InterruptedException e) { }
        }
      }

      // step runs outside the simLock block, so simLock is not held while a cycle executes.
      try {
        if ((runProgressBar != null) && ((cycles%progressModulus)==0))
          runProgressBar.setValue((int)cycles);
        step();
      } catch(SimStructuralException se) {
        if (drawMe != null) {
          JOptionPane.showMessageDialog(drawMe,
                                        se.getMessage());
        }
        System.out.println(se.getMessage());
      } catch(TypeException te) {
        if (drawMe != null) {
          JOptionPane.showMessageDialog(drawMe,
                                        te.getMessage());
        }
        System.out.println(te.getMessage());
      }
    }
  }

  public void step() throws TypeException, SimStructuralException {
    AdamData runContext;

    // Only the head of the work queue is executed in a cycle.
    if (workQueue.size() > 0)
      runContext = (AdamData) workQueue.firstElement(); 
    else
      runContext = null;

    // With an empty queue, both stall counters grow and coreLoop still advances every component.
    if (runContext == null) {
      // Nothing in workQ to run, so just continue on and update
      stallCycles++;
      realStallCycles++;
    } else {
      ThreadState runThread = emem.getInternContext(runContext);
      AdamExec stepInst=null;

      // The instruction at the current pc is marked before execute and cleared after it, limiting
      // the step-mode effect to this single execution.
      if (stepMode) {
        stepInst = runThread.pcSegment.get(runThread.pcOffset);
        stepInst.setStepOK();
      }

      int retCode = runThread.execute(this);
      if (stepMode) {
        stepInst.clrStepOK();
        stepMode = false;
      }

      // The stall type is read right after execute and kept on the thread. For a stall, a data
      // stall retires the thread and any other type moves it to the back of the queue.
      short stallType = sched.lastStallType;
      runThread.lastSchedCode = stallType;

      switch (retCode) {
      // A completed instruction leaves the thread at the head, so it executes again on the next
      // step.
      case AdamExec.EXEC_COMPLETE: 
        break;
      case AdamExec.EXEC_STALLED:
        // stalled: a data stall retires the thread, anything else swaps it
        if (stallType == Scheduler.DATASTALL) {
          runThread.tsStallCycles++;
          realStallCycles++;
          retire();
        } else if (stallType == Scheduler.STRUCTURALSTALL) {
          runThread.tsStallCycles++;
          realStallCycles++;
          // swap rotates the head to the back, e.g. [A, B, C] becomes [B, C, A].
          swap();
        } else {
          runThread.tsStallCycles++;
          realStallCycles++;
          swap();
        }
        break;
      // An exception retires the thread to outgoingThreads, the same path as a data stall or halt.
      case AdamExec.EXEC_EXCEPTION:
        retire();
        break;
      case AdamExec.EXEC_BREAKPOINT:
        // A breakpoint leaves without calling coreLoop, so this call does not advance cycles,
        // move any queue or update the profiler.
        return;
      case AdamExec.EXEC_HALT:
        retire();
        break;
      // For an unrecognised code the thread stays at the head and the cycle still advances.
      default:
        System.out.println("Unknown execute return code in ProcNode.step().");
      }
    }
    
    // Reached for every outcome except a breakpoint; the profiler then receives cumulative totals,
    // not per-cycle deltas.
    coreLoop();

    prof.pNodeRunCycles(cycles);
    prof.pNodeStallCycles(stallCycles);
    prof.pNodeRealStallCycles(realStallCycles);
  }
  
  /**
   * Takes the head of the work queue, so the queue must be non-empty; step only calls this when a
   * head context was executed.
   */
  private void retire() {
    AdamData retireThread = (AdamData)workQueue.firstElement(); 
    workQueue.removeElementAt(0);
    outgoingThreads.add(retireThread);
  }
  
  /**
   * Moves the head to the tail so the other queued contexts run before it again.
   */
  private void swap() {
    AdamData retireThread = (AdamData)workQueue.firstElement(); 
    workQueue.removeElementAt(0);
    workQueue.add(retireThread);
  }
  
  /**
   * Inserts at the head, so the new context runs on the next step ahead of the others, and
   * WORKWINDOW_DEPTH is not checked here.
   */
  public void spawn(AdamData thread) {
    workQueue.insertElementAt(thread, 0);
  }

  // methods to implement the core loop for this Pnode

  private void assert_() {
    for (int i=0; i<outgoingThreads.size(); i++) {
      assertedOutgoingThreads.add(outgoingThreads.firstElement());
      outgoingThreads.removeElementAt(0);
    }
  }

  private void update() {
    // At most one incoming context is admitted per cycle, e.g. with 7 queued and 3 waiting only
    // one enters, and the queue reaches 8.
    if (workQueue.size() < WORKWINDOW_DEPTH) {
      if (updatedIncomingThreads.size() > 0) {
        workQueue.add(updatedIncomingThreads.firstElement());
        updatedIncomingThreads.removeElementAt(0);
      }
    }
    workQueueDepth = workQueue.size();
  }

  /**
   * Every component asserts before any updates, so each update sees everything asserted in this
   * cycle; the node's own assert_ and update run last in each phase.
   */
  public void coreLoop() throws TypeException, SimStructuralException {
    pqf.assert_();
    sched.assert_();
    emem.assert_();
    prof.assert_();
    ni.assert_();
    mn.assert_();
    assert_();
    pqf.update();
    sched.update();
    emem.update();
    prof.update();
    ni.update();
    mn.update();
    update();
    cycles++;
  }
    
 /**
  *  Test bench for basic PQF operations. Issues read and write requests
  *  to the PQF each cycle and advances the simulation through 
  *  <code>coreLoop</code>.
  */

  void testBenchPQF() throws TypeException, SimStructuralException {
    PqfRequest RPApqr, RPBpqr, RPNIpqr, WPApqr, WPNIApqr, WPNIBpqr;
    ThreadState tsA, tsB, tsC;
    int i=0;
    AdamData retVal = null;
    
    AdamData cID  = new AdamData((short)0, (short)5, (short)3, 0, (short)0,
                                    42,   1010L);
    AdamData cID2 = new AdamData((short)0, (short)6, (short)2, 2, (short)0,
                                    12,    0L);
    AdamData cID3 = new AdamData((short)1, (short)4, (short)2, 0, (short)0,
                                     5,  22L);

    tsA = new ThreadState(cID,  true, null, 
                          new BreakPointMgr());
    tsB = new ThreadState(cID2, true, null, 
                          new BreakPointMgr());
    tsC = new ThreadState(cID3, true, null, 
                          new BreakPointMgr());
    
    Code code = new Code();
    tsA.setCode(code, 10);
    tsB.setCode(code, 12);
    tsC.setCode(code, 8);

    // make the pqr's to test with

    RPApqr = new PqfRequest();
    RPApqr.VQN = 0;
    RPApqr.ts = tsA;

    RPBpqr = new PqfRequest();
    RPBpqr.VQN = 10;
    RPBpqr.ts = tsB;

    RPNIpqr = new PqfRequest();
    RPNIpqr.VQN = 0;
    RPNIpqr.ts = tsC;
    
    WPApqr = new PqfRequest();
    WPApqr.VQN = 0;
    WPApqr.data = new AdamData((long)42, 0);
    WPApqr.ts = tsA;

    WPNIApqr = new PqfRequest();
    WPNIApqr.VQN = 10;
    WPNIApqr.data = new AdamData(12, 3, 0);
    WPNIApqr.ts = tsB;

    WPNIBpqr = new PqfRequest();
    WPNIBpqr.VQN = 0;
    WPNIBpqr.data = new AdamData(6.3, 0);
    WPNIBpqr.ts = tsC;

    for(;;) {

      // Stub for sim core
      synchronized (simLock) {
        while (runTo == cycles) {
          try {
            simLock.wait();
          } catch (InterruptedException e) { }
        }
      }
      
      if (cycles==0) {
        System.out.println("Read from empty test.");
      }
      
      // During cycles 1 to 19 every read from the empty queue file is expected to return null.
      if ((cycles>0)&&(cycles<20)) {
        if (pqf.readReq(RPApqr, Pqf.pqfRPA)!=null) {
          System.out.println("  -->Read from empty did not block");
        }
      }
      
      if (cycles==20) {
        System.out.println("Write entry, cycle, read, cycle loopback test.");
        pqf.writeReq(WPApqr, Pqf.pqfWPA); 
      }

      // Cycles 21 to 23 poll for the value written at cycle 20 until it arrives; a dot is printed
      // per attempt.
      if ((cycles>=21) && (retVal==null) && (cycles<24)) {
        System.out.print('.');
        retVal = pqf.readReq(RPApqr, Pqf.pqfRPB);
      }

      if ((cycles>=21) && (retVal!=null) && (cycles<24)) {
        System.out.println("Simulation finished, retval is "+
                           retVal.wordVal());
        if (retVal.wordVal() != WPApqr.data.wordVal()) {
          System.out.println("  Wrote 42 (word), got back "+
                             retVal.wordVal());
          System.out.println("  --> failed basic write/read test");
        }
      }

      if (cycles==24) {
        System.out.println("Fill PQF halfway full with writes");
      }

      // Cycles 24 to 55 use i from 1 to 32, writing i+23 through pqfWPniA and i+1245 through
      // pqfWPA to VQN i for tsB.
      if ((cycles>=24) && (cycles<56)) {
        i++;
        WPNIApqr = new PqfRequest();
        WPNIApqr.ts = tsB;
        WPNIApqr.VQN = (short)i;
        WPNIApqr.data = new AdamData(((long)i)+23, 0);
        pqf.writeReq(WPNIApqr, Pqf.pqfWPniA);

        WPNIApqr = new PqfRequest();
        WPNIApqr.ts = tsB;
        WPNIApqr.VQN = (short)i;
        WPNIApqr.data = new AdamData(((long)i)+1245, 0);
        pqf.writeReq(WPNIApqr, Pqf.pqfWPA);
      }

      if (cycles==56) {
        System.out.println("Read back PQF values");
        i=1;
      }

      // Cycles 56 to 87 read VQN 1 to 32 back through pqfRPB, expecting i+23, the value written
      // through pqfWPniA.
      if ((cycles>=56) && (cycles<88)) {
        RPBpqr = new PqfRequest();
        RPBpqr.VQN = (short)i;
        RPBpqr.ts = tsB;
        retVal = pqf.readReq(RPBpqr, Pqf.pqfRPB);
        if (retVal.wordVal() != (i+23)) {
          System.out.println("Read back of PQF values failed...got "+
                             retVal.wordVal());
        }
        i++;
      }

      if (cycles==88) {
        System.out.println("Fill up the PQF so it starts spilling over...");
        i=1;
      }

      // Starts at cycle 89 with i incremented first, so VQNs 2 to 112 receive i+23 through
      // pqfWPniB and i+62 through pqfWPA for tsC.
      if ((cycles>88) && (cycles <200)) {
        i++;
        WPNIApqr = new PqfRequest();
        WPNIApqr.ts = tsC;
        WPNIApqr.VQN = (short)i;
        WPNIApqr.data = new AdamData(((long)i)+23, 0);
        if (!pqf.writeReq(WPNIApqr, Pqf.pqfWPniB)) 
          System.out.println("write request failed on WPNIA");

        WPNIApqr = new PqfRequest();
        WPNIApqr.ts = tsC;
        WPNIApqr.VQN = (short)i;
        WPNIApqr.data = new AdamData(((long)i)+62, 0);
        if (!pqf.writeReq(WPNIApqr, Pqf.pqfWPA)) 
          System.out.println("write request failed on WPA");
      }

      if (cycles==200) {
        System.out.println("Request some old data");
        i=1;

      }

      // i advances only when a read returns data, so a missing value is retried on the next cycle;
      // each value is expected to be i+1245.
      if ((cycles>=201) && (cycles <600)) {
        RPBpqr = new PqfRequest();
        RPBpqr.VQN = (short)i;
        RPBpqr.ts = tsB;
        retVal = pqf.readReq(RPBpqr, Pqf.pqfRPB);
        if (retVal != null) {
          System.out.print(".");
          if (retVal.wordVal() != (i+1245)) {
            System.out.println("Read back of PQF values failed...got "+
                               retVal.wordVal());
          }
          
          i++;
        }
      }
      

      if (cycles==600) {
        System.out.println("Sim done");
      }

      coreLoop();

    } // main for loop 
  }

  /**
   * Orientations from 45 up to 135 put the ports on the bottom edge, 135 up to 225 on the left,
   * 225 up to 315 on the top; any other value, negatives included, puts them on the right. With
   * xLoc 0, yLoc 0 and orientation 90, port 0 is at (75, 230), port 1 at (95, 230), port 2 at
   * (205, 230) and port 3 at (225, 230).
   */
  public void setGfxAttributes(String uniqueName_,
                               int xLoc_, int yLoc_, int orientation_,
                               int rVal_, int gVal_, int bVal_) {
    paintable = true;
    uniqueName = uniqueName_;
    xLoc=xLoc_;
    yLoc=yLoc_;
    orientation=orientation_;
    rVal = rVal_;
    bVal = bVal_;
    gVal = gVal_;

    // Setup port locations
    if ((orientation<315)&&(orientation>=45)) {
      if ((orientation>=45)&&(orientation<135)) {
        // ports along the bottom edge
        port0x=PORT_INSET+xLoc;
        port0y=(PORT_LENGTH+WIDTH)+yLoc;
        port3x=(HEIGHT-PORT_INSET)+xLoc;
        port3y=(PORT_LENGTH+WIDTH)+yLoc;

        port1x=PORT2_INSET+xLoc;
        port1y=(PORT_LENGTH+WIDTH)+yLoc;
        port2x=(HEIGHT-PORT2_INSET)+xLoc;
        port2y=(PORT_LENGTH+WIDTH)+yLoc;
      } else if ((orientation>=135)&&(orientation<225)) {
        // ports along the left edge
        port0x=xLoc-PORT_LENGTH;
        port0y=PORT_INSET+yLoc;
        port3x=xLoc-PORT_LENGTH;
        port3y=(HEIGHT-PORT_INSET)+yLoc;
        
        port1x=xLoc-PORT_LENGTH;
        port1y=(PORT2_INSET)+yLoc;
        port2x=xLoc-PORT_LENGTH;
        port2y=(HEIGHT-PORT2_INSET)+yLoc;
      } else {
        // ports along the top edge
        port0x=PORT_INSET+xLoc;
        port0y=yLoc-PORT_LENGTH;
        port3x=(HEIGHT-PORT_INSET)+xLoc;
        port3y=yLoc-PORT_LENGTH;
        
        port1x=PORT2_INSET+xLoc;
        port1y=yLoc-PORT_LENGTH;
        port2x=(HEIGHT-PORT2_INSET)+xLoc;
        port2y=yLoc-PORT_LENGTH;
      }
    } else {
      // ports along the right edge
      port0x=(PORT_LENGTH+WIDTH)+xLoc;
      port0y=PORT_INSET+yLoc;
      port3x=(PORT_LENGTH+WIDTH)+xLoc;
      port3y=(HEIGHT-PORT_INSET)+yLoc;

      port1x=(PORT_LENGTH+WIDTH)+xLoc;
      port1y=PORT2_INSET+yLoc;
      port2x=(PORT_LENGTH+WIDTH)+xLoc;
      port2y=(HEIGHT-PORT2_INSET)+yLoc;
    }

  }
  
  /**
   * Any port number other than 0 to 3 gives -1; getPortYLoc behaves the same.
   */
  public int getPortXLoc(int port) {
    switch (port) {
    case 0: return port0x;
    case 1: return port1x;
    case 2: return port2x;
    case 3: return port3x;
    }
    return -1;

  }
  
  public int getPortYLoc(int port) {
    switch (port) {
    case 0: return port0y;
    case 1: return port1y;
    case 2: return port2y;
    case 3: return port3y;
    }
    return -1;
  }
  
  public String getUniqueName() {
    return uniqueName;
  }
  
  public int getWidth() {
    return WIDTH;
  }
  
  public int getHeight() {
    return HEIGHT;
  }
  
  public int getXLoc() {
    return xLoc;
  }

  public int getYLoc() {
    return yLoc;
  }
  
  /**
   * Draw a processor node on the screen
   */
  
  public void drawSelf(Graphics g, double scaleX_, double scaleY_, boolean details) {
    scaleX=scaleX_;
    scaleY=scaleY_;

    if (!paintable) return;

    Color c = new Color(rVal,gVal,bVal);
    g.setColor(c);
    
    if (((orientation<315)&&(orientation>=45))) {
      if ((orientation>=45)&&(orientation<135)) {
        // ports along the bottom edge
        fillRect(g, 0, 0, HEIGHT, WIDTH);
        
        g.setColor(Color.black);
        drawLine(g, PORT_INSET, WIDTH, PORT_INSET, WIDTH+PORT_LENGTH);
        drawLine(g, HEIGHT-PORT_INSET, WIDTH, HEIGHT-PORT_INSET, WIDTH+PORT_LENGTH);
        drawLine(g, PORT2_INSET, WIDTH, PORT2_INSET, WIDTH+PORT_LENGTH);
        drawLine(g, HEIGHT-PORT2_INSET, WIDTH, HEIGHT-PORT2_INSET, WIDTH+PORT_LENGTH);
      } else if ((orientation>=135)&&(orientation<225)) {
        // ports along the left edge
        fillRect(g, 0, 0, WIDTH, HEIGHT);
        g.setColor(Color.black);
        drawLine(g, 0, PORT_INSET, 0-PORT_LENGTH, PORT_INSET);
        drawLine(g, 0, HEIGHT-PORT_INSET, 0-PORT_LENGTH, HEIGHT-PORT_INSET);
        drawLine(g, 0, PORT2_INSET, 0-PORT_LENGTH, PORT2_INSET);
        drawLine(g, 0, HEIGHT-PORT2_INSET, 0-PORT_LENGTH, HEIGHT-PORT2_INSET);
      } else {
        // ports along the top edge
        fillRect(g, 0, 0, HEIGHT, WIDTH);
        g.setColor(Color.black);
        drawLine(g, PORT_INSET, 0, PORT_INSET, 0-PORT_LENGTH);
        drawLine(g, HEIGHT-PORT_INSET, 0, HEIGHT-PORT_INSET, 0-PORT_LENGTH);
        drawLine(g, PORT2_INSET, 0, PORT2_INSET, 0-PORT_LENGTH);
        drawLine(g, HEIGHT-PORT2_INSET, 0, HEIGHT-PORT2_INSET, 0-PORT_LENGTH);
      }
    } else {
      // ports along the right edge
      fillRect(g, 0, 0, WIDTH, HEIGHT);
        g.setColor(Color.black);
        drawLine(g, WIDTH, PORT_INSET, WIDTH+PORT_LENGTH, PORT_INSET);
        drawLine(g, WIDTH, HEIGHT-PORT_INSET, WIDTH+PORT_LENGTH, HEIGHT-PORT_INSET);
        drawLine(g, WIDTH, PORT2_INSET, WIDTH+PORT_LENGTH, PORT2_INSET);
        drawLine(g, WIDTH, HEIGHT-PORT2_INSET, WIDTH+PORT_LENGTH, HEIGHT-PORT2_INSET);
    }
  }

  /**
   * Accepts any wire and stores nothing; netAssert and netUpdate likewise do nothing, and
   * assertData returns true for any input.
   */
  public boolean assignOutput(AnsibleWire wire, int port) {
    return true;
  }

  public void netAssert() {
  }

  public void netUpdate(DoneObject done) {
  }
  
  public boolean assertData(boolean valid, long dataA, long dataB, 
                            int sideBand, int port) {
    if (!valid) return true;
    
    return true;
  }

  // attach or detach the GUI panel that displays this node

  public void attachGUI(PnodeGUI pgui) {
    drawMe = pgui;
    prof.attachGUI();
  }

  public void detachGUI() {
    drawMe = null;
    prof.detachGUI();
  }
  
  /**
   * Adds the node position before scaling, so position and size scale together; with x 0, xLoc 100
   * and scale 0.5 the left edge lands at 50, fractions truncated by the int cast.
   */
  private void fillRect(Graphics g, int x, int y, int w, int h) {
    g.fillRect((int)((x+xLoc)*scaleX),
               (int)((y+yLoc)*scaleY),
               (int)(w*scaleX), (int)(h*scaleY));
  }
  
  private void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
    g.drawLine((int)((x1+xLoc)*scaleX),
               (int)((y1+yLoc)*scaleY),
               (int)((x2+xLoc)*scaleX),
               (int)((y2+yLoc)*scaleY));
  }
}
