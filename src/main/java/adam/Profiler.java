/*
 * Collects one node's statistics through one setter per figure and draws them in three
 * side-by-side panels. The setters only store into or add to fields and never repaint. Each
 * FigurePanel calls figures(part) at paint time, so the window shows whatever the fields hold when
 * Swing next paints it, and attachGUI forces one paint. update() counts profiled cycles, which
 * only the network panel's port-uses-per-cycle line reads. Hiding the window with detachGUI keeps
 * every figure, so attaching again shows the totals gathered so far.
 */
package adam;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Status GUI of one node. The node's components report their figures to it every cycle: counts
 * are kept as running totals, levels (cycles, threads, queue depths, pointers) as the latest
 * value, and the two outcomes of a boolean are counted apart. The window shows every figure as
 * labelled text: network-interface figures in netPanel, memory-node figures in memPanel, and the
 * node, scheduler, PQF and environment memory figures in nodePanel.
 */
public class Profiler extends JFrame {
	/**
	 * Panel selectors passed to FigurePanel and figures; any value other than NET or MEM yields
	 * the node lines.
	 */
	private static final int NODE = 0, NET = 1, MEM = 2;

	FigurePanel nodePanel = new FigurePanel(NODE);
	FigurePanel netPanel = new FigurePanel(NET);
	FigurePanel memPanel = new FigurePanel(MEM);
	/**
	 * Set to one row of three columns in jbInit, so the panels share the frame's width equally.
	 */
	GridLayout gridLayout1 = new GridLayout();

	// cycles counted by update()
	private long profiledCycles;

	// node
	private long runCycles, stallCycles, realStallCycles, woMapCheats;
	// scheduler
	private long numThreads;
	// PQF
	private long pqfActiveLines, pqfPendingReqs, pqfReadReqHits, pqfReadReqMisses, pqfReadReqsWO;
	private long pqfReadsEmpty, pqfReads, pqfWriteReqsOK, pqfWriteReqsRefused, pqfWritesFull, pqfWrites;
	private long pqfWasted;
	// environment memory
	private long eMemContexts, eMemAllocated, eMemReadWords, eMemWriteWords, eMemMerges;
	// network interface
	private long niXportDepth, niCutThroughDepth, niPqfWriteDepth, niCutThroughs, niLoopBackReqs, niLoopbacks;
	private long niSendReqs, niSendWords, niSendDenied, niSendDeniedWords;
	private long niWriteReqs, niWriteWords, niWriteDenied, niWriteDeniedWords, niWritePortUses;
	// memory node
	private long memLoadReqs, memStoreReqs, memPeakPending, memPending, memAllocPtr, memWordsAllocated;

	public Profiler() {
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		this.setTitle("Profiler Output");
		this.getContentPane().setLayout(gridLayout1);
		gridLayout1.setRows(1);
		gridLayout1.setColumns(3);
		nodePanel.setBorder(BorderFactory.createTitledBorder("Node, Scheduler, PQF, eMem"));
		netPanel.setBorder(BorderFactory.createTitledBorder("Network Interface"));
		memPanel.setBorder(BorderFactory.createTitledBorder("Memory Node"));
		// The order of adding sets the columns left to right: node, network, memory.
		this.getContentPane().add(nodePanel, null);
		this.getContentPane().add(netPanel, null);
		this.getContentPane().add(memPanel, null);
		this.setSize(1000, 420);
	}

	/**
	 * show makes the frame visible, and repaint draws the figures collected while it was hidden.
	 */
	public void attachGUI() {
		show();
		repaint();
	}

	public void detachGUI() {
		setVisible(false);
	}

	/** First phase of the cycle: every figure is recorded as it is reported, so nothing is held. */
	public void assert_() {
	}

	/** Second phase of the cycle: counts the cycle the per-cycle figures are taken over. */
	public void update() {
		// Divisor of the port-uses-per-cycle line; the cycle counts the node reports through
		// pNodeRunCycles are kept apart from it.
		profiledCycles++;
	}

