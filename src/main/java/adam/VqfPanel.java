package adam;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Queue panel of a thread window: one row per queue the thread has created, with its residence in
 * the PQF, its mapping and its contents. assignThreadState must run before updateTable or
 * updateLabel.
 */
public class VqfPanel extends JPanel {
	BorderLayout borderLayout1 = new BorderLayout();
	JLabel vqfLabel = new JLabel();
	JScrollPane jScrollPane1 = new JScrollPane();
	JTable vqfTable = new JTable();
	VqfTableModel ourModel = new VqfTableModel();
	private ThreadState ts;
	private ProcNode pn;

	public VqfPanel() {
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		setLayout(borderLayout1);
		vqfLabel.setText("Virtual Queue File");
		vqfTable.setModel(ourModel);
		vqfTable.setFont(new Font("Monospaced", Font.PLAIN, 11));
		this.add(vqfLabel, BorderLayout.NORTH);
		this.add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(vqfTable, null);
	}

	public void assignThreadState(ThreadState threadState, ProcNode procNode) {
		ts = threadState;
		pn = procNode;
		ourModel.updateTable();
		updateLabel();
	}

	/**
	 * Shows the summary of the rows the table shows now.
	 */
	public void updateLabel() {
		vqfLabel.setText(ourModel.summary);
	}

	/**
	 * Rows are rebuilt from the thread state on each updateTable and handed to the event thread,
	 * so the table never reads the thread state while the simulation changes it.
	 */
	class VqfTableModel extends AbstractTableModel {
		final String[] columns = { "VQN", "Resident", "Mapping", "Words", "Contents" };
		Vector rows = new Vector();
		String summary = "Virtual Queue File";

		public void updateTable() {
			Vector newRows = new Vector();
			int resident = 0, mapped = 0, totalWords = 0;
			for (short i = 0; i < AdamProps.numQ; i++) {
				if (!ts.queueCreated[i]) continue;
				Queue q = ts.queueResident[i] ? pn.pqf.getInternQueue(ts, i) : ts.queueFile[i];
				Object[] words = (q == null) ? new Object[0] : q.toArray();
				StringBuffer contents = new StringBuffer();
				for (int w = 0; w < words.length; w++) {
					contents.append(((AdamData)words[w]).descString()).append(' ');
				}
				totalWords += words.length;
				if (ts.queueResident[i]) resident++;
				String mapping = "";
				if (ts.queueMapped[i]) {
					mapping = "to q" + ts.queueMapDestVQN[i] + " of " + ts.queueMapDest[i].descString();
				}
				if (ts.queueHasSourceMap[i]) {
					mapping = mapping + " source map q" + ts.queueMapSourceVQN[i];
				}
				if (mapping.length() != 0) mapped++;
				newRows.add(new String[] { "q" + i, ts.queueResident[i] ? "yes" : "no", mapping.trim(),
						Integer.toString(words.length), contents.toString() });
			}
			final Vector shown = newRows;
			final String shownSummary = "Virtual Queue File: " + newRows.size() + " queues, " + resident
					+ " resident, " + mapped + " mapped, " + totalWords + " words";
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					rows = shown;
					summary = shownSummary;
					fireTableDataChanged();
					updateLabel();
				}
			});
		}

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return columns.length;
		}

		public String getColumnName(int col) {
			return columns[col];
		}

		public Object getValueAt(int row, int col) {
			return ((String[])rows.get(row))[col];
		}
	}
}
