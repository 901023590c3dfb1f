/*
 * Shows a processor node's scheduler queue (running, then halted threads) and its execution-unit
 * work queue as two text lists, and lets the user load code into a new thread, single-step the
 * node, or run it to a cycle limit. The step and run handlers change the node's runTo and stepMode
 * while holding pn.simLock and call notify, then rebuild both lists from pn.sched and
 * pn.getWorkQueue. Double-clicking a row maps its index back into the vectors saved at the last
 * refresh and opens a TstateGUI for that thread. An optional Swing Timer, started only while not
 * frozen, repaints this window and the profiler panels and rebuilds the lists every tenth tick.
 */
package adam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/** a dialog box for keeping track of what's going on in the processor node.
 *	
 */
public class ProcNodeMgr extends JFrame implements ActionListener {
	// GUI-related:
	JMenuBar mainMenu = new JMenuBar();
	JMenu fileMenu = new JMenu();
	JMenuItem exitItem = new JMenuItem();
	JMenu nodeMenu = new JMenu();
	JMenuItem startNewItem = new JMenuItem();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel buttonPanel = new JPanel();
	JButton newThreadButton = new JButton();
	JButton stepButton = new JButton();
	JButton runButton = new JButton();
	JProgressBar runToProgress = new JProgressBar();
	JTextField statusText = new JTextField();
	JMenuItem startStatusGUI = new JMenuItem();
	ProcNode pn;
	Vector threadVect;
	Vector haltedVect;
	Vector workVect;
	/**
	 * Set as the prototype cell value on both lists, so JList sizes every row from this string
	 * instead of measuring each entry.
	 */
	private static final String PROTO_STRING = "thread value bla bla and more foobaz for us";
	DefaultListModel threadTextList, workTextList;
	private String directory;
	PnodeGUI pgui;
	public Object runToLock;
	/**
	 * Target cycle for Run To, written by RunToDialog's OK button; runButton raises it to
	 * pn.cycles + 10 when it is not past the current cycle.
	 */
	public long runToCount = 0;
	/**
	 * True means the animation timer is off; the constructor ends with it true, so the timer stays
	 * stopped until toggleAnim or setAnimState clears it.
	 */
	boolean frozen = false;
	Timer timer;
	/**
	 * Counts timer ticks; actionPerformed rebuilds the lists only when this is a multiple of 10.
	 */
	long localCount = 0; // used for dividing down the timer clock.