	// node
	public void pNodeRunCycles(long c) { runCycles = c; }
	/**
	 * Node cycle figures replace the stored value, so the caller must pass its own running totals;
	 * write-only map sends are added up instead.
	 */
	public void pNodeStallCycles(long c) { stallCycles = c; }
	public void pNodeRealStallCycles(long c) { realStallCycles = c; }
	public void pNodeWoMapCheats(int n) { woMapCheats += n; }

	// scheduler
	public void schedNumThreads(int n) { numThreads = n; }

	// PQF
	public void pqfActiveLines(int n) { pqfActiveLines = n; }
	/**
	 * Each boolean report counts one event on one side, so hits plus misses give all read
	 * requests, and the same holds for the read, write-request and write pairs.
	 */
	public void pqfPendingReqs(int n) { pqfPendingReqs = n; }
	public void pqfReadReq(boolean hit) { if (hit) pqfReadReqHits++; else pqfReadReqMisses++; }
	public void pqfReadReqWO() { pqfReadReqsWO++; }
	public void pqfRead(boolean empty) { if (empty) pqfReadsEmpty++; else pqfReads++; }
	public void pqfWriteReq(boolean accepted) { if (accepted) pqfWriteReqsOK++; else pqfWriteReqsRefused++; }
	public void pqfWrite(boolean full) { if (full) pqfWritesFull++; else pqfWrites++; }
	public void pqfWasted() { pqfWasted++; }

	// environment memory
	public void eMemContextCount(int n) { eMemContexts = n; }
	/**
	 * The context count and byte count are levels, replaced on each report; read words, write
	 * words and merges are summed.
	 */
	public void eMemMemoryAllocated(long bytes) { eMemAllocated = bytes; }
	public void eMemReadBW(int words) { eMemReadWords += words; }
	public void eMemWriteBW(int words) { eMemWriteWords += words; }
	public void eMemMagicMerge() { eMemMerges++; }

	// network interface
	public void niXportWriteQueueDepth(int n) { niXportDepth = n; }
	/**
	 * Queue depths are levels and are replaced; every count from niCutThroughs on is added to its
	 * running total.
	 */
	public void niCutThroughWriteQueueDepth(int n) { niCutThroughDepth = n; }
	public void niPqfWriteQueueDepth(int n) { niPqfWriteDepth = n; }
	public void niCutThroughs(int n) { niCutThroughs += n; }
	public void niLoopBackReqs(int n) { niLoopBackReqs += n; }
	public void niLoopbacks(int n) { niLoopbacks += n; }
	public void niPqfSendReqsTotal(int n) { niSendReqs += n; }
	public void niPqfSendReqsTotalWords(int n) { niSendWords += n; }
	public void niPqfSendReqsDenied(int n) { niSendDenied += n; }
	public void niPqfSendReqsDeniedWords(int n) { niSendDeniedWords += n; }
	public void niPqfWriteReqsTotal(int n) { niWriteReqs += n; }
	public void niPqfWriteReqsTotalWords(int n) { niWriteWords += n; }
	public void niPqfWriteReqsDenied(int n) { niWriteDenied += n; }
	public void niPqfWriteReqsDeniedWords(int n) { niWriteDeniedWords += n; }
	public void niWritePortUtil(int n) { niWritePortUses += n; }

	// memory node
	public void memLoadReqs(int n) { memLoadReqs += n; }
	public void memStoreReqs(int n) { memStoreReqs += n; }
	/**
	 * Keeps the largest value reported: reports of 3, 7 and 5 leave 7, and since the field starts
	 * at 0, a negative report never shows.
	 */
	public void memPeakPendingReqs(int n) { if (n > memPeakPending) memPeakPending = n; }
	public void memPendingReqs(int n) { memPending = n; }
	/**
	 * Shown in upper-case hex, so a pointer of 4096 reads 0x1000.
	 */
	public void memAllocPtr(long p) { memAllocPtr = p; }
	public void memWordsAllocated(long n) { memWordsAllocated = n; }

