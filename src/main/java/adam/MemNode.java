package adam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Memory node. It keeps a cache of paired address/data contexts, a word memory indexed by address,
 * and four parallel delay pipes that carry replies back through the network interface.
 */
public class MemNode
{
  public ProcNode               pn;
  public MemNetworkInterface    ni;        /**Memory network interface**/

  private Profiler              prof;
  private int                   mID; //the memory node identifier.
  
  /**
   * Lookups use records rebuilt from each packet's source CID and VQN. They must equal the records
   * stored by the init handlers.
   */
  private Hashtable contextIDcache; /*Hashtable containing MemCIDrecords with values of MemCidLines.*/
  private Vector activeRequests;  /*contain Mem CIDs that have pending jobs*/
  
  private ArrayList memory;
  private List synchMemory;

  private Vector curNiIncoming;   /*Transportpackets incoming stored here*/

  private int processingDelayChan1 = 0;
  private int processingDelayChan2 = 0;

  /**
   * These four vectors are parallel: the same index is one reply (value, destination CID,
   * destination VQN, mem CID). They must always be added to and removed from together.
   */
  private Vector responses;
  private Vector responsesCID;
  private Vector responsesVQN;
  private Vector responsesMemCID;

  private PipeDelay responseDelay; //delay of data values being sent out
  private PipeDelay responseDelayCID; //delay for a memory node to send a data thru pipe object (cids, vqn etc as TP payloads)
  private PipeDelay responseDelayVQN;
  private PipeDelay responseDelayMemCID;

  /**
   * Cycles each reply spends in the PipeDelay objects before reaching the response vectors.
   */
  private static final int LOADDELAY             = 2;

  private long allocationPointer = 0;
  private long totalAllocationReq = 0;


  /**
   * For access by MnodeGUI.
   */
  public Hashtable getCidCache () {
    return contextIDcache;
  }


  public MemNode (Profiler profiler, ProcNode procnode)
    {
      prof = profiler;
      pn = procnode;
      mID = pn.getMemoryID();
      ni = new MemNetworkInterface(this);
      contextIDcache = new Hashtable();
      activeRequests = new Vector();
      synchMemory = Collections.synchronizedList(new ArrayList(65000));
      memory = new ArrayList(65000);
      curNiIncoming = new Vector();

      responses = new Vector();
      responsesCID = new Vector();
      responsesVQN = new Vector();
      responsesMemCID = new Vector();

      responseDelay = new PipeDelay(LOADDELAY, responses); //delay of data values being sent out
      responseDelayCID = new PipeDelay(LOADDELAY, responsesCID); //delay for a memory node to send a data thru pipe object (cids, vqn etc as TP payloads)
      responseDelayVQN = new PipeDelay(LOADDELAY, responsesVQN);
      responseDelayMemCID = new PipeDelay(LOADDELAY, responsesMemCID);
    }

  /**
   * With a "greater than" test, up to 3 packets can wait here before the interface must hold them.
   */
  private static final int curNiIncomingThreshold = 2;
  public boolean niRxPacket (TransportPacket tpkt)
    {
      boolean result = false;
      if (curNiIncoming.size() > curNiIncomingThreshold)
        {
          result = false;
        }
      else
        {
          curNiIncoming.add(tpkt);
          result = true;
        }
      return result;
    }

  /**
   * A capability word arriving on an address line replaces that line's capability instead of being
   * queued. Other words are queued, and the request is scheduled. A load is scheduled per word. A
   * store is scheduled only once its paired queue already holds a word, so whichever half arrives
   * second schedules the address record.
   */
  public void handleRequests (MemCIDrecord mcr, AdamData word)
    {
      if (contextIDcache.get(mcr) == null)
        {
          //Deal with this
          System.out.println("Memory node received request from unknown context ID/VQN set, code not yet written to handle this gracefully...ignoring request");
        }
      else
        {
      
          MemCIDline mcl = (MemCIDline)contextIDcache.get(mcr);
          if (word.isCap() && !mcl.dataAddress) /*capability bit*/
            {
              mcl.capability = word;
            }
          else
            {
              mcl.requestQueue.add(word);
              // History is kept only after the GUI has created the vector.
              if (mcl.requestHistory != null) {
                mcl.requestHistory.add(word);
              }
              if (mcl.loadStore)
                {
                  //load init
                  activeRequests.add(mcr);
                  prof.memLoadReqs(1);
                }
              else
                {
                  //store init
                  prof.memStoreReqs(1);
                  MemCIDline mclSister = (MemCIDline)contextIDcache.get(mcl.coordinatePair);
                  if (mclSister.requestQueue.size() > 0)
                    {
                      if (!mcl.dataAddress) /*Put it on the pending queue*/
                        {
                          activeRequests.add(mcr);
                        }
                      else
                        {
                          /*queue the matching address context*/
                          activeRequests.add(mcl.coordinatePair);
                        }
                    }
                }
            }
        }
    }

