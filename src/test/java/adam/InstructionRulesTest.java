/*
 * Checks the arithmetic, comparison and shift operations, both through whole simulated programs
 * and by calling the AdamOp classes directly. It also covers operand faults, loading programs with
 * odd layouts or from the class path, and queue retirement. Simulated tests build a SimRun in a
 * temporary folder, spawn a program, run it for a cycle budget, then compare printed values or
 * queue contents.
 */
package adam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import adam.Instruction.AdamOp;
import adam.Instruction.zDiv;
import adam.Instruction.zFsle;
import adam.Instruction.zSge;
import adam.Instruction.zShl;
import adam.Instruction.zShr;
import adam.Instruction.zSra;

/** The rules the instructions rest on: the operations, constant operands and conversions. */
public class InstructionRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void constantOpcodesAndConversionsComputeTheirResults() throws Exception {
		SimRun sim = new SimRun(tmp.getRoot());
		String[] intOps = { "addc 5", "subc 5", "mulc 5", "divc 5", "andc 10", "orc 3", "xorc 10", "shlc 2",
				"shrc 2", "srac 1", "seqc 12", "snec 12", "sltc 13", "sgtc 13", "slec 12", "sgec 13" };
		String[] fpOps = { "faddc 1", "fsubc 1", "fmulc 3", "fdivc 2", "fseqc 1.5", "fsnec 1.5", "fsltc 2",
				"fsgtc 2", "fslec 1.5", "fsgec 2" };
		// As the expected list shows, every @q1 and @q3 read below sees 12 and 1.5 again.
		StringBuffer src = new StringBuffer("main:\n movecl 12, q1\n movecf 1.5, q3\n");
		for (int i = 0; i < intOps.length; i++) {
			String[] op = intOps[i].split(" ");
			src.append(" " + op[0] + " @q1, " + op[1] + ", q2\n printq q2\n");
		}
		for (int i = 0; i < fpOps.length; i++) {
			String[] op = fpOps[i].split(" ");
			src.append(" " + op[0] + " @q3, " + op[1] + ", q4\n printq q4\n");
		}
		src.append(" toreal @q1, q5\n printq q5\n toint @q3, q5\n printq q5\n");
		src.append(" movecl 0, q9\n random q9, q10\n printq q10\n");
		src.append(" allocatec 16, q6\n addc q6, 4, q7\n printq @q7\n subc q7, 2, q8\n printq q8\n halt 0, 0\n");
		sim.spawn("constants.asm", src.toString());

