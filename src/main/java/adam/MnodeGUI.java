/*
 * Shows a memory node's open channels in a Swing list window. moreInit binds the frame to the
 * node's context cache and builds the list model; it has to run before updateList, because
 * contextList and contextIDcache stay null until then. MemNode calls updateList through pn.mgui
 * after each load or store setup. Each call rebuilds the rows from the cache, and a double-click
 * opens that channel's request history. Exit clears pn.mgui, so the node stops pushing updates.
 */
package adam;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;

public class MnodeGUI extends JFrame
{
  ProcNode pn;
  MemNode mn;
  Hashtable  contextIDcache;

  /**
   * Holds the address lines in the same order as the text rows, so a clicked row index selects the
   * matching line.
   */
  Vector contextList; /*list of MemCIDLines for easy indexing in hashtable*/
  DefaultListModel contextTextList;

  /**
   * Used as the JList prototype cell, so row size comes from this one string rather than from
   * measuring every entry.
   */
  private static final String PROTO_STRING = "memory line value bla bla and more with more foobaz for you foobaz for us";

  JMenuBar mainMenu = new JMenuBar();

  JMenu fileMenu = new JMenu();

  JMenuItem exitItem = new JMenuItem();

  JScrollPane jScrollPane1 = new JScrollPane();
  JList memChannelList = new JList();


  public MnodeGUI() {
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds both lists from nothing on each call. Hashtable enumeration order is not fixed, so
   * rows may change position between calls.
   */
  public void updateList () {
    contextList.removeAllElements();
    for (Enumeration e = contextIDcache.elements(); e.hasMoreElements(); ) {
      MemCIDline mcl = (MemCIDline)e.nextElement();

      // MemNode.handleRequests appends each word to requestHistory only when it is non-null, so
      // creating it here is what starts recording.
      if (mcl.requestHistory == null) {
        // Our first time seeing this memory context, we will not count
        // anything before this point
        mcl.requestHistory = new Vector();
      }

      // Each load or store pair has one line with dataAddress false, so this gives one row per
      // channel.
      if (!mcl.dataAddress) {
        /*Dont care about the datalines*/
        contextList.add(mcl);
      }
    }

    contextTextList.removeAllElements();
    memChannelList.setPrototypeCellValue(PROTO_STRING);
    // With no channels, the model holds one placeholder row while contextList stays empty, which
    // is what the click guard checks.
    if (contextList.size() == 0)
      {
        contextTextList.addElement("No Open Memory Channels");
      }
    else
      {
        for (int i = 0; i < contextList.size(); i++)
          {
            MemCIDline mcl = (MemCIDline)contextList.get(i);
            contextTextList.addElement(mcl.debugString());
          }
      }
    repaint();
  }

  final void createMemContextGUI (MemCIDline mcl) {
    MemContextFrame mcf = new MemContextFrame();
    mcf.moreInit(mcl.requestHistory);
    mcf.setTitle
      ("Request history for " + mcl.debugString());
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    mcf.setLocation((int)(screenSize.width/2.5),
                    (int)(screenSize.height/2.5));
    mcf.show();
  }


  public void moreInit (MemNode mnode, ProcNode pnode) {
    mn = mnode;
    pn = pnode;
    contextList = new Vector();
    contextIDcache = mn.getCidCache();
    contextTextList = new DefaultListModel();
    contextTextList.ensureCapacity(512);
    memChannelList.setModel(contextTextList);
    updateList();
    MouseListener mouseListener = new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          int index = memChannelList.locationToIndex(e.getPoint());
          // A double-click on the placeholder row must not index into the empty contextList.
          if (contextList.size() == 0) {
            // Nothing in list
            return;
          }
          MemCIDline mcl  = (MemCIDline)contextList.get(index);
          createMemContextGUI(mcl);
        }
      }
    };
    memChannelList.addMouseListener(mouseListener);
  }

  private void jbInit() throws Exception {
    fileMenu.setText("File");
    fileMenu.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fileMenu_actionPerformed(e);
      }
    });
    exitItem.setText("Exit");
    exitItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        exitItem_actionPerformed(e);
      }
    });
    this.setJMenuBar(mainMenu);
    this.setTitle("Memory Node");
    this.setSize(640, 512);
    jScrollPane1.setMinimumSize(new Dimension(640, 640));
    jScrollPane1.setPreferredSize(new Dimension(640, 640));
    memChannelList.setFont(new Font("Monospaced", Font.PLAIN, 11));
    memChannelList.setPreferredSize(new Dimension(1024, 32767));
    mainMenu.add(fileMenu);
    fileMenu.add(exitItem);
    this.getContentPane().add(jScrollPane1,  BorderLayout.CENTER);
    jScrollPane1.getViewport().add(memChannelList, null);
  }

  void fileMenu_actionPerformed(ActionEvent e) {
  }

  void exitItem_actionPerformed(ActionEvent e) {
    // Clearing pn.mgui keeps handleStoreInit and handleLoadInit from calling updateList on a
    // disposed frame.
    pn.mgui = null;
    this.dispose();
  }
}
