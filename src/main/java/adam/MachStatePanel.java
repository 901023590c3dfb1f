/*
 * A Swing panel that shows one ThreadState as lines of monospaced text in a list, placed above a
 * read-only status field inside a scroll pane. assignThreadState must be called before updateList,
 * because it creates the list model that updateList fills. updateList rebuilds the whole list from
 * ts, so the display shows current values only when a caller invokes it again.
 */
package adam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class MachStatePanel extends JPanel 
{
    BorderLayout borderLayout1 = new BorderLayout();
    DefaultListModel stateTextList;
    private ThreadState ts;
    JScrollPane jScrollPane1 = new JScrollPane();
    JPanel jPanel1 = new JPanel();
    JList stateList = new JList();
    JTextField machStateText = new JTextField();
    BorderLayout borderLayout2 = new BorderLayout();

    /**
     * If layout setup fails, the exception is printed and the panel stays partly built.
     */
    public MachStatePanel() 
    {
        try 
        {
            jbInit();
        }
        catch(Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    private void jbInit() throws Exception 
    {
        setLayout(borderLayout1);
        stateList.setBackground(Color.white);
        stateList.setFont(new Font("Monospaced", Font.PLAIN, 11));
        stateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        machStateText.setFont(new Font("Monospaced", Font.PLAIN, 11));
        machStateText.setEditable(false);
        machStateText.setText("Machine State Monitor Ready...");
        jPanel1.setLayout(borderLayout2);
        jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        jScrollPane1.setAutoscrolls(true);
        jScrollPane1.setMaximumSize(new Dimension(300, 32767));
        jScrollPane1.setMinimumSize(new Dimension(100, 23));
        jScrollPane1.setPreferredSize(new Dimension(200, 39));
        // The scroll pane's viewport holds jPanel1, so the list and the status field scroll
        // together.
        this.add(jScrollPane1, BorderLayout.CENTER);
        jScrollPane1.getViewport().add(jPanel1, null);
        jPanel1.add(machStateText, BorderLayout.SOUTH);
        jPanel1.add(stateList, BorderLayout.CENTER);
    }
    
    public void assignThreadState(ThreadState threadState)
    {
        ts = threadState;
        // Each assignment installs a new model, which replaces whatever the list showed for the
        // previous thread.
        stateTextList = new DefaultListModel();
        stateList.setModel(stateTextList);
        updateList();
    }

    public void updateList()
    {
        // The list is cleared first so that repeated updates do not add duplicate lines.
        stateTextList.removeAllElements();
        stateTextList.addElement("Primary bit            = " + ts.primary);
        // The forwarding line is left out when the context is null, while a null handler is shown
        // as the text "null".
        if (ts.forwardingContext != null) stateTextList.addElement("Forwarding Context     = " + ts.forwardingContext.descString());
        stateTextList.addElement("Context ID             = " + ts.contextID.descString());
        if (ts.exceptionHandler != null) stateTextList.addElement("Exception Handler      = " + ts.exceptionHandler.descString());
        else stateTextList.addElement("Exception Handler      = null");
        // For example, a status word of 255 is shown as 0xFF.
        stateTextList.addElement("Status Word            = 0x" + Long.toHexString(ts.statusWord).toUpperCase());
        stateTextList.addElement("Average Run Length     = " + ts.tsAvgRunLength);
        stateTextList.addElement("Average Stall Length   = " + ts.tsAvgStallLength);
        stateTextList.addElement("Last Run Length        = " + ts.tsLastRunLength);
        stateTextList.addElement("Last Stall Length      = " + ts.tsLastStallLength);
        stateTextList.addElement("Total Scheduled Cycles = " + ts.tsRunCycles);
        stateTextList.addElement("Stalled Cycles         = " + ts.tsStallCycles);
        // The percentage is (run − stall) / run × 100; for example, 200 run and 50 stalled cycles
        // give 75.0%. The division is done in float, so zero run cycles shows NaN% rather than
        // throwing.
        stateTextList.addElement("% Non-Stall Cycles     = "  + (((float)ts.tsRunCycles - (float)ts.tsStallCycles) / (float)ts.tsRunCycles) * 100.0 + "%");
    }
}