	/**
	 * The labelled lines one panel shows, from the figures as they stand now.
	 */
	String[] figures(int part) {
		// Port uses per cycle divides the summed uses by update's cycle count: 45 uses over 30
		// cycles shows 1.500, and before any update it shows 0.000 instead of dividing by zero.
		if (part == NET) {
			return new String[] {
				"Send queue depth         " + niXportDepth,
				"Cut-through queue depth  " + niCutThroughDepth,
				"Receive queue depth      " + niPqfWriteDepth,
				"Cut-throughs             " + niCutThroughs,
				"Loopback requests        " + niLoopBackReqs,
				"Loopbacks                " + niLoopbacks,
				"PQF send requests        " + niSendReqs,
				"PQF send words           " + niSendWords,
				"PQF sends denied         " + niSendDenied,
				"PQF send words denied    " + niSendDeniedWords,
				"PQF write requests       " + niWriteReqs,
				"PQF write words          " + niWriteWords,
				"PQF writes denied        " + niWriteDenied,
				"PQF write words denied   " + niWriteDeniedWords,
				"PQF write port uses      " + niWritePortUses,
				"Port uses per cycle      " + String.format("%.3f", (profiledCycles == 0) ? 0.0 : (double)niWritePortUses / profiledCycles)
			};
		} else if (part == MEM) {
			return new String[] {
				"Load requests            " + memLoadReqs,
				"Store requests           " + memStoreReqs,
				"Pending requests         " + memPending,
				"Peak pending requests    " + memPeakPending,
				"Allocation pointer       0x" + Long.toHexString(memAllocPtr).toUpperCase(),
				"Words allocated          " + memWordsAllocated
			};
		}
		// Fallback for NODE and for any other part value.
		return new String[] {
			"Cycles                   " + runCycles,
			"Stall cycles             " + stallCycles,
			"Real stall cycles        " + realStallCycles,
			"Write-only mapped sends  " + woMapCheats,
			"Scheduled threads        " + numThreads,
			"PQF active lines         " + pqfActiveLines,
			"PQF pending requests     " + pqfPendingReqs,
			"PQF read request hits    " + pqfReadReqHits,
			"PQF read request misses  " + pqfReadReqMisses,
			"PQF write-only reads     " + pqfReadReqsWO,
			"PQF reads                " + pqfReads,
			"PQF reads, queue empty   " + pqfReadsEmpty,
			"PQF write requests       " + pqfWriteReqsOK,
			"PQF write reqs refused   " + pqfWriteReqsRefused,
			"PQF writes               " + pqfWrites,
			"PQF writes, queue full   " + pqfWritesFull,
			"PQF wasted fetches       " + pqfWasted,
			"eMem contexts            " + eMemContexts,
			"eMem bytes allocated     " + eMemAllocated,
			"eMem read words          " + eMemReadWords,
			"eMem write words         " + eMemWriteWords,
			"eMem merges              " + eMemMerges
		};
	}

	/**
	 * Draws its part's figures each time it is painted, so a repaint shows the latest values.
	 */
	class FigurePanel extends JPanel {
		int part;

		FigurePanel(int part_) {
			part = part_;
			setBackground(Color.white);
			setPreferredSize(new Dimension(320, 380));
		}

		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.setColor(Color.black);
			g.setFont(new Font("Monospaced", Font.PLAIN, 11));
			// Lines are rebuilt on every paint, so no cached text can go stale.
			String[] lines = figures(part);
			for (int i = 0; i < lines.length; i++) {
				// Baselines start at y 34, leaving room for the titled border, and step 15 pixels,
				// so the 22 node lines end at y 349, within the 380-pixel preferred height.
				g.drawString(lines[i], 12, 34 + 15 * i);
			}
		}
	}
}
