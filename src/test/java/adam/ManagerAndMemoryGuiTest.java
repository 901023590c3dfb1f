/*
 * These tests check three things: the netlist parser driven through AdamManager, the join-tree
 * signal objects, and the memory node's GUI. The parse helper writes netlist text into the
 * temporary folder and parses it with the manager attached, so the parser's messages land in
 * consoleText, where the assertions read them. Menu and button actions that open a FileDialog run
 * through EventQueue.invokeAndWait, and answerFileDialog starts first on its own thread to close
 * the dialog. The memory GUI test runs a program that stores and loads through SimRun, so the GUI
 * has channels to list.
 */
package adam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import adam.AnsibleNet.AnsibleComponent;
import adam.AnsibleNet.AnsibleNetParser;
import adam.AnsibleNet.DoneObject;
import adam.AnsibleNet.DoneTopObject;

/** The netlist viewer's parser and the node's Memory GUI. */
public class ManagerAndMemoryGuiTest {
	/**
	 * Each test gets a fresh directory for its netlist and assembly files, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AnsibleNetParser parse(AdamManager am, String netlist) throws Exception {
		FileWriter w = new FileWriter(new File(tmp.getRoot(), "net.txt"));
		w.write(netlist);
		w.close();
		AnsibleNetParser anp = new AnsibleNetParser();
		// The GUI is attached before parsing so the parser's messages reach am.consoleText.
		anp.attachGUI(am);
		anp.parseFile(tmp.getRoot().getPath() + File.separator, "net.txt");
		return anp;
	}

	@Test
	public void parserBuildsComponentsAndWiresAndStopsAtABadLine() throws Exception {
		AdamManager am = new AdamManager();
		AnsibleNetParser anp = parse(am, "component, n0, 0, 100, 100, 0, 255, 0, 0, ADAMprocV1\n"
				+ "component, n2, 2, 600, 100, 180, 0, 0, 255, ADAMprocV1\n"
				+ "wire, w0, n0, 0, n2, 0\n");
		assertEquals(2, anp.getCompArray().length);
		assertEquals(1, anp.getWireArray().length);
		assertEquals(0, anp.getRouterArray().length);
		// The expected width is written as the largest component x, 600, plus 200 and 300.
		assertEquals(600 + 200 + 300, anp.getPreferredX());
		assertTrue(am.consoleText.getText().contains("Netlist Parser: Loaded 2 components and 1 wires.\n"));

		// A fresh manager keeps the console holding only this parse's messages.
		am = new AdamManager();
		anp = parse(am, "component, n0, 0, 100, 100, 0, 255, 0, 0, ADAMprocV1\n"
				+ "component, r1, 4, 600, 100, 0, 0, 0, 255, Bogus\n"
				+ "wire, w0, n0, 0, r1, 0\n");
		assertEquals(1, anp.getCompArray().length);
		assertEquals(0, anp.getWireArray().length);
		assertTrue(am.consoleText.getText(), am.consoleText.getText().contains("Unknown component class on line 2"));

		// a processor needs an even route ID; a repeated name replaces the earlier component
		anp = parse(am, "component, n0, 0, 100, 100, 0, 255, 0, 0, ADAMprocV1\n"
				+ "component, n0, 2, 600, 100, 0, 0, 0, 255, ADAMprocV1\n"
				+ "component, n1, 1, 900, 100, 0, 0, 0, 255, ADAMprocV1\n");
		// The manager is reused here, so contains() also sees earlier text; only n0 survives as
		// component and processor.
		assertEquals(1, anp.getCompArray().length);
		assertEquals(1, anp.getProcArray().length);
		assertTrue(am.consoleText.getText(),
				am.consoleText.getText().contains("structural exception while building processor node 1"));
		am.dispose();
	}

	@Test
	public void joinTreeSignalsReachTheTop() {
		DoneTopObject top = new DoneTopObject(1);
		DoneObject fork = new DoneObject(top);
		fork.signal();
		// With the top built from 1, one signal through the fork does not yet give the final
		// value; the second does.
		assertFalse(top.gotFinalValue());
		fork.signal();
		assertTrue(top.gotFinalValue());
	}

	@Test
	public void cancelledFileDialogsChangeNothing() throws Exception {
		final AdamManager am = new AdamManager();
		FileWriter w = new FileWriter(new File(tmp.getRoot(), "net.txt"));
		w.write("component, n0, 0, 100, 100, 0, 255, 0, 0, ADAMprocV1\n");
		w.close();
		// The answering thread must start before invokeAndWait, because the modal dialog blocks
		// the event thread until it is disposed.
		answerFileDialog(tmp.getRoot().getPath() + File.separator, "net.txt");
		EventQueue.invokeAndWait(new Runnable() {
			public void run() { am.loadNetItem_actionPerformed(null); }
		});
		// The array reference is kept so the cancelled load can be checked by identity, not just
		// by length.
		AnsibleComponent[] loaded = am.components;
		assertEquals(1, loaded.length);
		answerFileDialog(null, null);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() { am.loadNetItem_actionPerformed(null); }
		});
		assertSame(loaded, am.components);
		am.dispose();

		// SimRun is used here only to build the ProcNode the manager wraps.
		final ProcNodeMgr mgr = new ProcNodeMgr(new SimRun(tmp.getRoot()).pn);
		int threads = mgr.pn.sched.getThreadVector().size();
		answerFileDialog(null, null);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() { mgr.newThreadButton_actionPerformed(null); }
		});
		assertEquals(threads, mgr.pn.sched.getThreadVector().size());
		mgr.dispose();
	}

	/** Waits for the next file dialog and closes it: with the file chosen, or cancelled when file is null. */
	private static void answerFileDialog(final String dir, final String file) {
		new Thread() {
			public void run() {
				// The thread polls up to 400 times at 50 ms, about 20 seconds, then gives up
				// without touching any dialog.
				for (int i = 0; i < 400; i++) {
					Window[] windows = Window.getWindows();
					for (int j = 0; j < windows.length; j++) {
						if (windows[j] instanceof FileDialog && windows[j].isVisible()) {
							// With file null nothing is set, so disposing the dialog acts as a
							// cancel.
							if (file != null) {
								((FileDialog)windows[j]).setDirectory(dir);
								((FileDialog)windows[j]).setFile(file);
							}
							// Disposing the visible dialog ends its modal show, which lets the
							// blocked invokeAndWait return.
							windows[j].dispose();
							return;
						}
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}.start();
	}

	@Test
	public void memoryGuiListsEachChannelOnceAndOpensItsHistory() throws Exception {
		SimRun sim = new SimRun(tmp.getRoot());
		MnodeGUI mgui = new MnodeGUI();
		mgui.moreInit(sim.pn.mn, sim.pn);
		sim.pn.mgui = mgui;
		// The program stores 99 at offset 3 and loads offset 5, so one store channel (q8/q9) and
		// one load channel (q10/q11) appear.
		sim.spawn("mem.asm", "main:\n allocatec 16, q7\n mms q8, q9\n move @q7, q8\n movecl 3, q8\n"
				+ " movecl 99, q9\n mml q10, q11\n move q7, q10\n movecl 5, q10\n printq q11\n halt 0, 0\n");
		sim.run(300);
		assertEquals(2, mgui.contextTextList.size());
		assertTrue(mgui.contextTextList.get(0) + " " + mgui.contextTextList.get(1),
				((String)mgui.contextTextList.get(0)).startsWith("Store entry")
				!= ((String)mgui.contextTextList.get(1)).startsWith("Store entry"));

		// The list order of the two entries is not fixed, so the load row's index is found first.
		int load = ((String)mgui.contextTextList.get(0)).startsWith("Load entry") ? 0 : 1;
		java.awt.Rectangle row = mgui.memChannelList.getCellBounds(load, load);
		// A click count of 2 makes this a double-click on the load row, which should open its
		// history frame.
		mgui.memChannelList.dispatchEvent(new MouseEvent(mgui.memChannelList, MouseEvent.MOUSE_CLICKED,
				0, 0, row.x + 2, row.y + 2, 2, false));
		Frame[] frames = Frame.getFrames();
		MemContextFrame history = null;
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] instanceof MemContextFrame && frames[i].isVisible()) history = (MemContextFrame)frames[i];
		}
		// The single history entry matches the 5 sent to q10 as the load offset.
		assertEquals(1, history.historyTextList.size());
		assertEquals("0x5L", history.historyTextList.get(0));
		history.dispose();
		mgui.dispose();
	}
}
