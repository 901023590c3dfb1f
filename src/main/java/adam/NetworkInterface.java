package adam;

import java.util.Vector;

/**
 * Per-tick network model: assert_ consumes the receive and cut-through queues, then update routes
 * this tick's outgoing packets and advances time.
 */
public class NetworkInterface {
	private Profiler prof;
	private Scheduler sched;
	private ProcNode pn;
	private MemNetworkInterface mn;
	private TransportInterface xprt;
	private Vector sendQueue;
	private Vector outgoingQueue;
	private Vector receiveQueue;
	private Vector cutThroughQueue;

	private PipeDelay loopBackDelay;
	private PipeDelay cutThroughDelay;

	// receive queue size above which incoming packets are refused
	public final static int RXQUEUETHRESH = 8;

	// loopback happens to self
	public final static int LOOPBACKDELAY = 1;

	// memory cutthroughs
	public final static int CUTTHROUGHDELAY = 1;

	private long time = 0;

	private boolean retrySourceMapMapping = false, retrySourceMapData = false;
	private boolean didMap = false;
	private PqfRequest retryRequest = null;
	private TransportPacket retryPacket = null;
	private PqfRequest mapping = null;

	public NetworkInterface(Profiler profiler, Scheduler scheduler,
			ProcNode procnode) {
		prof = profiler;
		sched = scheduler;
		pn = procnode;

		// local reference
		mn = pn.mn.ni;

		sendQueue = new Vector();
		outgoingQueue = new Vector();
		receiveQueue = new Vector();
		cutThroughQueue = new Vector();

		// Loopback packets reappear in receiveQueue, and cut-throughs in cutThroughQueue, once
		// their delay has passed.
		loopBackDelay = new PipeDelay(LOOPBACKDELAY, receiveQueue);
		cutThroughDelay = new PipeDelay(CUTTHROUGHDELAY, cutThroughQueue);
	}

	public boolean pqfSendReq(PqfRequest pqr, AdamData requestingThread,
			short requestingVQN) {

		TransportPacket tpkt = new TransportPacket();

		tpkt.destAddr = pqr.destCap;

		tpkt.sourceAddr = requestingThread;

		tpkt.creationTime = time;
		tpkt.payloadTime = pqr.time;
		tpkt.destVQN = pqr.VQN; // vqn specified in pqr?
		tpkt.sourceVQN = requestingVQN; // vqn of thread that makes request?

		tpkt.payload.add(pqr.data);
		tpkt.type = TransportPacket.SHORTDATA_TYPE;

		// put packet on outgoingQueue
		outgoingQueue.add(tpkt);

		prof.niPqfSendReqsTotal(1);
		prof.niPqfSendReqsTotalWords(1);
		prof.niPqfSendReqsDenied(0);
		prof.niPqfSendReqsDeniedWords(0);

		return true;
	}

	// queue a packet addressed to the request's own context
	public boolean pqfMemMapReq(PqfRequest pqr, AdamData requestingThread,
			short requestingVQN) {

		TransportPacket tpkt = new TransportPacket();

		tpkt.destAddr = pqr.ts.contextID;

		tpkt.sourceAddr = requestingThread;

		tpkt.creationTime = time;
		tpkt.payloadTime = pqr.time;
		tpkt.destVQN = pqr.VQN;  
		tpkt.sourceVQN = requestingVQN; // vqn of thread that makes request?

		tpkt.payload.add(pqr.data);
		tpkt.type = TransportPacket.SHORTDATA_TYPE;

		// put packet on outgoingQueue
		outgoingQueue.add(tpkt);

		prof.niPqfSendReqsTotal(1);
		prof.niPqfSendReqsTotalWords(1);
		prof.niPqfSendReqsDenied(0);
		prof.niPqfSendReqsDeniedWords(0);

		return true;
	}

	public boolean pqfSendQueueReq(PqfRecord pqr, AdamData requestingThread) {

		prof.niPqfSendReqsTotal(1);
		prof.niPqfSendReqsTotalWords(pqr.q.size());

		return true;
	}

	// get request packet from switch
	// send else return false
	public boolean xportRxReq(TransportPacket tpkt) {

		// check size-ok return false, else sucess true and add to queue
		if (receiveQueue.size() > RXQUEUETHRESH) {
			return false;
		}

		// else
		receiveQueue.add(tpkt);
		return true;
	}

	public boolean cutThroughRxReq(TransportPacket tpkt) {

		// if receiveQueue full return false
		if (receiveQueue.size() > RXQUEUETHRESH) {
			return false;
		}

		// else
		receiveQueue.add(tpkt);
		return true;
	}

