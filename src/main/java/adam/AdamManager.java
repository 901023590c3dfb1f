/*
 * Builds the main simulator window. The left side is a scrollable zoom view of a net drawing; the
 * right side holds an overview panel above a read-only console and a toolbar. The constructor lays
 * out the widgets, then creates the shared AdamDrawNet and hands it to both the zoom and overview
 * panels. Loading a netlist runs a file dialog and passes the chosen file to AnsibleNetParser,
 * with this window attached. The parsed components and wires then go to the drawing object, and
 * the window repaints.
 */
package adam;

import adam.AnsibleNet.AnsibleComponent;
import adam.AnsibleNet.AnsibleNetParser;
import adam.AnsibleNet.AnsibleWire;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

public class AdamManager extends JFrame {

	/**
	 * Drawing object shared by zoomPanel and globalPanel; it is created only after jbInit and
	 * holds the loaded components and wires.
	 */
	AdamDrawNet adn;

	/**
	 * Folder of the last netlist chosen, reused as the dialog's starting folder; null until the
	 * first load.
	 */
	String directory = null;

	/**
	 * The last parsed components and wires, replaced only by a load whose parse throws no
	 * IOException.
	 */
	AnsibleComponent[] components = null;

	AnsibleWire[] wires = null;

	JSplitPane mainPane = new JSplitPane();

	JScrollPane zoomPane = new JScrollPane();

	AdamZoomPanel zoomPanel = new AdamZoomPanel();

	JMenuBar mainMenu = new JMenuBar();

	JMenu fileMenu = new JMenu();

	JMenuItem exitItem = new JMenuItem();

	JPanel statusPanel = new JPanel();

	JTextArea consoleText = new JTextArea();

	JSplitPane controlPane = new JSplitPane();

	BorderLayout controlPanelLayout = new BorderLayout();

	BorderLayout statusPanelLayout = new BorderLayout();

	JScrollPane globalScrollPane = new JScrollPane();

	JPanel controlPanel = new JPanel();

	JToolBar controlBar = new JToolBar();

	JButton goButton = new JButton();

	JButton runToButton = new JButton();

	JButton stepButton = new JButton();

	JProgressBar adamProgress = new JProgressBar();

	AdamGlobalPanel globalPanel = new AdamGlobalPanel();

	JMenuItem loadNetItem = new JMenuItem();

	/**
	 * Order matters here: adn must exist, and moreInit must have given zoomPanel its drawing,
	 * overview and scroll pane before setZoomLevel, because that call reads all three.
	 */
	public AdamManager() {
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		adn = new AdamDrawNet();
		zoomPanel.moreInit(adn, globalPanel, zoomPane);
		globalPanel.moreInit(adn);
		globalPanel.setPreferredSize(globalScrollPane.getSize());
		zoomPanel.setZoomLevel(1.0);
		// Zoom and scroll keys reach zoomPanel while it holds the focus.
		addFocusListener(zoomPanel);
		zoomPanel.addKeyListener(zoomPanel);
	}

	public static void main(String args[]) {
		AdamManager am = new AdamManager();
		am.pack();
		am.show();
	}

