/*
 * Shows a 320 by 160 splash frame that draws splash.gif, loaded before the frame appears, and
 * closes it when killSplash is called, after a two second wait.
 */
package adam;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;

import javax.swing.JFrame;

/** Splash screen window */
public class SplashWindow extends JFrame {
	Image img;
   	public SplashWindow() {
		img = Toolkit.getDefaultToolkit().getImage("splash.gif");
		// wait for image to be loaded
		try {
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(img, 0);
			tracker.waitForID(0);
		
		} catch(Exception e) {}

		setSize(320, 160);

		// Center the window
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Subtracting half the frame size centres it; a 1280 by 1024 screen puts it at 480, 432.
		setLocation(screenSize.width/2 - 160, screenSize.height/2 - 80);
		
		setTitle(AdamProps.VERSION_STRING);
		setResizable(false);
		show();
		repaint();
   	}
   	public void killSplash() {
		synchronized(this) {
			try { wait(2000); } catch(InterruptedException e) {}  // keep it up for 2 secs
		}
		dispose();
   	}
	/**
	 * Draws the image without first clearing the background.
	 */
	public void update(Graphics g) {
		repaint(g);
	}
   	public void repaint(Graphics g) {
		g.drawImage(img, 0, 0, this);
   	}
}
