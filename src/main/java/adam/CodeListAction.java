/*
 * Connects a GUI code list to per-instruction dialogs: a selection event records the chosen
 * instruction offset, and a later action event opens a CodeItemDialog for it with the breakpoint
 * manager attached. Both listeners share lastClickItem, so an action before any selection opens
 * offset 0.
 */
package adam;

import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class CodeListAction implements ActionListener, ItemListener {
  TstateGUI tgui;
  Code code;
  TextField codeStat;
  int lastClickItem;
  BreakPointMgr bpMgr;

  public CodeListAction(TstateGUI gui, Code codeSource, TextField status, 
			BreakPointMgr breakPoints) {
    tgui = gui;
    code = codeSource;
    codeStat = status;
    bpMgr = breakPoints;
    lastClickItem = 0;
  }

  public void actionPerformed(ActionEvent e) {
    // Open a dialog for the last clicked instruction
    if (code.code.size() != 0) {
      AdamExec inst = code.get(lastClickItem);
      CodeItemDialog cid = new CodeItemDialog(lastClickItem, tgui, inst, 
					      bpMgr);
      cid.setSize(300, 110);
      cid.setLocation(400, 400);
      cid.setVisible(true);
      cid.repaint();
    }
  }

  /**
   * The event's item is cast to an Integer and used as the instruction offset; nothing is recorded
   * while the program is empty.
   */
  public void itemStateChanged(ItemEvent e) {
    if (code.code.size() != 0) {
      Integer itemNo = (Integer) e.getItem();
      code.get(itemNo.intValue());
      lastClickItem = itemNo.intValue();
    }
  }
}