	// builds a PqfRequest from the first payload word of the packet
	public PqfRequest assembleSinglePqfReq(TransportPacket tpkt) {

		// An empty payload yields null.
		if (tpkt.payload.size() == 0) {
			return null;
		}

		PqfRequest pqr = new PqfRequest();
		pqr.copyClobber = false;
		pqr.data = (AdamData) tpkt.payload.firstElement();
		// The word is consumed here, so a caller whose write is denied must put it back.
		tpkt.payload.removeElementAt(0);
		pqr.VQN = tpkt.destVQN;

		pqr.ts = pn.emem.getInternContext(tpkt.destAddr);

		pqr.time = pn.cycles;
		return pqr;
	}

	public boolean sendAdminPkt(TransportPacket tpkt) {
		outgoingQueue.add(tpkt);
		return true;
	}

	public void assert_() {
		// Matured delayed packets land in their queues before being read this tick.
		loopBackDelay.assert_();
		cutThroughDelay.assert_();

		// update profiler with queue depth
		prof.niXportWriteQueueDepth(sendQueue.size());
		prof.niCutThroughWriteQueueDepth(cutThroughQueue.size());

		// handle cutthroughs

		if (cutThroughQueue.size() > 0 &&
		// trying to pass packet on to MemNetworkInterface
				mn
						.cutThroughRxReq(
								(TransportPacket) cutThroughQueue.firstElement())) {
			// The head leaves only when accepted downstream; otherwise it is offered again next
			// tick.
			cutThroughQueue.remove(0);
		}

		prof.niPqfWriteQueueDepth(receiveQueue.size());
		TransportPacket incomingPkt;
		boolean firstElemRemoved = false, hadSourceMap = false;

		// handle retried sourcesourcemaps

		if (retrySourceMapMapping || retrySourceMapData) {
			if (!retrySourceMapMapping && retrySourceMapData) {

			}
			if (retrySourceMapMapping && retrySourceMapData) {
			}
			try {
				if (retrySourceMapData) {
					sched.pqfWrite(retryRequest);
					if (!pn.pqf.writeReq(retryRequest, Pqf.pqfWPniA)) {
						retrySourceMapData = true;
					} else {
						retrySourceMapData = false;
					}
				}

				if (retrySourceMapMapping) {
					sched.pqfWrite(mapping);
					if (!pn.pqf.writeReq(mapping, Pqf.pqfWPniB)) {
						retrySourceMapMapping = true;
					} else {
						retrySourceMapMapping = false;
					}
				}
			} catch (SimStructuralException se) {
				System.out.println(se.getMessage());
			} catch (TypeException te) {
				System.out.println(te.getMessage());
			}

			return;
		}

		if (receiveQueue.size() > 0) {
			// assemble pqf request
			incomingPkt = (TransportPacket) receiveQueue.firstElement();
			PqfRequest incoming = assembleSinglePqfReq(incomingPkt);

			// didMap is cleared in update only once both retry flags are false.
			if (incoming.ts.queueHasSourceMap[incoming.VQN] && !didMap) {
				// process sourcemap: write data on port 1, source mapping on port 2

				didMap = true;
				prof.niPqfWriteReqsTotal(2);
				prof.niPqfWriteReqsTotalWords(2);
				prof.niWritePortUtil(2);

				// Kept so the retry branch can resend the same data word.
				retryRequest = incoming;
				retryPacket = incomingPkt;

				try {
					if (!pn.pqf.writeReq(incoming, Pqf.pqfWPniA)) {
						retrySourceMapData = true;
					}

					sched.pqfWrite(incoming);

					mapping = new PqfRequest();

					mapping.data = incomingPkt.sourceAddr;
					mapping.copyClobber = false;
					mapping.time = time;
					mapping.ts = incoming.ts;
					// The mapping carries the sender's address to the source VQN configured for
					// this queue.
					mapping.VQN = incoming.ts.queueMapSourceVQN[incoming.VQN];

					if (!pn.pqf.writeReq(mapping, Pqf.pqfWPniB)) {
						retrySourceMapMapping = true;
					}

					sched.pqfWrite(mapping);

					// The packet stays queued while words remain, so later words go out on later
					// ticks.
					if (incomingPkt.payload.size() == 0) {
						receiveQueue.removeElementAt(0);
					}

				} catch (SimStructuralException se) {
					System.out.println(se.getMessage());
				} catch (TypeException te) {
					System.out.println(te.getMessage());
				}

				return;
			}

			prof.niPqfWriteReqsTotal(1);
			prof.niPqfWriteReqsTotalWords(1);
			prof.niWritePortUtil(1);

			try {
				if (!pn.pqf.writeReq(incoming, Pqf.pqfWPniA)) {
					// Reinserting at the front keeps the packet's words in order for the next
					// attempt.
					incomingPkt.payload.insertElementAt(incoming.data, 0);
					prof.niPqfWriteReqsDenied(1);
					prof.niPqfWriteReqsDeniedWords(1);
				}

				// else incomingPkt has been updated to new payload so if it's
				// size is 0, remove from list
				else {

					if (incomingPkt.payload.size() == 0) {
						receiveQueue.removeElementAt(0);
						firstElemRemoved = true;
					}
				}
			} catch (SimStructuralException se) {
				System.out.println(se.getMessage());
			} catch (TypeException te) {
				System.out.println(te.getMessage());
			}

			sched.pqfWrite(incoming);

		}

		// A source-mapped packet needs both ports, so port 2 takes no plain write for the packet it
		// would take next: the head if it was removed, else the one behind it.
		boolean secondPortWriteOK = true;
		int nextIndex = firstElemRemoved ? 0 : 1;

		// check the queueHasSourceMap case
		if (receiveQueue.size() > nextIndex) {
			TransportPacket testPacket = (TransportPacket) receiveQueue
					.elementAt(nextIndex);
			ThreadState destContext = pn.emem.getInternContext(testPacket.destAddr);
			if (destContext.queueHasSourceMap[testPacket.destVQN]) {
				secondPortWriteOK = false;

			}
		}

		if (!hadSourceMap && receiveQueue.size() > 0 && 
		    secondPortWriteOK) {

			PqfRequest incoming;
			TransportPacket tpkt = null;

			// If the head was removed, its successor is now first; otherwise the head still holds
			// words and port 2 takes the next packet. With [A of 2 words, B], port 1 writes A's
			// first word and port 2 writes B's.
			if (firstElemRemoved) {
				// assemble pqf request
				tpkt = (TransportPacket) receiveQueue.firstElement();
				incoming = assembleSinglePqfReq(tpkt);

				prof.niPqfWriteReqsTotal(1);
				prof.niPqfWriteReqsTotalWords(1);
				prof.niWritePortUtil(1);
			}

			else {
				if (receiveQueue.size() <= 1) {
					// A lone packet with words left gives no second word this tick.
					return;
				}

				// assemble pqf request
				tpkt = (TransportPacket) receiveQueue.elementAt(1);
				incoming = assembleSinglePqfReq(tpkt);

				prof.niPqfWriteReqsTotal(1);
				prof.niPqfWriteReqsTotalWords(1);
				prof.niWritePortUtil(1);
			}

			try {
				if (!pn.pqf.writeReq(incoming, Pqf.pqfWPniB)) {
					tpkt.payload.insertElementAt(incoming.data, 0);
					prof.niPqfWriteReqsDenied(1);
					prof.niPqfWriteReqsDeniedWords(1);
				}

				else {

					if (firstElemRemoved) {
						if (tpkt.payload.size() == 0) {
							receiveQueue.removeElementAt(0);
						}
					}

					else {
						if (tpkt.payload.size() == 0) {
							receiveQueue.removeElementAt(1);
						}
					}
				}
			} catch (SimStructuralException se) {
				System.out.println(se.getMessage());
			} catch (TypeException te) {
				System.out.println(te.getMessage());
			}

			sched.pqfWrite(incoming);
		}
		return;
	}

	// move all the data onto the proper list

	public void update() {

		loopBackDelay.update();
		cutThroughDelay.update();

		for (int i = 0; i < outgoingQueue.size(); i++) {

			TransportPacket tpkt = (TransportPacket) outgoingQueue.get(i);

			// addressed to this node
			if (tpkt.destAddr.capPID() == pn.getNodeID()) {
				loopBackDelay.intake(tpkt);
				prof.niLoopBackReqs(1);
				prof.niLoopbacks(1);
			} else if (tpkt.destAddr.capPID() == pn.getMemoryID()) {
				cutThroughDelay.intake(tpkt);
				prof.niCutThroughs(1);
			} else {
				sendQueue.add(tpkt);
			}
		}

		// Cleared after routing so each packet is routed exactly once.
		outgoingQueue.removeAllElements();

		// clean up sourcemap
		if (!retrySourceMapMapping && !retrySourceMapData) {
			didMap = false;
		}

		// This counter stamps creationTime on packets built next tick.
		time++;

	}

}