  /**
   * Builds an address line and a data line that point at each other through coordinatePair. put
   * replaces any line already held under an equal record, together with its queued words.
   */
  public void handleStoreInit (AdamData addrCID, /**MY address CID, where data is STORED*/
                               short addrVQN, /**my addr VQN*/
                               AdamData dataCID, /**data CID of the incoming data*/
                               short dataVQN /**data VQN**/)
    {
      MemCIDrecord stoAdr = new MemCIDrecord();  /*hashtable index*/
      stoAdr.sourceCID = addrCID;
      stoAdr.sourceVQN = addrVQN;

      MemCIDline stoAdrLine = new MemCIDline();
      stoAdrLine.loadStore = false;
      stoAdrLine.dataAddress = false;
      stoAdrLine.requestQueue = new Vector();
      stoAdrLine.myRecord = stoAdr;

      MemCIDrecord stoDat = new MemCIDrecord();
      stoDat.sourceCID = dataCID;
      stoDat.sourceVQN = dataVQN;
      
       

      MemCIDline stoDatLine = new MemCIDline();
      stoDatLine.loadStore = false;
      stoDatLine.dataAddress = true;
      stoDatLine.requestQueue = new Vector();
      stoDatLine.myRecord = stoDat;
      stoDatLine.coordinatePair = stoAdr;

      stoAdrLine.coordinatePair = stoDat;

      contextIDcache.put(stoAdr, stoAdrLine);
      contextIDcache.put(stoDat, stoDatLine);

      if (pn.mgui != null) { pn.mgui.updateList(); }
    }

