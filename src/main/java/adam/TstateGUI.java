/*
 * Builds a debug window for one thread state, with a code listing and status line, a queue panel,
 * a machine state panel and a console. The constructor builds the frame empty. doMoreInit binds it
 * to a thread state and node, and it must run before repaint, which reads the thread's code and
 * pc. Once attached, ThreadState.execute repaints the window after every instruction, so the
 * listing follows the pc.
 */
package adam;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Debug console GUI for a <code>ThreadState</code> */
public class TstateGUI extends Frame implements ActionListener {
   public ThreadState ts;
   private ProcNode pn;
   private ProcNodeMgr pnmgr;

   private Panel textPanel;

   private MenuBar mb;
   private Menu fileMenu;
   private MenuItem loadCodeItem;
   private MenuItem exitItem;
   private TextArea consoleText;
   private List codeListing;
   private TextField codeStat;
   private Panel codePanel;
   private CodeListAction codeListener;
   private VqfPanel vqfPanel;
   private MachStatePanel machStatePanel;
   private Font dwgFont = new Font(Adam.SYSFONTNAME, Font.PLAIN, Adam.SYSFONTSIZE);

   /**
    * Last folder used by the load dialog; null until the first load, when it falls back to the
    * working directory.
    */
   private String directory;

   public TstateGUI () {
      addWindowListener(new CloseHandlerTstate(this));

      mb = new MenuBar();
      fileMenu = new Menu("File");
      loadCodeItem = new MenuItem("Load Code...");
      loadCodeItem.addActionListener(this);
      fileMenu.add(loadCodeItem);
      exitItem = new MenuItem("Exit");
      exitItem.addActionListener(this);
      fileMenu.addSeparator();
      fileMenu.add(exitItem);
      directory = null;
      mb.add(fileMenu);
      setMenuBar(mb);
      setLayout(new GridBagLayout());

      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.BOTH;

      codePanel = new Panel();
      codePanel.setLayout(new BorderLayout());

      codeStat = new TextField("Code status field ready.");
      codeStat.setEditable(false);
      codeStat.setFont(dwgFont);
      codePanel.add(codeStat, BorderLayout.SOUTH);

      codeListing = new List(40, false);
      codeListing.add("No code loaded.");
      codeListing.setFont(dwgFont);
      codePanel.add(codeListing, BorderLayout.CENTER);

      gbc.weightx = 1;
      gbc.weighty = 1;
      gbc.gridheight = 40;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      // The code panel sits in column 2 and spans all 40 rows, to the right of the three panels
      // set out below.
      gbc.gridx = 2; gbc.gridy = 0;
      add(codePanel, gbc);

      gbc.weightx = 1;
      gbc.weighty = 0;
      gbc.gridheight = 8;
      gbc.gridwidth = 2;
      // The console fills the bottom 8 rows, 32 to 39, across columns 0 and 1, under the queue and
      // machine state panels.
      gbc.gridx = 0; gbc.gridy = 32;
      consoleText = new TextArea("", 8, 50, TextArea.SCROLLBARS_BOTH);
      consoleText.setFont(dwgFont);
      add(consoleText, gbc);



      gbc.weightx = 0.5;
      gbc.weighty = 1;
      gbc.gridheight = 32;
      gbc.gridwidth = 1;
      gbc.gridx = 0; gbc.gridy = 0;
      vqfPanel = new VqfPanel();
      add(vqfPanel, gbc);

      gbc.weightx = 0.5;
      gbc.weighty = 0;
      gbc.gridheight = 32;
      gbc.gridwidth = 1;
      gbc.gridx = 1; gbc.gridy = 0;
      machStatePanel = new MachStatePanel();
      add(machStatePanel, gbc);
   }

   public void doMoreInit(ThreadState threadstate, ProcNode procNode) {
      setTitle("Thread State 0x" + Long.toHexString(threadstate.contextID.capBase()));
      this.ts = threadstate;
      this.pn = procNode;
      vqfPanel.assignThreadState(this.ts, this.pn);
      machStatePanel.assignThreadState(this.ts);
      // Registering this window with the thread state makes each executed instruction repaint it.
      this.ts.attachGUI(this);
      // The listener gets the segment object current now; menu loads call loadFile on this same
      // object, so the reference stays in use.
      codeListener = new CodeListAction(this, this.ts.pcSegment, codeStat,
                                        this.ts.bpMgr);
      codeListing.addActionListener(codeListener);
      codeListing.addItemListener(codeListener);
      consoleText.append(
         "Thread state 0x" + Long.toHexString(ts.contextID.capBase()) + " console ready.\n");
      loadCodeList();
      setSize(1200, 600);
      this.setVisible(true);
      repaint();
   }

   public void repaint() {
      // Shows the current instruction in the status line and highlights its row, which works
      // because list rows are indexed by code offset.
      codeStat.setText(ts.pcSegment.get(ts.pcOffset).getDesc());
      codeListing.select(ts.pcOffset);
      vqfPanel.ourModel.updateTable();
      machStatePanel.updateList();
      vqfPanel.updateLabel();
      super.repaint();
   }

   public void consoleMsg(String s) {
      consoleText.append(s);
   }

   public void loadCodeList() {
      java.util.List code = ts.pcSegment.code;
      codeListing.removeAll();
      // Each instruction is added at its own offset, so row i of the listing is instruction i of
      // the segment.
      for (int i = 0; i < code.size(); i++) {
         AdamExec thisInst = (AdamExec)code.get(i);
         codeListing.add(thisInst.getDesc(), i);
      }
   }

   public void updateCodeListItem(int item) {
      java.util.List code = ts.pcSegment.code;
      AdamExec thisInst = (AdamExec)code.get(item);
      codeListing.replaceItem(thisInst.getDesc(), item);
   }

   public void actionPerformed(ActionEvent e) {
      String cmd = e.getActionCommand();
      if (cmd.equals("Exit")) {
         // Detaching first stops the thread state from repainting a disposed window.
         ts.detachGUI();
         dispose();
      }
      if (cmd.equals("Load Code...")) {
         FileDialog f = new FileDialog(this, "Open File", FileDialog.LOAD);
         if (directory == null) {
            directory = System.getProperty("user.dir");
         }
         f.setDirectory(directory);
         f.show();
         // A cancelled dialog leaves the code and the pc as they were.
         if (f.getFile() == null) return;
         // Keeps the chosen folder so the next dialog opens there.
         directory = f.getDirectory();
         try {
            ts.pcSegment.loadFile(directory, f.getFile());
            loadCodeList();
            // After a load the pc restarts at the segment's main entry, and the listing has
            // already been rebuilt, so repaint can select that row.
            ts.pcOffset = ts.pcSegment.getMain();
            codeStat.setText(ts.pcSegment.get(ts.pcOffset).getDesc());
            repaint();
            f.dispose();
         } catch (ParseException pe) {
            consoleMsg("Parse exception while loading " + f.getFile() + "\n");
            consoleMsg(pe.getMessage() + "\n");
            f.dispose();
         }
      }
   }

}
