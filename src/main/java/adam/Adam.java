package adam;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

// The whole shebang starts right here
public class Adam {
	public static final String SYSFONTNAME = "Courier";
	public static final int SYSFONTSIZE = 11;
	
	public static boolean commandline;
	public static int runto;
	public static boolean debug;
	public static boolean quiet;
	public static Vector fnames;		// Off the cmdline, files to simulate
	public static String fout;			// Off the cmdline, name given after -o
	
	ProcNodeMgr pnmgr;
	ProcNode pn;
	
	/**
	 * In GUI mode this opens the ProcNodeMgr window. In command-line mode it loads each named file
	 * into its own thread context, spawns it, and then signals the simulator to run before
	 * pn.start() is called.
	 */
	public Adam() {
		SplashWindow sw = null;
						
		if (commandline == false && quiet == false) {
			sw = new SplashWindow();
		}

		try {
			pn = new ProcNode(0, new BreakPointMgr());
		} catch (TypeException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		} catch (SimStructuralException ssee) {
			System.out.println(ssee.getMessage());
			System.exit(1);
		}
		
		// These flags are copied onto the node only after it is built, so the ProcNode constructor
		// sees the defaults rather than these values.
		pn.commandline = commandline;
		pn.debug = debug;
		pn.quiet = quiet;
		
		if (commandline == false) {
			pnmgr = new ProcNodeMgr(pn);
		
			// Make the window appear
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// The 600x300 window sits at one third of the screen, less half its size. On a
			// 1200x900 screen the corner lands at (100, 150).
			pnmgr.setLocation(screenSize.width/3 - 300, screenSize.height/3 - 150);
			pnmgr.setSize(600, 300);
			pnmgr.show();
			pnmgr.repaint();
		} else {
			// loop through all files input via the cmdline
			for (Enumeration e = fnames.elements() ; e.hasMoreElements() ; ) {
				String fname = (String)e.nextElement();
				ThreadState newTS;
				String directory;

				if (quiet == false)	System.out.println("Starting thread " + fname);

				// cmdline syntax allows several threads to kick off at once
				// each thread makes its own context
				AdamData cID = pn.emem.makeContext();
				// makeContext hands back an AdamData id, and getInternContext maps that id to the
				// ThreadState the id names.
				newTS = pn.emem.getInternContext(cID);
				newTS.debug = debug;
				newTS.quiet = quiet;
				newTS.pcSegment.debug = debug;
				newTS.pcSegment.quiet = quiet;
				
				// load a file into the program counter segment for that thread
				directory = System.getProperty("user.dir");
				directory = directory.concat(File.separator);
				if (debug) System.out.println("loading " + directory + fname);
				try { newTS.pcSegment.loadFile(directory, fname); } 
				catch (ParseException pe) {
					// A parse error is printed and the file's thread is not spawned.
					System.out.println(pe.getMessage());
					continue;
				}
				// put the program counter at the designated "main" (start) address
				newTS.pcOffset = newTS.pcSegment.getMain();
				// kick the thread off on the simulator
				pn.sched.spawnThread(cID);
			}

			// Both fields are written while holding simLock, which notify() requires. notify()
			// wakes only one thread waiting on that monitor.
			synchronized(pn.simLock) {
				pn.runTo = runto;
				pn.toldToRun = true;
				pn.simLock.notify();
			}
		}
		
		pn.start();
		
		// rip the splash screen down, it's done with the window now
		if (commandline == false && quiet == false) sw.killSplash();
	}		// constructor

	public static void main(String args[]) throws TypeException, SimStructuralException, FileNotFoundException {

		cmdLine(args);
		// With -o, everything the simulator prints goes to that file instead of the console.
		if (fout != null) System.setOut(new PrintStream(new FileOutputStream(fout), true));

		if (commandline == true && quiet == false) {
			System.out.println(AdamProps.VERSION_STRING + " <maintainer@adam.example> command line mode");
		} else {
			System.out.println(AdamProps.VERSION_STRING + " <maintainer@adam.example>");
		}
		new Adam();
	} 
	
	/**
	 * Every static option is reset before parsing, so a repeat call starts clean. mode 1 means the
	 * next argument is taken as the -o file name.
	 */
	public static void cmdLine(String args[]) {
		int mode = 0;
		commandline = false;
		runto = 0;
		debug = false;
		quiet = false;
		fnames = new Vector();
		fout = null;
		
		for (int i = 0; i < args.length; i++) {
			if (mode == 0) {
				if ("-quiet".equals(args[i])) { 
					quiet = true; 
				} else if ("-debug".equals(args[i])) {
					debug = true;
				} else if ("-commandline".equals(args[i])) {
					commandline = true;
				} else if ("-runto".equals(args[i])) {
					// If -runto is the last argument, runto stays 0. A non-numeric value makes
					// parseInt throw NumberFormatException.
					if (i+1 == args.length) {
						System.out.println("Expected more arguments after -runto");
					} else {
						String runtoStr = args[++i];
						runto = Integer.parseInt(runtoStr);
					}
				} else if ("-o".equals(args[i])) {
					mode = 1;
				} else if (args[i].startsWith("-")) {
					System.out.println("Unrecognized option: " + args[i]);
				} else {
					fnames.addElement(args[i]);
				}
			} else if (mode == 1) {
				// Exactly one argument is consumed after -o, even if it starts with "-".
				mode = 0;
				fout = args[i];
			}
		} 
		
		// With no arguments at all, this falls through to a GUI start. Options given with no file
		// names, such as "-debug" alone, print usage and exit.
		if (args.length != 0 && fnames.isEmpty())
		{
			System.out.println("Usage: java adam.Adam [options] <files>");
			System.out.println(" -commandline    Don't start any GUIs");
			System.out.println(" -runto <cycles> Used in conjunction with -commandline");
			System.out.println(" -debug    display debug msgs");
			System.out.println(" -quiet    don't display any excess information");
			System.out.println(" -o <file>       write the simulator's output to <file>");
			System.exit(0);
		}
	}
}