	/**
	 * The left half of mainPane is zoomPane. The right half is statusPanel holding controlPane,
	 * split top to bottom into the overview in globalScrollPane and controlPanel. controlPanel has
	 * the console in its center and the toolbar below it. The dividers start at 600 and 300
	 * pixels.
	 */
	private void jbInit() throws Exception {
		mainPane.setPreferredSize(new Dimension(800, 800));
		mainPane.setDividerSize(10);
		this.setContentPane(mainPane);
		this.setDefaultCloseOperation(EXIT_ON_CLOSE);
		this.setJMenuBar(mainMenu);
		this.setTitle("ADAM Manager");
		fileMenu.setText("File");
		exitItem.setText("Exit");
		exitItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exitItem_actionPerformed(e);
			}
		});
		zoomPane.setPreferredSize(new Dimension(1024, 1024));
		zoomPanel.setBackground(SystemColor.activeCaptionBorder);
		zoomPanel.setPreferredSize(new Dimension(2048, 2048));
		statusPanel.setLayout(statusPanelLayout);
		consoleText.setFont(new Font("Monospaced", Font.PLAIN, 9));
		consoleText.setEditable(false);
		// The console starts with the version line, so later messages follow it.
		consoleText.setText(AdamProps.VERSION_STRING + "\n");
		controlPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		controlPane.setDividerSize(10);
		globalScrollPane.setPreferredSize(new Dimension(300, 300));
		controlPanel.setLayout(controlPanelLayout);
		goButton.setText("Go");
		runToButton.setText("Run To...");
		stepButton.setText("Step");
		globalPanel.setBackground(Color.white);
		loadNetItem.setText("Load Nets...");
		loadNetItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadNetItem_actionPerformed(e);
			}
		});
		mainPane.add(zoomPane, JSplitPane.LEFT);
		zoomPane.getViewport().add(zoomPanel, null);
		mainMenu.add(fileMenu);
		fileMenu.add(loadNetItem);
		fileMenu.addSeparator();
		fileMenu.add(exitItem);
		mainPane.setDividerLocation(600);
		controlPane.setDividerLocation(300);
		controlPane.add(globalScrollPane, JSplitPane.TOP);
		globalScrollPane.getViewport().add(globalPanel, null);
		controlPane.add(controlPanel, JSplitPane.BOTTOM);
		controlPanel.add(consoleText, BorderLayout.CENTER);
		controlPanel.add(controlBar, BorderLayout.SOUTH);
		mainPane.add(statusPanel, JSplitPane.RIGHT);
		statusPanel.add(controlPane, BorderLayout.CENTER);
		controlBar.add(goButton, null);
		controlBar.add(runToButton, null);
		controlBar.add(stepButton, null);
		controlBar.add(adamProgress, null);
	}

	/**
	 * Appends the text as given, so callers must supply their own line breaks.
	 */
	public void consoleMsg(String msg) {
		consoleText.append(msg);
	}

	void exitItem_actionPerformed(ActionEvent e) {
		System.exit(0);
	}

	void loadNetItem_actionPerformed(ActionEvent e) {
		FileDialog f = new FileDialog(this, "Load Netlist...", FileDialog.LOAD);
		// On the first load the dialog opens in the working directory from the user.dir system
		// property.
		if ( directory == null )
			directory = System.getProperty("user.dir");
		f.setDirectory(directory);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Puts the dialog's corner at a third of the screen each way, for example at 640,360 on a
		// 1920 by 1080 screen.
		f.setLocation(screenSize.width / 3, screenSize.height / 3);
		// A LOAD file dialog is modal, so this blocks until the user picks a file or cancels.
		f.show();
		// A cancelled dialog leaves the loaded net and the last directory as they were.
		if (f.getFile() == null) return;
		directory = f.getDirectory();

		// Pass the path and file we got to the parser
		AnsibleNetParser anp = new AnsibleNetParser();
		anp.attachGUI(this);
		try {
			anp.parseFile(directory, f.getFile());
		} catch (IOException ioe) {
			// A read error is written to the console, with no trailing newline, and the loaded net
			// stays.
			consoleMsg("Error opening file " + f.getFile() + ": " + ioe.getMessage());
			return;
		}

		// Get mesh from parser and hand to drawing object
		wires = anp.getWireArray();
		components = anp.getCompArray();
		adn.setNetsAndComps(components, wires);

		// The drawing's preferred size comes from the parser; zoomPanel multiplies it by the zoom
		// level the next time setZoomLevel runs.
		Dimension prefSize = new Dimension(anp.getPreferredX(), anp.getPreferredY());
		adn.setPreferredSize(prefSize);
		repaint();
	}

}
