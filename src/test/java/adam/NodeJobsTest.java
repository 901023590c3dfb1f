/*
 * These tests build a ProcNode through SimRun, write small assembly programs into a temporary
 * folder, spawn them and step the node a fixed number of cycles with standard output captured.
 * Most tests check the values printq printed, the profiler figures, or console text. Others feed
 * the queue file and network interface directly: a flush request, and transport packets. The last
 * tests drive the animation timer through ProcNodeMgr, and a breakpoint set through CodeItemDialog
 * on a TstateGUI.
 */
package adam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.TextArea;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The node's jobs, run as Adam joins the classes: a ProcNode, programs spawned, steps. */
public class NodeJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void computesAndPrints() throws Exception {
		SimRun sim = new SimRun(tmp.getRoot());
		sim.spawn("calc.asm", "main:\n movecl 6, q1\n movecl 7, q2\n mul q1, q2, q3\n printq q3\n"
				+ " prints \"done\"\n halt 0, 0\n");
		String out = sim.run(60);
		// 6 times 7 is 42, printed in hex as 0x2AL.
		assertEquals(Arrays.asList(new String[] { "0x2AL" }), SimRun.values(out));
		assertTrue(out, out.contains("prints: done"));
	}

	@Test
	public void twoThreadsTalkOverAMappedQueue() throws Exception {
		SimRun sim = new SimRun(tmp.getRoot());
		// The parent spawns child, maps its q5 onto the child's q6 using the handle in q4, and
		// sends 42 for the child to print.
		ThreadState parent = sim.spawn("pair.asm", "main:\n spawn child, q4\n mapqc q5, q6, q4\n"
				+ " movecl 42, q5\n halt 0, 0\nchild:\n printq q6\n halt 0, 0\n");
		String out = sim.run(200);
		assertEquals(Arrays.asList(new String[] { "0x2AL" }), SimRun.values(out));
		// The context id is the part of debugString before " at "; no printq line may name the
		// parent's context.
		assertFalse(out, out.contains("Context " + parent.debugString().split(" at ")[0] + " "));
	}

	@Test
	public void aSpawnWaitingForItsOffsetStartsTheThread() throws Exception {
		SimRun sim = new SimRun(tmp.getRoot());
		// Counting instructions from 0, grand sits at offset 7, the value main sends and the child
		// passes to its own spawn.
		sim.spawn("spawn.asm", "main:\n spawn child, q4\n mapqc q5, q6, q4\n movecl 7, q5\n halt 0, 0\n"
				+ "child:\n spawn q6, q7\n printq q7\n halt 0, 0\ngrand:\n prints \"grandchild\"\n halt 0, 0\n");
		String out = sim.run(300);
		assertTrue(out, out.contains("prints: grandchild"));
	}

	@Test
	public void allocatesStoresAndLoads() throws Exception {
		SimRun sim = new SimRun(tmp.getRoot());
		sim.spawn("mem.asm", "main:\n allocatec 16, q7\n mms q8, q9\n move @q7, q8\n movecl 3, q8\n"
				+ " movecl 99, q9\n mml q10, q11\n move q7, q10\n movecl 3, q10\n printq q11\n halt 0, 0\n");
		String out = sim.run(300);
		assertEquals(Arrays.asList(new String[] { "0x63L" }), SimRun.values(out));
		// Figures row set 2 holds the memory counters and row set 0 the node's, matched here by
		// their padded labels.
		String mem = Arrays.asList(sim.pn.prof.figures(2)).toString();
		assertTrue(mem, mem.contains("Load requests            1,"));
		assertTrue(mem, mem.contains("Store requests           2,"));
		assertTrue(mem, mem.contains("Peak pending requests    1,"));
		assertTrue(mem, mem.contains("Words allocated          16"));
		String node = Arrays.asList(sim.pn.prof.figures(0)).toString();
		// The count reaches 300 although the program halts early, because run keeps stepping until
		// the node's cycle count reaches the limit.
		assertTrue(node, node.contains("Cycles                   300,"));
	}

	@Test
	public void memoryPairsStoresInOrderAndDropsRequestsOutOfBounds() throws Exception {
		SimRun sim = new SimRun(tmp.getRoot());
		// two addresses before their data, a store and a load past the 16 words, then a load
		sim.spawn("pairs.asm", "main:\n allocatec 16, q7\n mms q8, q9\n move @q7, q8\n movecl 3, q8\n movecl 4, q8\n"
				+ " movecl 99, q9\n movecl 100, q9\n movecl 40, q8\n movecl 7, q9\n mml q10, q11\n move q7, q10\n"
				+ " movecl 40, q10\n movecl 4, q10\n printq q11\n halt 0, 0\n");
		String out = sim.run(400);
		assertEquals(Arrays.asList(new String[] { "0x64L" }), SimRun.values(out));
		assertTrue(out, out.contains("Store capability bounds violation"));
		assertTrue(out, out.contains("Load capability bounds violation"));
	}

	@Test
	public void flushOfAContextWaitingOnMemoryIsAcknowledgedOnce() throws Exception {
		SimRun sim = new SimRun(tmp.getRoot());
		ThreadState ts = sim.spawn("wait.asm", "main:\n printq q1\n halt 0, 0\n");
		// after one cycle the read of the empty q1 has left a placeholder line waiting on eMem
		sim.run(1);
		// The flush names only the waiting thread's state.
		PqfRequest flush = new PqfRequest();
		flush.ts = ts;
		sim.pn.pqf.flushReq(flush);
		sim.run(6);
		// The first acknowledge succeeds; a second one for the same request must throw
		// SimStructuralException.
		assertTrue(sim.pn.pqf.flushAck(flush));
		try {
			sim.pn.pqf.flushAck(flush);
			fail("acknowledged twice");
		} catch (SimStructuralException e) {
		}
	}

	@Test
	public void sourceMappedPacketBehindALongerOneGetsItsMapping() throws Exception {
		SimRun sim = new SimRun(tmp.getRoot());
		AdamData first = sim.pn.emem.makeContext();
		AdamData second = sim.pn.emem.makeContext();
		ThreadState ts = sim.pn.emem.getInternContext(second);
		// A source map on queue 2 naming VQN 3 makes the arriving packet's sender address land in
		// queue 3, as the last assertion checks.
		ts.queueHasSourceMap[2] = true;
		ts.queueMapSourceVQN[2] = 3;
		TransportPacket twoWords = new TransportPacket();
		twoWords.type = 2;
		twoWords.destAddr = first;
		twoWords.destVQN = 1;
		twoWords.sourceAddr = first;
		twoWords.payload.add(new AdamData(1L, 7));
		twoWords.payload.add(new AdamData(2L, 7));
		TransportPacket mapped = new TransportPacket();
		mapped.type = 2;
		mapped.destAddr = second;
		mapped.destVQN = 2;
		mapped.sourceAddr = first;
		mapped.payload.add(new AdamData(3L, 7));
		// The two-word packet goes in first, so the mapped one arrives behind a longer packet.
		sim.pn.ni.xportRxReq(twoWords);
		sim.pn.ni.xportRxReq(mapped);
		sim.run(10);
		assertEquals(3L, ((AdamData)sim.pn.pqf.getInternQueue(ts, (short)2).getFirst()).wordVal());
		assertTrue(first.equals((AdamData)sim.pn.pqf.getInternQueue(ts, (short)3).getFirst()));
	}

	@Test
	public void animationRunsUnlessFrozen() throws Exception {
		ProcNodeMgr mgr = new ProcNodeMgr(new SimRun(tmp.getRoot()).pn);
		// Passing false leaves animation running and true freezes it, which shows in the timer
		// state.
		mgr.setAnimState(false);
		assertTrue(mgr.timer.isRunning());
		mgr.setAnimState(true);
		assertFalse(mgr.timer.isRunning());
		mgr.dispose();
	}

	@Test
	public void breakpointPausesTheNodeAndStepPassesIt() throws Exception {
		SimRun sim = new SimRun(tmp.getRoot());
		ThreadState ts = sim.spawn("bp.asm", "main:\n movecl 6, q1\n movecl 7, q2\n mul q1, q2, q3\n"
				+ " printq q3\n halt 0, 0\n");
		TstateGUI tgui = new TstateGUI();
		tgui.doMoreInit(ts, sim.pn);
		// A breakpoint is set on code item 3, the mul.
		new CodeItemDialog(3, tgui, ts.pcSegment.get(3), ts.bpMgr).setButton_actionPerformed(null);
		try {
			sim.pn.runTo = 50;
			sim.run(50);
			assertEquals(3, ts.pcOffset);
			// The pause shows as the node's cycle count equal to runTo.
			assertEquals(sim.pn.cycles, sim.pn.runTo);
			assertTrue(console(tgui), console(tgui).contains("Breakpoint at cycle " + sim.pn.cycles));
			// The product is not printed yet while paused before mul.
			assertFalse(console(tgui), console(tgui).endsWith("42\n"));

			// After the step button, one more step passes the breakpoint, and printq writes 42 to
			// the thread's console.
			new ProcNodeMgr(sim.pn).stepButton_actionPerformed(null);
			sim.pn.step();
			assertEquals(4, ts.pcOffset);
			assertTrue(console(tgui), console(tgui).endsWith("42\n"));
		} finally {
			tgui.dispose();
		}
	}

	/**
	 * Returns the text of the first TextArea directly inside the container, or null when it has
	 * none.
	 */
	private static String console(Container c) {
		Component[] parts = c.getComponents();
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] instanceof TextArea) return ((TextArea)parts[i]).getText();
		}
		return null;
	}
}