		String out = sim.run(3000);
		// Worked from 12: addc 5 gives 17, 0x11; andc 10 gives 8; shlc 2 gives 48, 0x30; srac 1
		// gives 6. From 1.5, fdivc 2 gives 0.75. The last two lines show the capability's base
		// moving from 0x6 by -2 to 0x4.
		assertEquals(Arrays.asList(new String[] {
				"0x11L", "0x7L", "0x3CL", "0x2L", "0x8L", "0xFL", "0x6L", "0x30L",
				"0x3L", "0x6L", "0x1L", "0x0L", "0x1L", "0x0L", "0x1L", "0x0L",
				"2.5", "0.5", "4.5", "0.75", "0x1L", "0x0L", "0x1L", "0x0L", "0x1L", "0x0L",
				"12.0", "0x1L", "0x0L",
				"PID: 0x1 base: 0x6", "PID: 0x1 base: 0x4" }), SimRun.values(out));
	}

	@Test
	public void badOperandsRaiseAnExceptionAndStopTheThread() throws Exception {
		// Each body is expected to fault: two mappings, float operands given to word operations,
		// and a 16-word allocation offset by 100.
		String[] bodies = { "movecl 5, q1\n movecl 6, q2\n mapq q5, q1, q2\n",
				"movecf 1.5, q1\n mapqc q5, q6, q1\n",
				"movecf 1.5, q1\n addc q1, 2, q2\n",
				"movecf 1.5, q1\n movecf 2.5, q2\n add q1, q2, q3\n",
				"allocatec 16, q6\n addc q6, 100, q7\n",
				"movecl 100, q1\n allocatec 16, q6\n add q6, q1, q7\n" };
		for (int i = 0; i < bodies.length; i++) {
			// A fresh simulator for each body, so exceptionInfo cannot still hold an earlier
			// body's thread.
			SimRun sim = new SimRun(tmp.getRoot());
			ThreadState ts = sim.spawn("bad" + i + ".asm", "main:\n " + bodies[i] + " prints \"after\"\n halt 0, 0\n");
			String out = sim.run(200);
			assertSame(bodies[i], ts, sim.pn.exceptionInfo.ts);
			// The missing "after" shows that the faulting thread stopped before its next print.
			assertFalse(bodies[i] + out, out.contains("after"));
		}
	}

	@Test(timeout = 20000)
	public void programsLoadWhateverTheirLayout() throws Exception {
		SimRun sim = new SimRun(tmp.getRoot());
		// a label before an instruction on its line, and a last line with no newline
		ThreadState ts = sim.spawn("layout.asm", "main: movecl 5, q1\n br next\n movecl 9, q1\nnext: printq q1\n halt 5, 3");
		assertEquals(5, ts.pcSegment.code.size());
		assertTrue(ts.pcSegment.get(4).getDesc(), ts.pcSegment.get(4).getDesc().contains("HALT       5,3"));
		assertEquals(Arrays.asList(new String[] { "0x5L" }), SimRun.values(sim.run(100)));

		// Written into the test class-path root and loaded by bare name, then deleted in finally
		// so the file does not outlive the test.
		File onClassPath = new File(new File(getClass().getResource("/").toURI()), "ClassPathProgram.asm");
		FileWriter w = new FileWriter(onClassPath);
		w.write("main:\n movecl 5, q1\n halt 0, 0\n");
		w.close();
		try {
			Code code = new Code();
			code.loadFile(null, onClassPath.getName());
			assertEquals(2, code.code.size());
		} finally {
			onClassPath.delete();
		}
	}

	@Test
	public void retiringAQueueKeepsWhatWasNotTaken() {
		Queue q = new Queue();
		q.enqueue("a");
		q.enqueue("b");
		q.enqueue("c");
		QueueState state = new QueueState();
		q.getState(state);
		// One of the three entries counts as taken, so retiring drops a and keeps b and c.
		state.dequeueOffset = 1;
		q.retire(state);
		q.setState(state);
		assertEquals(Arrays.asList(new String[] { "b", "c" }), q);
	}

	@Test
	public void zeroDivisorGivesAnInvalidZero() throws Exception {
		SimRun sim = new SimRun(tmp.getRoot());
		ThreadState ts = sim.spawn("div.asm", "main:\n movecl 7, q1\n movecl 0, q2\n div q1, q2, q3\n halt 0, 0\n");
		sim.run(40);
		// After 7 / 0, the result left in q3 is word 0 with its data tag marked invalid.
		AdamData result = (AdamData)sim.pn.pqf.getInternQueue(ts, (short)3).getFirst();
		assertEquals(0, result.wordVal());
		assertFalse(result.dTagValid());

		AdamOp div = new zDiv();
		// The zero case runs first; then 7 / 2 truncates to 3 and clears the codes, showing that
		// each call sets them afresh.
		assertEquals(0.0, div.fpOp(1.0, 0.0), 0.0);
		assertEquals(AdamOp.ZERO, div.getCodes());
		assertEquals(3, div.intOp(7, 2));
		assertEquals(0, div.getCodes());
	}

	@Test
	public void shiftsAndComparesFollowTheirKinds() {
		assertEquals(-16, new zShl().intOp(-8, 1));
		// -8 is 0xFFFFFFFFFFFFFFF8, so a logical shift by 60 keeps the top four bits, 0xF, while
		// sra keeps the sign: -8 >> 1 is -4.
		assertEquals(0xFL, new zShr().intOp(-8, 60));
		assertEquals(-4, new zSra().intOp(-8, 1));
		assertEquals(1, new zSge().intOp(3, 3));
		assertEquals(0, new zSge().intOp(2, 3));
		assertEquals(1.0, new zFsle().fpOp(2.5, 2.5), 0.0);
		assertEquals(0.0, new zFsle().fpOp(2.6, 2.5), 0.0);
	}
}
