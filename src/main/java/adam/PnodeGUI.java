package adam;

import javax.swing.JFrame;

/**
 * Window a ProcNode shows its error dialogs over. Nothing in the program creates one yet.
 */
public class PnodeGUI extends JFrame {
}
