/*
 * Shows the node's current cycle count next to an editable run-to target, which starts at the
 * current count plus 100. moreInit reads parent.pn.cycles into both fields; OK parses the target
 * into parent.runToCount and closes the window, while Cancel only closes it. Nothing runs from
 * here: ProcNodeMgr's Run To button uses the stored value.
 */
package adam;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** A stupid GUI-builder dialog to collect display of current cycle
    count and input of run-to cycle count.
*/
public class RunToDialog extends JFrame {
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	JButton okButton = new JButton();
	JButton cancelButton = new JButton();
	JPanel jPanel2 = new JPanel();
	GridLayout gridLayout1 = new GridLayout();
	JLabel currentCycleLabel = new JLabel();
	JLabel runToCycleLabel = new JLabel();
	JTextField cycleCountField = new JTextField();
	JTextField inputRunToField = new JTextField();

	// I need access to a few other things:
	ProcNodeMgr parent;
	/**
	 * A snapshot taken in moreInit; it is not refreshed while the window is open.
	 */
	long curCycleCount;

	public RunToDialog() {
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Access parent's state, load up our window accordingly.
	 *	Must be called after constructor but before show().
	 */
	public void moreInit(ProcNodeMgr par) {
		parent = par;
		curCycleCount = parent.pn.cycles;
		cycleCountField.setText(Long.toString(curCycleCount));
		// With 1200 cycles done, the fields show 1200 and 1300.
		inputRunToField.setText(Long.toString(curCycleCount + 100));
	}

	private void jbInit() throws Exception {
		this.getContentPane().setLayout(borderLayout1);
		okButton.setActionCommand("okButton");
		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButton_actionPerformed(e);
			}
		});
		cancelButton.setActionCommand("cancelButton");
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButton_actionPerformed(e);
			}
		});
		jPanel2.setLayout(gridLayout1);
		gridLayout1.setRows(2);
		gridLayout1.setColumns(2);
		gridLayout1.setVgap(5);
		currentCycleLabel.setText("Current Cycle Count:");
		runToCycleLabel.setText("Run To Cycle Count:");
		cycleCountField.setEditable(false);
		// These "0" values show only until moreInit overwrites them.
		cycleCountField.setText("0");
		inputRunToField.setText("0");
		jPanel1.setMaximumSize(new Dimension(120, 50));
		jPanel1.setMinimumSize(new Dimension(120, 50));
		jPanel1.setPreferredSize(new Dimension(120, 50));
		this.getContentPane().add(jPanel1, BorderLayout.CENTER);
		jPanel1.add(okButton, null);
		jPanel1.add(cancelButton, null);
		this.getContentPane().add(jPanel2, BorderLayout.NORTH);
		jPanel2.add(currentCycleLabel, null);
		jPanel2.add(cycleCountField, null);
		jPanel2.add(runToCycleLabel, null);
		jPanel2.add(inputRunToField, null);
	}

	void cancelButton_actionPerformed(ActionEvent e) {
		dispose();
	}

	void okButton_actionPerformed(ActionEvent e) {
		// Text that is not a valid long makes parseLong throw before dispose, so the window stays
		// open and runToCount keeps its old value.
		parent.runToCount = Long.parseLong(inputRunToField.getText());
		dispose();
	}
}
