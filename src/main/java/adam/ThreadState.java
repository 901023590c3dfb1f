package adam;

/** <code>ThreadState</code> is an ADAM thread's internal state in the internal-external memory system.<p>
 *
 * <code>ThreadState</code> is constructed when a thread is spawned on a node.
 */
public class ThreadState {
   AdamData contextID;
   Queue[] queueFile;

	/** Holds the ADAM capability of destination thread context on a queue mapping. */
   AdamData[] queueMapDest;

	/** Holds the destination VQN of a queue mapping. */
   short[] queueMapDestVQN;

	/** Holds flags describing whether a queue has a pre-existing source map. */
   boolean[] queueHasSourceMap;

	/** Holds the virtual queue number of where the pre-existing source map lies. */
   short[] queueMapSourceVQN;

	/** Holds flags describing whether a queue is mapped out or not. */
   boolean[] queueMapped;

	/** Holds flags describing whether a queue is mapped to a memory queue. */
   boolean[] queueMapToMem;

	/** Holds the state of what a queue is mapped to.  Can be <code>ThreadState.QUEUEMAPMEMSTORE, ThreadState.QUEUEMAPMEMLOAD</code>
	 * or <code>ThreadState.QUEUEMAPMEMDATA</code>.
	 */
   short[] queueMapToMemType;

	/** Holds flags describing whether a queue has been created. */
   boolean[] queueCreated;

	/** Holds flags describing whether a queue is resident in the external queue pool. */
   boolean[] queueResident;

	/** Holds flags describing whether a queue has been marked for packet dropping. */
   boolean[] queueMapDrop;

   boolean scheduled;
   short lastSchedCode;

   boolean primary;
   AdamData forwardingContext;
   Code pcSegment;
   int pcOffset;
   AdamData exceptionHandler;

   public long statusWord;

   public int tsRunCycles = 0;
   public int tsStallCycles = 0;
   public int tsLastRunLength = 0;
   public int tsLastStallLength = 0;
   public int tsAvgRunLength = 0;
   public int tsAvgStallLength = 0;

   public boolean lastCycleRan = false;
   public boolean lastCycleStalled = false;

   /** Represents a virtual queue mapping to external memory with a store mapping. */
   public static final short QUEUEMAPMEMSTORE = 0;

   /** Represents a virtual queue mapping to external memory with a load mapping. */
   public static final short QUEUEMAPMEMLOAD = 1;

   /** Represents a virtual queue mapping to external memory with a data mapping. */
   public static final short QUEUEMAPMEMDATA = 2;

   // references to GUI components
   TstateGUI myGui; // set if there is a GUI associated with this ThreadState
   public BreakPointMgr bpMgr;

   public boolean quiet = false;
   public boolean debug = false;

   /** Constructs a <code>ThreadState</code> */
   public ThreadState (AdamData contextID_, boolean isPrimary, AdamData defaultHandler, BreakPointMgr bpMgr_) {
      primary = isPrimary;
      forwardingContext = null;
      contextID = contextID_;
      exceptionHandler = defaultHandler;
      bpMgr = bpMgr_;
      // Every per-queue array is indexed by virtual queue number, from 0 to 127.
      queueMapDest = new AdamData[AdamProps.numQ];
      queueMapDestVQN = new short[AdamProps.numQ];
      queueFile = new Queue[AdamProps.numQ];
      queueMapped = new boolean[AdamProps.numQ];
      queueCreated = new boolean[AdamProps.numQ];
      queueResident = new boolean[AdamProps.numQ];
      queueHasSourceMap = new boolean[AdamProps.numQ];
      queueMapSourceVQN = new short[AdamProps.numQ];
      queueMapDrop = new boolean[AdamProps.numQ];
      queueMapToMem = new boolean[AdamProps.numQ];
      queueMapToMemType = new short[AdamProps.numQ];
      pcSegment = new Code();
      for (int i = 0; i < AdamProps.numQ; i++) {
         queueFile[i] = null;
         queueMapDest[i] = null;
         queueMapDestVQN[i] = 0;
         queueMapped[i] = false;
         queueCreated[i] = false;
         queueResident[i] = false;
         queueHasSourceMap[i] = false;
         queueMapSourceVQN[i] = 0;
         queueMapDrop[i] = false;
         queueMapToMem[i] = false;
         queueMapToMemType[i] = 0;
      }
      // Starts as NOT_INIT so the scheduler does not treat a newly spawned thread as halted.
      lastSchedCode = Scheduler.NOT_INIT;
   }

   public void attachGUI(TstateGUI gui) {
      if (pcSegment != null)
         pcSegment.attachGUI(gui);
      myGui = gui;
   }

   public void detachGUI() {
      if (pcSegment != null)
         pcSegment.detachGUI();
      myGui = null;
   }

   /** Assigns an executable code segment to the thread. */
   public void setCode(Code code, int offset) {
      pcSegment = code;
      // The new segment gets the current GUI, which is null when no window is attached.
      pcSegment.attachGUI(myGui);
      pcOffset = offset;
   }

   /** Executes a thread.  Never call in non primary status. */
   public int execute(ProcNode pn) throws SimStructuralException {
      int returnCode = AdamExec.EXEC_COMPLETE;
      if (!primary)
         throw new SimStructuralException("ThreadState.execute() structural exception: Attempted to execute code in a non-primary context!");
      tsRunCycles++;
      if (lastCycleRan) {
         tsLastRunLength++;
         // The running average gives half the weight to each new value, with integer truncation;
         // for example, average 4 and length 5 give (4+5)/2 = 4.
         tsAvgRunLength = (tsAvgRunLength + tsLastRunLength) / 2;
      } else {
         // When a run has just ended, its final length is folded into the average once more before
         // the counter restarts at 0.
         tsAvgRunLength = (tsAvgRunLength + tsLastRunLength) / 2;
         tsLastRunLength = 0;
      }
      if (lastCycleStalled) {
         tsLastStallLength++;
         tsAvgStallLength = (tsAvgStallLength + tsLastStallLength) / 2;
      } else {
         tsAvgStallLength = (tsAvgStallLength + tsLastStallLength) / 2;
         tsLastStallLength = 0;
      }
      // Exceptions from the instruction are printed and swallowed; returnCode then stays
      // EXEC_COMPLETE, so the cycle counts as having run.
      try {
         returnCode = pcSegment.get(pcOffset).exec(this, pn);
      } catch (SimStructuralException se) {
         System.out.println(se.getMessage());
      } catch (TypeException te) {
         System.out.println(te.getMessage());
      }

      if (myGui != null) {
         myGui.repaint();
      }


      // A breakpoint return leaves lastCycleRan and lastCycleStalled as they were.
      if (returnCode != AdamExec.EXEC_BREAKPOINT) {
         if (returnCode == AdamExec.EXEC_COMPLETE)
            lastCycleRan = true;
         else
            lastCycleRan = false;
         if (returnCode == AdamExec.EXEC_STALLED)
            lastCycleStalled = true;
         else
            lastCycleStalled = false;
      }
      return returnCode;
   }

   public String debugString() {
      // Example output is "Thread 0x1f on proc 3 at main@0x1A"; the base is in lower-case hex and
      // the offset in upper-case hex.
      return
      "Thread 0x"
      + Long.toString(contextID.capBase(), 16) + " on proc "
      + contextID.capPID() + " at "
      + pcSegment.name + "@" + "0x" + Integer.toHexString(pcOffset).toUpperCase();
   }

   public TstateGUI getGUI() {
      return myGui;
   }
}
