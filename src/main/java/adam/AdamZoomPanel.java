/*
 * Shows the shared net drawing at an adjustable zoom inside a scroll pane and tells the overview
 * panel which part is visible. moreInit must run before setZoomLevel or painting, because both use
 * the drawing, overview and scroll pane it stores. Keys 'a' and 'o' zoom in and out. Keys ';',
 * 'q', 'j' and 'k' scroll up, down, left and right by 100 pixels.
 */
package adam;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AdamZoomPanel extends JPanel implements KeyListener, FocusListener {

	AdamDrawNet adn;

	/**
	 * Scale applied to the drawing's preferred size; 1.0 shows it at that size.
	 */
	double curZoomLevel = 1.0;

	AdamGlobalPanel agp;

	JScrollPane jsp;

	public AdamZoomPanel() {
		setAutoscrolls(true);
		// A click on the view gives it the focus, so the zoom and scroll keys reach it.
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
			}
		});
	}

	boolean getAutoScrolls() {
		return true;
	}

	public void moreInit(AdamDrawNet adamdrawnet, AdamGlobalPanel adamglobalpanel, JScrollPane pane) {
		adn = adamdrawnet;
		agp = adamglobalpanel;
		jsp = pane;
		Rectangle r = this.jsp.getViewportBorderBounds();
		this.agp.setZoomRect(r, this.getBounds());
	}

	/**
	 * The factors 1.25 and 0.8 are reciprocal, so one zoom in followed by one zoom out returns to
	 * the same level.
	 */
	public void zoomIn() {
		setZoomLevel(curZoomLevel * 1.25);
	}

	public void zoomOut() {
		setZoomLevel(curZoomLevel * 0.8);
	}

	/**
	 * The new size is the drawing's preferred size times zoom, truncated: 1000 by 800 at 1.25
	 * gives 1250 by 1000. Setting the preferred size as well keeps the viewport's layout from
	 * restoring the old size.
	 */
	public void setZoomLevel(double zoom) {
		Dimension targetSize = adn.getPreferredSize();
		// new dimension with the desired zoom level
		Dimension newSize = new Dimension((int)(targetSize.width * zoom), (int)(targetSize.height * zoom));
		this.setSize(newSize);
		this.setPreferredSize(newSize);
		curZoomLevel = zoom;
		agp.setZoomRect(jsp.getVisibleRect(), getBounds());
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The drawing is given the panel's current, zoomed size.
		adn.paintNets(g, getSize(), false);
	}

	/**
	 * Lets the panel take keyboard focus so its own key listener receives keys.
	 */
	public boolean isFocusTraversable() {
		return true;
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		if ( e.getKeyChar() == 'a' )
			zoomIn();
		else if ( e.getKeyChar() == 'o' )
			zoomOut();
		else if ( e.getKeyChar() == ';' ) {
			Rectangle r = jsp.getVisibleRect();
			Rectangle b = getBounds();
			// Inside a viewport the panel's bounds origin is the negative scroll offset, so -b.x,
			// -b.y is the visible top left. Scrolled down 300 pixels, b.y is -300 and the target
			// starts at y 200, one step up.
			Rectangle nr = new Rectangle( -b.x, -b.y - 100, r.width, r.height);
			scrollRectToVisible(nr);
		} else if ( e.getKeyChar() == 'q' ) {
			Rectangle r = jsp.getVisibleRect();
			Rectangle b = getBounds();
			Rectangle nr = new Rectangle( -b.x, -b.y + 100, r.width, r.height);
			scrollRectToVisible(nr);
		} else if ( e.getKeyChar() == 'j' ) {
			Rectangle r = jsp.getVisibleRect();
			Rectangle b = getBounds();
			Rectangle nr = new Rectangle( -b.x - 100, -b.y, r.width, r.height);
			scrollRectToVisible(nr);
		} else if ( e.getKeyChar() == 'k' ) {
			Rectangle r = jsp.getVisibleRect();
			Rectangle b = getBounds();
			Rectangle nr = new Rectangle( -b.x + 100, -b.y, r.width, r.height);
			scrollRectToVisible(nr);
		}

		// Runs for every key, including unmatched ones, reapplying the size and refreshing the
		// overview rectangle after a scroll.
		setZoomLevel(curZoomLevel);
		this.repaint();
	}

	public void keyReleased(KeyEvent e) {
	}

	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
	}

}
