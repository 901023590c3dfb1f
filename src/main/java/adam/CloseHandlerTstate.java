package adam;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing a thread window does what its File > Exit does.
 */
public class CloseHandlerTstate extends WindowAdapter {
	TstateGUI tgui;

	public CloseHandlerTstate(TstateGUI gui) {
		tgui = gui;
	}

	public void windowClosing(WindowEvent e) {
		tgui.actionPerformed(new ActionEvent(tgui, ActionEvent.ACTION_PERFORMED, "Exit"));
	}
}