	public ProcNodeMgr(ProcNode procnode) {
		try {
			// Builds all components; an exception is only printed, and construction goes on.
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// do my own init.
		pgui = null;
		directory = null;
		runToLock = new Object();
		pn = procnode;

		// threadTextList must be created before we call updateList:
		threadTextList = new DefaultListModel();
		threadList.setModel(threadTextList);
		// Also saves threadVect and haltedVect, which the double-click handler below indexes into.
		updateThreadList();
		statusText.setText("Node Manager for Node " + pn.getNodeID() + " started.");
		MouseListener mouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					// Rows hold running threads first, then halted ones, in the order
					// updateThreadList added them, so an index past threadVect is shifted into
					// haltedVect: with 3 running and 2 halted, row 4 gives haltedVect.get(1).
					int index = threadList.locationToIndex(e.getPoint());
					AdamData tID;

					// cludge: deal with lacking protection against clicks on null item:
					if ((threadVect.size() == 0) && (haltedVect.size() == 0))
						return; // don't do anything!

					if (index < threadVect.size()) {
						tID = (AdamData) threadVect.get(index);
						ThreadState myTS = pn.emem.getInternContext(tID);
						createThreadGUI(myTS);
					} else {
						tID = (AdamData) haltedVect.get(index - threadVect.size());
						ThreadState myTS = pn.emem.getInternContext(tID);
						createThreadGUI(myTS);
					}

				}
			}
		};
		threadList.addMouseListener(mouseListener);

		workTextList = new DefaultListModel();
		workList.setModel(workTextList);
		updateWorkList();
		MouseListener mouseListenerW = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					// Work-list rows map one-to-one onto workVect from the last updateWorkList
					// call.
					int index = workList.locationToIndex(e.getPoint());

					// cludge: deal with lacking protection against clicks on null item:
					if (workVect.size() == 0)
						return; // don't do anything!

					AdamData tID = (AdamData) workVect.get(index);
					ThreadState myTS = pn.emem.getInternContext(tID);
					createThreadGUI(myTS);
				}
			}
		};
		workList.addMouseListener(mouseListenerW);

		// set up timer:
		int fps = 2;
		// With fps = 2 the delay is 1000 / 2 = 500 ms; an fps of 0 or below falls back to 100 ms.
		int delay = (fps > 0) ? (1000 / fps) : 100;
		// Each tick calls this object's actionPerformed on the event thread.
		timer = new Timer(delay, this);
		// A zero initial delay makes the first tick fire as soon as the timer starts; coalescing
		// merges queued ticks when the event thread falls behind.
		timer.setInitialDelay(0);
		timer.setCoalesce(true);

		// The timer is created here but only started by startAnimation once frozen is cleared.
		frozen = true;
	}

	/**
	 * Opens a thread-state window at one third of the screen's width and height and attaches it to
	 * the given ThreadState before showing it.
	 */
	public void createThreadGUI(ThreadState ts) {
		TstateGUI tsgui = new TstateGUI();
		tsgui.doMoreInit(ts, pn);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		tsgui.setLocation(screenSize.width / 3, screenSize.height / 3);
		ts.attachGUI(tsgui);
		tsgui.show();
		tsgui.repaint();
	}

	/**
	 * Reads fresh vectors from the scheduler on each call and rebuilds the model from scratch,
	 * showing each thread ID's debugString found through pn.emem; halted threads get a "HALTED: "
	 * prefix, and a single placeholder row stands in when both vectors are empty.
	 */
	public void updateThreadList() {
		threadVect = pn.sched.getThreadVector();
		haltedVect = pn.sched.getHaltedVector();
		threadTextList.removeAllElements();
		threadList.setPrototypeCellValue(PROTO_STRING);

		if ((threadVect.size() == 0) && (haltedVect.size() == 0)) {
			threadTextList.addElement("Scheduler Queue Empty.");
		} else {
			for (int i = 0; i < threadVect.size(); i++) {
				// get a thread id, and find its string elsewhere:
				AdamData tID = (AdamData) threadVect.get(i);
				ThreadState myTS = pn.emem.getInternContext(tID);
				threadTextList.addElement(myTS.debugString());
			}
			for (int i = 0; i < haltedVect.size(); i++) {
				// get a thread id, and find its string elsewhere:
				AdamData tID = (AdamData) haltedVect.get(i);
				ThreadState myTS = pn.emem.getInternContext(tID);
				threadTextList.addElement("HALTED: " + myTS.debugString());
			}
		}
	}

	/**
	 * Rebuilds the work list the same way from pn.getWorkQueue, with a placeholder row when the
	 * queue is empty.
	 */
	public void updateWorkList() {
		workVect = pn.getWorkQueue();
		workTextList.removeAllElements();
		workList.setPrototypeCellValue(PROTO_STRING);

		if (workVect.size() == 0) {
			workTextList.addElement("Execution Unit Work Queue Empty.");
		} else {
			for (int i = 0; i < workVect.size(); i++) {
				AdamData tID = (AdamData) workVect.get(i);
				ThreadState myTS = pn.emem.getInternContext(tID);
				workTextList.addElement(myTS.debugString());
			}
		}
	}

	/**
	 * Lays out the status field at the top, the button panel at the bottom and a two-row grid in
	 * the center; every menu item and button forwards to its matching _actionPerformed method.
	 */
	private void jbInit() throws Exception {
		this.getContentPane().setLayout(borderLayout1);
		fileMenu.setText("File");
		exitItem.setText("Exit");
		exitItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exitItem_actionPerformed(e);
			}
		});
		nodeMenu.setText("Node");
		startNewItem.setActionCommand("Start New Thread...");
		startNewItem.setText("Start New Thread...");
		startNewItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startNewItem_actionPerformed(e);
			}
		});
		newThreadButton.setToolTipText("");
		newThreadButton.setActionCommand("newThread");
		newThreadButton.setText("New Thread...");
		newThreadButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				newThreadButton_actionPerformed(e);
			}
		});
		stepButton.setActionCommand("step");
		stepButton.setText("Step");
		stepButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stepButton_actionPerformed(e);
			}
		});
		runButton.setActionCommand("runTo");
		runButton.setText("Run To...");
		runButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runButton_actionPerformed(e);
			}
		});
		statusText.setEditable(false);
		statusText.setText("Node Manager Started.");
		startStatusGUI.setText("Start Status GUI");
		startStatusGUI.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startStatusGUI_actionPerformed(e);
			}
		});
		// Closing this window ends the whole JVM, as File > Exit does.
		this.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
		this.setJMenuBar(mainMenu);
		this.setTitle("Node Manager");
		setRunToButton.setActionCommand("setRunToButton");
		setRunToButton.setText("Set Run To Limit...");
		setRunToButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setRunToButton_actionPerformed(e);
			}
		});
		runToProgress.setStringPainted(true);
		threadPanel.setLayout(gridLayout1);
		// Two rows by one column: jPanel1 (work queue) is added first, so it sits above jPanel2
		// (scheduler queue).
		gridLayout1.setRows(2);
		gridLayout1.setColumns(1);
		jPanel1.setLayout(borderLayout2);
		jPanel2.setLayout(borderLayout3);
		workLabel.setBackground(Color.orange);
		workLabel.setForeground(Color.red);
		workLabel.setOpaque(true);
		workLabel.setHorizontalAlignment(SwingConstants.CENTER);
		workLabel.setText("Work Queue");
		schedLabel.setBackground(Color.orange);
		schedLabel.setForeground(Color.blue);
		schedLabel.setOpaque(true);
		schedLabel.setToolTipText("");
		schedLabel.setHorizontalAlignment(SwingConstants.CENTER);
		schedLabel.setText("Scheduler Queue");
		animatedGUIitem.setText("Animated GUI");
		animatedGUIitem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				animatedGUIitem_actionPerformed(e);
			}
		});
		threadList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		threadList.setVisibleRowCount(1000);
		threadList.setMinimumSize(new Dimension(300, 200));
		threadList.setToolTipText("");
		threadList.setMaximumSize(new Dimension(1000, 1000));
		threadList.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
		threadList.setBackground(Color.white);
		workList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		workList.setVisibleRowCount(16);
		workList.setMinimumSize(new Dimension(300, 200));
		workList.setMaximumSize(new Dimension(1000, 1000));
		workList.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
		workList.setBackground(Color.white);
		startMemoryGUI.setText("Start Memory GUI");
		startMemoryGUI.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startMemoryGUI_actionPerformed(e);
			}
		});
		mainMenu.add(fileMenu);
		mainMenu.add(nodeMenu);
		fileMenu.add(exitItem);
		nodeMenu.add(startNewItem);
		nodeMenu.add(startStatusGUI);
		nodeMenu.add(startMemoryGUI);
		nodeMenu.add(animatedGUIitem);
		buttonPanel.add(newThreadButton, null);
		buttonPanel.add(stepButton, null);
		buttonPanel.add(setRunToButton, null);
		buttonPanel.add(runButton, null);
		buttonPanel.add(runToProgress, null);
		this.getContentPane().add(threadPanel, BorderLayout.CENTER);
		threadPanel.add(jPanel1, null);
		jPanel1.add(workLabel, BorderLayout.NORTH);
		jPanel1.add(jScrollPane2, BorderLayout.CENTER);
		jScrollPane2.getViewport().add(workList, null);
		threadPanel.add(jPanel2, null);
		this.getContentPane().add(statusText, BorderLayout.NORTH);
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		jPanel2.add(schedLabel, BorderLayout.NORTH);
		jPanel2.add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(threadList, null);
	}

	/**
	 * These fields are declared after jbInit, but instance initializers all run before the
	 * constructor body, so they exist when jbInit uses them.
	 */
	JButton setRunToButton = new JButton();
	JPanel threadPanel = new JPanel();
	GridLayout gridLayout1 = new GridLayout();
	JPanel jPanel1 = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	JPanel jPanel2 = new JPanel();
	BorderLayout borderLayout3 = new BorderLayout();
	JLabel workLabel = new JLabel();
	JLabel schedLabel = new JLabel();
	JMenuItem animatedGUIitem = new JMenuItem();
	JScrollPane jScrollPane1 = new JScrollPane();
	JList threadList = new JList();
	JScrollPane jScrollPane2 = new JScrollPane();
	JList workList = new JList();
	JMenuItem startMemoryGUI = new JMenuItem();

	/**
	 * Makes and looks up a new context before asking for a file, loads the chosen file into its
	 * code segment, sets its start offset, and only then hands the context ID to the scheduler.
	 */
	void newThreadButton_actionPerformed(ActionEvent e) {
		// find internal version of thread's state:
		AdamData cID = pn.emem.makeContext();
		ThreadState newTS = pn.emem.getInternContext(cID);

		FileDialog f;

		// get filename from a filedialog:
		f = new FileDialog(this, "Load Code for New Thread", FileDialog.LOAD);

		// keep track of directory so you don't have to go much of anywhere:
		if (directory == null) {
			// The first use starts in the working directory; later uses reopen the last directory
			// chosen.
			directory = System.getProperty("user.dir");
		}
		f.setDirectory(directory);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		f.setLocation(screenSize.width / 3, screenSize.height / 3);
		// FileDialog is modal, so this blocks until the user picks a file or cancels.
		f.show();
		// A cancelled dialog starts no thread.
		if (f.getFile() == null) return;
		directory = f.getDirectory();

		// A parse error is printed and no thread is spawned.
		try {
			newTS.pcSegment.loadFile(directory, f.getFile());
		} catch (ParseException pe) {
			System.out.println(pe.getMessage());
			return;
		}

		// code for one segment, not one thread!!
		newTS.pcOffset = newTS.pcSegment.getMain();

		// The lists are rebuilt after the spawn so the new thread appears at once.
		pn.sched.spawnThread(cID);
		updateThreadList();
		updateWorkList();
		statusText.setText("Created new thread.");

	}

	void exitItem_actionPerformed(ActionEvent e) {
		System.exit(0);
	}

	/**
	 * The Node menu entry does the same as the New Thread button.
	 */
	void startNewItem_actionPerformed(ActionEvent e) {
		newThreadButton_actionPerformed(e);
	}

	/**
	 * Places the profiler at one quarter of the screen and titles it with the node ID in uppercase
	 * hex, so node 26 reads "0x1A".
	 */
	void startStatusGUI_actionPerformed(ActionEvent e) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		pn.prof.setLocation(screenSize.width / 4, screenSize.height / 4);
		pn.prof.attachGUI();
		pn.prof.setTitle("Processor Node " + "0x" + Integer.toHexString(pn.getNodeID()).toUpperCase() + " Profiler Output");
	}

	/**
	 * Under simLock, advances runTo by one cycle in step mode and wakes one thread waiting on the
	 * lock; the refresh that follows runs right after notify and does not wait for the step to
	 * finish.
	 */
	void stepButton_actionPerformed(ActionEvent e) {
		synchronized (pn.simLock) {
			pn.stepMode = true;
			pn.runTo = pn.runTo + 1;
			pn.simLock.notify();
		}
		updateThreadList();
		updateWorkList();
		repaint();
	}

	/**
	 * A target not beyond the current cycle is replaced by cycles + 10: with cycles 250 and
	 * runToCount 200, the node runs to 260; runUntil gets the progress bar before runTo is set and
	 * the waiting thread is woken.
	 */
	void runButton_actionPerformed(ActionEvent e) {
		synchronized (pn.simLock) {
			if (runToCount <= pn.cycles) {
				runToCount = pn.cycles + 10;
			}
			pn.runUntil(runToCount, runToProgress);
			pn.runTo = runToCount;
			pn.simLock.notify();
		}
		updateThreadList();
		updateWorkList();
		repaint();
	}

	/**
	 * moreInit is called before show, as RunToDialog needs; the 300 by 120 window is shifted by
	 * half its width and height (150, 60), so its center lands on the one-third screen point.
	 */
	void setRunToButton_actionPerformed(ActionEvent e) {
		RunToDialog rtd = new RunToDialog();
		rtd.moreInit(this);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		rtd.setLocation(screenSize.width / 3 - 150, screenSize.height / 3 - 60);
		rtd.setSize(300, 120);
		rtd.show();
		rtd.repaint();
	}

	void buildUI() {
	}

	/**
	 * Flips frozen and starts or stops the timer to match.
	 */
	public void toggleAnim() {
		if (frozen) {
			frozen = false;
			startAnimation();
		} else {
			frozen = true;
			stopAnimation();
		}
	}

	/**
	 * Sets the animation state directly instead of flipping it.
	 */
	public void setAnimState(boolean freeze) {
		frozen = freeze;
		if (frozen) {
			stopAnimation();
		} else {
			startAnimation();
		}
	}

	/**
	 * Does nothing while frozen; synchronized on this together with stopAnimation.
	 */
	public synchronized void startAnimation() {
		if (!frozen) {
			if (!timer.isRunning()) {
				timer.start();
			}
		}
	}

	public synchronized void stopAnimation() {
		// Stop the animating timer.
		if (timer.isRunning()) {
			timer.stop();
		}
	}

	/**
	 * The lists are rebuilt on ticks 0, 10, 20 and so on, every 5 seconds at a 500 ms delay, while
	 * this window and the profiler panels repaint on every tick.
	 */
	public void actionPerformed(ActionEvent e) {
		if (localCount % 10 == 0) {
			updateThreadList();
			updateWorkList();
		}
		localCount++;
		repaint();
		pn.prof.repaint();
		pn.prof.netPanel.repaint();
		pn.prof.memPanel.repaint();
	}

	/**
	 * The label names the action the next click will take: "Animated GUI" while frozen,
	 * "Unanimated GUI" while animating.
	 */
	void animatedGUIitem_actionPerformed(ActionEvent e) {
		toggleAnim();
		if (frozen) {
			animatedGUIitem.setText("Animated GUI");
		} else {
			animatedGUIitem.setText("Unanimated GUI");
		}
	}

	/**
	 * Each click makes a new MnodeGUI and stores it in pn.mgui in place of the previous reference,
	 * placed at width / 2.8 and height / 2.8 of the screen.
	 */
	void startMemoryGUI_actionPerformed(ActionEvent e) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		pn.mgui = new MnodeGUI();
		pn.mgui.moreInit(pn.mn, pn);
		pn.mgui.setLocation((int) (screenSize.width / 2.80), (int) (screenSize.height / 2.80));
		pn.mgui.show();
	}
}
