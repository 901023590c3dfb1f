/*
 * Lets the user set or clear the breakpoint of one listed instruction. The constructor stores the
 * listing position, window, instruction and breakpoint manager, and jbInit builds a label and two
 * buttons. Either button changes the instruction, has the thread window refresh that listing row,
 * then closes the dialog.
 */
package adam;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** A dialog for one instruction of a thread's code listing: shows the instruction and sets or
 *	clears its breakpoint.
 */
public class CodeItemDialog extends JDialog {
	JLabel instLabel = new JLabel();
	JPanel buttonPanel = new JPanel();
	JButton setButton = new JButton();
	JButton clearButton = new JButton();

	int item;
	TstateGUI tgui;
	AdamExec inst;
	BreakPointMgr bpMgr;

	public CodeItemDialog(int item_, TstateGUI gui, AdamExec inst_, BreakPointMgr breakPoints) {
		// The title shows the listing position in upper-case hex, so item 26 reads "Breakpoint at
		// 0x1A".
		super(gui, "Breakpoint at 0x" + Integer.toHexString(item_).toUpperCase());
		item = item_;
		tgui = gui;
		inst = inst_;
		bpMgr = breakPoints;
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		// Closing without pressing a button disposes the dialog and leaves the breakpoint as it
		// was.
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		instLabel.setFont(new Font(Adam.SYSFONTNAME, Font.PLAIN, Adam.SYSFONTSIZE));
		instLabel.setText(inst.getDesc().trim());
		setButton.setText("Set");
		setButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setButton_actionPerformed(e);
			}
		});
		clearButton.setText("Clear");
		clearButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearButton_actionPerformed(e);
			}
		});
		this.getContentPane().add(instLabel, BorderLayout.CENTER);
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(setButton, null);
		buttonPanel.add(clearButton, null);
	}

	void setButton_actionPerformed(ActionEvent e) {
		// The instruction keeps the manager so that a later hit can call its breakEvent; the row
		// is refreshed only after the change, so the listing reads the changed instruction.
		inst.setBreakPoint(bpMgr);
		tgui.updateCodeListItem(item);
		dispose();
	}

	void clearButton_actionPerformed(ActionEvent e) {
		inst.clrBreakPoint();
		tgui.updateCodeListItem(item);
		dispose();
	}
}
