/*
 * Draws the whole net shrunk to this panel without details and outlines in gray the part visible
 * on a larger canvas. moreInit and setZoomRect must both run before the first paint, since the
 * fields they set start null.
 */
package adam;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class AdamGlobalPanel extends JPanel {
	AdamDrawNet adn;
	Point zoomedOrigin;
	Dimension zoomedSize;

	public void moreInit(AdamDrawNet adamdrawnet) {
		adn = adamdrawnet;
	}
	
	// scale the visible part of the canvas down onto this panel
	public void setZoomRect(Rectangle viewable, Rectangle canvas) {
		double scaleX, scaleY;
		double offsetX, offsetY;
		double width, height;
		
		scaleX = getWidth()/canvas.getWidth();
		scaleY = getHeight()/canvas.getHeight();
		
		// The absolute value of the canvas position gives the outline's corner; x=-400 at scale
		// 0.25 puts it at 100.
		offsetX = Math.abs(canvas.getX()*scaleX);
		offsetY = Math.abs(canvas.getY()*scaleY);
		
		width = viewable.getWidth()*scaleX;
		height = viewable.getHeight()*scaleY;
		
		zoomedOrigin = new Point((int)offsetX, (int)offsetY);
		zoomedSize = new Dimension((int)width, (int)height);
		repaint();
	}

 	public void paintComponent(Graphics g)  {
		super.paintComponent(g);
		adn.paintNets(g, getSize(), false);
		g.setColor(Color.gray);
		g.drawRect((int)zoomedOrigin.getX(), (int)zoomedOrigin.getY(), 
			(int)zoomedSize.getWidth(), (int)zoomedSize.getHeight());
	}
}
