/*
 * A one-way link between components: the netlist parser hands it to a source component's output
 * port, then names its destination and stores both port coordinates for drawing.
 */
package adam.AnsibleNet;

import java.awt.Graphics;

public interface AnsibleWire {
  
  /****
   * Scales gfx by the x and y given.
   */
  public void drawSelf(Graphics uiGfx, double scaleX, double scaleY,
                       boolean showMetastability);
  
  /**
   * Coordinates are the source and destination port locations, unscaled.
   */
  public void setGfxAttributes(String unique,
                               int xLocSrc,
                               int yLocSrc,
                               int xLocDst,
                               int yLocDst);
  
  public String getUniqueName();
  
  public void assignOutput(AnsibleComponent comp, int port);
  
  public boolean assertData(boolean predicate, long A, long B, int priAdrU6);
  
  public void netAssert();

  public void netUpdate();
}
