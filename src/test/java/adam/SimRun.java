package adam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Vector;

/**
 * Test helper: a node built as Adam builds it, programs loaded into contexts from
 * emem.makeContext() and spawned, and a stepped run whose standard output is kept.
 */
class SimRun {
	ProcNode pn;
	File dir;

	SimRun(File dir_) throws Exception {
		dir = dir_;
		pn = new ProcNode(0, new BreakPointMgr());
	}

	ThreadState spawn(String name, String source) throws Exception {
		FileWriter w = new FileWriter(new File(dir, name));
		w.write(source);
		w.close();
		AdamData cID = pn.emem.makeContext();
		ThreadState ts = pn.emem.getInternContext(cID);
		ts.pcSegment.loadFile(dir.getPath() + File.separator, name);
		ts.pcOffset = ts.pcSegment.getMain();
		pn.sched.spawnThread(cID);
		return ts;
	}

	/** Steps the node until it reaches the given cycle, or for at most that many steps. */
	String run(long cycles) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			for (int i = 0; i < cycles && pn.cycles < cycles; i++) pn.step();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	/** The values printq printed, in order: the text after the context on each "Context" line. */
	static Vector values(String out) {
		Vector v = new Vector();
		String[] lines = out.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("Context ")) v.add(lines[i].substring(lines[i].indexOf(": ", lines[i].indexOf('@')) + 2).trim());
		}
		return v;
	}
}
