package adam;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Window listing the words one memory channel has received since the Memory GUI first saw it.
 */
public class MemContextFrame extends JFrame {
	JScrollPane jScrollPane1 = new JScrollPane();
	JList historyList = new JList();
	DefaultListModel historyTextList = new DefaultListModel();

	public MemContextFrame() {
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		this.setSize(480, 320);
		historyList.setFont(new Font("Monospaced", Font.PLAIN, 11));
		historyList.setModel(historyTextList);
		this.getContentPane().add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(historyList, null);
	}

	/**
	 * Lists the request words, oldest first. Must be called after the constructor and before
	 * show().
	 */
	public void moreInit(Vector history) {
		historyTextList.removeAllElements();
		if (history.size() == 0) {
			historyTextList.addElement("No requests yet.");
		}
		for (int i = 0; i < history.size(); i++) {
			historyTextList.addElement(((AdamData)history.get(i)).descString());
		}
	}
}
