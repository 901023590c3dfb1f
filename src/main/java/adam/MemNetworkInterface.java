package adam;

import java.util.Vector;

/**
 * Network interface of one memory node. Packets from the proc node's interface are buffered in
 * receiveQueue and handed to the mem node in update(). Replies built by memSendReq wait in txQueue
 * until update() moves them to the cut-through queue or to toXportQueue.
 */
public class MemNetworkInterface
{
  private ProcNode pn;
  private MemNode  mn;

  private Vector   receiveQueue; /*list of TransportPackets  waiting to go to mem node*/
  private Vector   toXportQueue; /*list of TransportPackets waiting to go to BufferQ of proc node*/
  private Vector   cutThroughTxQueue; /*list of TransportPackes waiting to go cut-through tx*/
  private Vector   txQueue; /*list of TransportPackets */

  private static final int rxQueueThreshold = 8;
  private static final int cutThroughTxQueueThreshold = 2;
  private static final int txQueueThreshold = 8;
  private static final int toXportQueueThreshold = 8;

  long             time = 0;
  long             sequence = 0;

  public MemNetworkInterface (MemNode memnode)
  {
    mn = memnode;
    pn = mn.pn;
    receiveQueue = new Vector();
    cutThroughTxQueue = new Vector();
    txQueue = new Vector();
    toXportQueue = new Vector();
  }
  
  //########## Mem Node Request Interface at Network Interface

  public boolean memSendReq (AdamData destCID,  /*Destination CID*/
                             short destVQN,  /* VQN of destination cid*/
                             AdamData data, /* The chunk of data being sent*/
                             AdamData memCID /*MemCID that generated the request*/)
  {
    boolean result = false;

    // The test is "greater than", so the queue keeps accepting up to 9 packets (sizes 0 through 8)
    // before refusing. The caller must retry when this returns false.
    if (txQueue.size() > txQueueThreshold) {
      result = false;
    }
    else {
      TransportPacket tpkt = new TransportPacket (); /*create new TP*/

      tpkt.destAddr = destCID;
      tpkt.destVQN = destVQN;
      tpkt.creationTime = time;
      // The sequence number is taken only when the packet is accepted, so refused sends leave no
      // gaps.
      tpkt.sequence = sequence++;
      tpkt.type = TransportPacket.SHORTDATA_TYPE;
      Vector payload = new Vector ();
      payload.add(data);
      tpkt.payload = payload;
      tpkt.sourceAddr = memCID;
      tpkt.sourceVQN = -1; //VQN for a memNode vc doesnt exist.
      tpkt.payloadTime = -1;
      txQueue.add(tpkt);

      /**Add the TransportPacket to the txQueue, drained in update() **/

      result = true;
    }
    return result;
  }

  //  /Used to queue a CT TP for the PN NI

   /* Method  TRY QUEUEING A TRANSPORTPACKET FOR CUT-THROUGH TX
    * POSTCONDITION: the TP was added to the cutThroughTxQueue unless it was full****/
  public boolean cutThroughTxReq (TransportPacket tpkt)
  {
    boolean result = false;

    // With a threshold of 2 and a "greater than" test, up to 3 packets can wait here.
    if (cutThroughTxQueue.size() > cutThroughTxQueueThreshold) {
      result = false;
    }
    else {
      cutThroughTxQueue.add(tpkt);
      result = true;
    }
    return result;
  }

  //  /Used to receive from PN to a MEMnode

  /* Method  TRY TO RECEIVE A TRANSPORTPACKET
   * PRECONDITION: A tp to be received from the pn tx queue, size of rxqueue of <= 8
   * Postcondition: A tp is in the receive queue****/
  public boolean cutThroughRxReq (TransportPacket tpkt)
  {
    boolean result = false;

    // Accepts while the size is 8 or less, so up to 9 packets can be buffered before the sender is
    // refused.
    if (receiveQueue.size() > rxQueueThreshold) {
      result = false;
    }
    else {
      receiveQueue.add(tpkt);
      result = true;
    }
    return result;
  }

  /**
   * Offers only the head packet, and at most one per call. It is removed only once the proc node's
   * interface accepts it, so order is kept and a refusal is retried next call.
   */
  public void assert_ ()
  {
    /**If some TP is in the cutThroughTxQueue, offer it to the PN's network interface
     * through cutThroughRxReq(); if the PN accepts it, remove it from this node's
     * cutThroughTxQueue****/

    if (cutThroughTxQueue.size() > 0)
    {
      if (pn.ni.cutThroughRxReq((TransportPacket)cutThroughTxQueue.firstElement()))
      {
        cutThroughTxQueue.remove(0);
      }
    }
  }

  /**
   * Runs once per cycle. Incoming packets go to the mem node first; then pending replies are
   * routed. Both loops stop at the first packet that cannot move, so packets never overtake each
   * other.
   */
  public void update ()
  {
/*********************  packet came in ********************************/
    boolean rxFull = false;
    while ((receiveQueue.size() > 0) && !rxFull)
    {
      TransportPacket tpkt = (TransportPacket)receiveQueue.firstElement();

      if (mn.niRxPacket(tpkt))
      {
        receiveQueue.remove(0);
      }
      else
      {
        /*mem node could not take the tp, keep it here and retry next cycle*/
        rxFull = true;
      }
    }

/*****************send pending packets*************************/

    boolean txCutThroughFull = false;
    boolean txOutgoingFull = false;
    while ((txQueue.size() > 0) && !txCutThroughFull && !txOutgoingFull)
    {
      TransportPacket txItem = (TransportPacket)txQueue.firstElement();
      // A reply addressed to this node's own proc node goes through the cut-through queue. Any
      // other reply goes to toXportQueue.
      if (txItem.destAddr.capPID() == pn.getNodeID())
      {
        if (cutThroughTxReq(txItem))
        {
          txQueue.remove(0);
        }
        else
        {
          txCutThroughFull = true;
        }
      }
      else
      {
        // Uses "less than", so this queue holds at most 8, unlike the others.
        if (toXportQueue.size() < toXportQueueThreshold)
        {
          toXportQueue.add(txItem);
          txQueue.remove(0);
        }
        else
        {
          txOutgoingFull = true;
        }
      }
    }
    // The clock advances once per update and stamps creationTime on later replies.
    time ++;
  }
}