  /**
   * Same pairing as store init, but marked as load. A load reply goes to the data context paired
   * with the address line.
   */
  public void handleLoadInit (AdamData addrCID, /**MY address CID, where data is STORED*/
                              short addrVQN, /**my addr VQN*/
                              AdamData dataCID, /**data CID*/
                              short dataVQN /**data VQN**/)
    {
      
      MemCIDrecord loadAdr = new MemCIDrecord();
      loadAdr.sourceCID = addrCID;
      loadAdr.sourceVQN = addrVQN;

     
      MemCIDline loadAdrLine = new MemCIDline();
      loadAdrLine.loadStore = true;
      loadAdrLine.dataAddress = false;
      loadAdrLine.requestQueue = new Vector();
      loadAdrLine.myRecord = loadAdr;

      MemCIDrecord loadDat = new MemCIDrecord();
      loadDat.sourceCID = dataCID;
      loadDat.sourceVQN = dataVQN;
 
      MemCIDline loadDatLine = new MemCIDline();
      loadDatLine.loadStore = true;
      loadDatLine.dataAddress = true;
      loadDatLine.requestQueue = new Vector();
      loadDatLine.myRecord = loadDat;
      loadDatLine.coordinatePair = loadAdr;

      loadAdrLine.coordinatePair = loadDat;
 
      contextIDcache.put(loadAdr, loadAdrLine);
      contextIDcache.put(loadDat, loadDatLine);

      if (pn.mgui != null) { pn.mgui.updateList(); }
    }
  /**
   * Encodes a segment as block (power-of-two unit) and length. Under 16 words, block 63 marks a
   * small segment with length = numWords - 1. For example, 5 words gives length 4 and reserves 5
   * words.
   */
  public void handleAllocate (int numWords, AdamData retCID, short retVQN)
    {
      totalAllocationReq += numWords;
         
      short block;
      short length;
      long oldAllocPtr = allocationPointer;
      if (numWords < 16) {
        block = 63;
        length = (short)(numWords - 1);
      } else if (numWords > 0) {
        int count = 32;
        int test = numWords;
        // Shifts left until the sign bit is set, leaving count equal to the number of significant
        // bits. For example, 100 gives 7.
        while (test >= 0) {
          test = test << 1;
          count--;
        }
        if ((1 << count) == numWords) {
          block = (short)(count - 1);
          length = 0;
        } else {
          // Keeps 4 significant bits in length. For example, 100 gives block 3 and length 12,
          // which reserves (12+1)*8 = 104 words.
          block = (short)(count - 4);
          length =  (short) (numWords >> block);
        }
      } else {
        System.out.println("Allocate violation, zero-length capability requested");
        block = 0;
        length = 0;
      }
      if (block != 63)  /*if not small segments*/
        {
          /* Round allocationPointer UP to the next block */
          allocationPointer =
            allocationPointer - allocationPointer % (1L << block) +
            (1L << block);
        }
      // Random value in 0 to 31.
      short squid = (short)(Math.random() * 32 );
      AdamData retVal =  new AdamData (block, length, (short)0,
                                       7, squid, mID,
                                       allocationPointer);
      if (block == 63) {
        allocationPointer = allocationPointer + length + 1;

        // Grows memory by every word from the old pointer, including the alignment gap. This keeps
        // memory.size() equal to allocationPointer, so a capability base is a direct list index.
        for (long i = oldAllocPtr; i < allocationPointer; i++) {
          memory.add(new AdamData (0L, AdamData.defaultDataTag));
        }
      } else {
        allocationPointer = allocationPointer + ((long)length + 1)*(1L << block);

        for (long i = oldAllocPtr; i < allocationPointer; i++) {
          memory.add(new AdamData (0L, AdamData.defaultDataTag));
        }
      } 

      // The new capability goes back to retCID/retVQN through the same four pipes used by loads.
      responseDelay.intake(retVal);
      responseDelayCID.intake(retCID);
      responseDelayVQN.intake(new Integer(retVQN));
      
      //So the user can get the raw capability in the view function
      responseDelayMemCID.intake(retVal);

      prof.memAllocPtr(allocationPointer);
      // This counts words requested, not the larger amount reserved.
      prof.memWordsAllocated(totalAllocationReq);
    }
  /**
   * Order per cycle: interface, pipes, up to two scheduled requests, then up to two incoming
   * packets. Pending counts are profiled before any are served.
   */
  public void update ()
    {
      ni.update();
      responseDelay.update();
      responseDelayCID.update();
      responseDelayVQN.update();
      responseDelayMemCID.update();

      // at most two requests per cycle to deal with
      int numActiveReqsProcessed = 0;
      prof.memPeakPendingReqs(activeRequests.size());
      prof.memPendingReqs(activeRequests.size());
      while ((numActiveReqsProcessed < 2) && (activeRequests.size() > 0))
        {
          // Take action on active requests

          numActiveReqsProcessed++;
          MemCIDrecord mcr = (MemCIDrecord)activeRequests.firstElement();
          MemCIDline mcl = (MemCIDline)contextIDcache.get(mcr);
  
          AdamData offst = (AdamData)mcl.requestQueue.firstElement();
          long offset = offst.wordVal();
          if (mcl.loadStore)
            {
              AdamData loadoff = mcl.capability.addToCap(offset);
              if (loadoff == null) {
                // Address outside capability: the load is dropped and sends no reply
                System.out.println("Load capability bounds violation, request dropped");
              } else {
                // capBase is used as a list index, which relies on the allocation invariant above.
                long index = loadoff.capBase();// Get linear index into memory
              
                responseDelay.intake(memory.get((int) index));
              
                responseDelayCID.intake(mcl.coordinatePair.sourceCID);
                responseDelayVQN.intake(new Integer(mcl.coordinatePair.sourceVQN));
                responseDelayMemCID.intake(loadoff);
              }
              
              // Each scheduled entry stands for one load word, so it goes with its word, served or
              // dropped.
              mcl.requestQueue.remove(0);
              activeRequests.remove(0);
            }
          else
            {
              /*Get matching data context*/
              MemCIDrecord myDataRec = mcl.coordinatePair;
              MemCIDline myData = (MemCIDline)contextIDcache.get(myDataRec);

              AdamData toStore = (AdamData)myData.requestQueue.firstElement();

              // The head of the data queue is stored at the head offset of the address queue, so
              // stores pair in arrival order.
              AdamData storeoff = mcl.capability.addToCap(offset);
              if (storeoff == null) {
                // Address outside capability: the store is dropped and memory is left as it was
                System.out.println("Store capability bounds violation, request dropped");
              } else {
                long index = storeoff.capBase();
                //set index to toStore Word
                memory.set((int) index,toStore);
              }
              myData.requestQueue.remove(0);
              //remove request from this store addr queue, and its entry, which stands for this pair
              mcl.requestQueue.remove(0);
              activeRequests.remove(0);
            }
        }

      // check incoming ni requests
      if ((processingDelayChan1 != 0) && (processingDelayChan2 != 0)) {
        // both channel busy, can't process any more
      } else {
        // at least one channel free, process incoming requests
        int numIncomingProcessed = 0;
        // Both channels free allows two packets; one free allows one.
        if ((processingDelayChan1 != 0) || (processingDelayChan2 != 0)) {
          // exactly one channel is free, process at most one
          numIncomingProcessed = 1;
        }
        while ((numIncomingProcessed < 2) && (curNiIncoming.size() > 0)) {
          numIncomingProcessed++;
          // Packets are being processed out of the incoming NI
          TransportPacket tpkt = (TransportPacket)curNiIncoming.firstElement();
          switch (tpkt.type)
            {
            case TransportPacket.SHORTDATA_TYPE: // application packet
              Vector payload = tpkt.payload;
              AdamData ad = (AdamData)payload.firstElement();
              // The word is taken off the packet's payload before handling.
              payload.remove(0);
              MemCIDrecord mcr = new MemCIDrecord();
              mcr.sourceCID = tpkt.sourceAddr;
              mcr.sourceVQN = tpkt.sourceVQN;
              handleRequests(mcr, ad);
              break;
            case TransportPacket.ADMIN_TYPE:
              payload = tpkt.payload;
              
              int adminCode = ((Integer)payload.firstElement()).intValue();
              switch (adminCode) {
              // Payload layout: [code, address CID, address VQN, data CID, data VQN].
              case TransportPacket.MEM_INIT_STORE:
                if (payload.size() < 5) {
                  //error handler
                  System.out.println("need to insert a memory error handler HERE.");
                }
                AdamData sourceAddrCID = (AdamData)payload.get(1);
                short sourceAddrVQN = (short)((Integer)payload.get(2)).intValue();
                AdamData sourceDataCID = (AdamData)payload.get(3);
                short sourceDataVQN = (short)((Integer)payload.get(4)).intValue();
                handleStoreInit(sourceAddrCID, sourceAddrVQN,
                                sourceDataCID, sourceDataVQN);
                break;
              case TransportPacket.MEM_INIT_LOAD:
                if (payload.size() < 5) {
                  // error handler
                  System.out.println("need to insert a memory error handler HERE.");
                }
                sourceAddrCID = (AdamData)payload.get(1);
                sourceAddrVQN = (short)((Integer)payload.get(2)).intValue();
                sourceDataCID = (AdamData)payload.get(3);
                sourceDataVQN = (short)((Integer)payload.get(4)).intValue();
                handleLoadInit(sourceAddrCID, sourceAddrVQN, sourceDataCID, sourceDataVQN);
                break;
              case TransportPacket.MEM_ALLOCATE:
                // Payload layout: [code, word count, return CID, return VQN].
                int numWords = ((Integer)payload.get(1)).intValue();
                AdamData retCID = (AdamData)payload.get(2);
                short retVQN = (short)((Integer)payload.get(3)).intValue();
                handleAllocate (numWords,retCID,retVQN);
                break;
              default:   
                System.out.println("MemNetworkInterface.update() structural error: unknown transport packet type admin sub-type encountered.");
              }
              break;
            default:
              System.out.println("MemNetworkInterface.update() structural error: unknown transport packet type encountered.");
            }
          // The packet is removed after handling whatever its type, so unrecognised packets are
          // dropped.
          curNiIncoming.remove(0);
        }
      }


    }

  /**
   * Pushes matured replies into the interface in order and stops at the first refusal. The four
   * vectors are popped together so they stay aligned.
   */
  public void assert_ ()
    {
      ni.assert_();
      responseDelay.assert_();
      responseDelayCID.assert_();
      responseDelayVQN.assert_();
      responseDelayMemCID.assert_();

      boolean stalled = false;
      while (responses.size() > 0 & (!stalled))
        {
          AdamData loaddata = (AdamData)responses.firstElement();
          AdamData sourceCID = (AdamData)responsesCID.firstElement();
          short sourceVQN = (short)((Integer)responsesVQN.firstElement()).intValue();
          AdamData memCID = (AdamData)responsesMemCID.firstElement();
        
          if (ni.memSendReq(sourceCID, sourceVQN, loaddata, memCID))
            {
              responses.remove(0);
              responsesCID.remove(0);
              responsesVQN.remove(0);
              responsesMemCID.remove(0);
            }
          else
            {
              stalled = true;
            }
        }
    }
}
