/*
 * Paints a loaded set of components and wires onto any Graphics, stretching a natural size (256 by
 * 256 until setPreferredSize changes it) to the target size. Until setNetsAndComps supplies
 * arrays, only a placeholder message is drawn.
 */
package adam;

import adam.AnsibleNet.AnsibleComponent;
import adam.AnsibleNet.AnsibleWire;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

public class AdamDrawNet {
	private int naturalX;
	private int naturalY;
	private AnsibleComponent components[];
	private AnsibleWire wires[];

	public AdamDrawNet() {
		naturalX = 256;
		naturalY = 256;
		components = null;
		wires = null;
	}
	
	public Dimension getPreferredSize() {
		return new Dimension(naturalX, naturalY);
	}
	
	public void setPreferredSize(Dimension d) {
		naturalX = d.width;
		naturalY = d.height;
	}
	
	public void setNetsAndComps(AnsibleComponent comps[], AnsibleWire wire[]) {
		components = comps;
		wires = wire;
	}
	
	void paintNets(Graphics g, Dimension d, boolean details) {
		double scaleX, scaleY;
		
		// Scale factors map natural coordinates onto d; a 512 by 128 target over 256 by 256 gives
		// scaleX 2.0 and scaleY 0.5.
		scaleX = d.getWidth()/naturalX;
		scaleY = d.getHeight()/naturalY;
		
		g.setColor(Color.white);
		g.fillRect(0,0, (int)(naturalX*scaleX), (int)(naturalY*scaleY));
		
		if (components == null && wires == null) {
			g.setColor(Color.black);
			g.drawString("No components or wires loaded.", 10, 20);
		}
		
		if (components != null) {
			for (int i = 0; i < components.length; i++) {
				components[i].drawSelf(g, scaleX, scaleY, details);
			}
		} 
		
		// Wires are drawn after components, so they paint over them.
		if (wires != null) {
			for (int i = 0; i < wires.length; i++) {
				wires[i].drawSelf(g, scaleX, scaleY, details);				
			}
		}				
	}
	
}
