package adam.AnsibleNet;

import java.awt.Graphics;

public interface AnsibleComponent {
  
  /****
   * Scales gfx by the x and y given.
   */
  public void drawSelf(Graphics uiGfx, double scaleX, double scaleY,
                       boolean showMetastability);
  
  public void setGfxAttributes(String unique,
                               int xLoc,
                               int yLoc,
                               int orientation,
                               int red,
                               int green,
                               int blue);
  
  public String getUniqueName();
  
  /**
   * Returns false if the wire cannot be attached at destPort; the netlist parser then abandons the
   * load with an error.
   */
  public boolean assignOutput(AnsibleWire outWire, int destPort);
  
  public boolean assertData(boolean validBit,
                            long dataA,
                            long dataB,
                            int sideBandBits,
                            int arrivalPort);
  
  /**
   * Port positions become wire endpoints, in the same unscaled units as getXLoc and getYLoc.
   */
  public int getPortXLoc(int port);
  
  public int getPortYLoc(int port);
  
  /**
   * Location plus width and height sets the scroll area the parser reports.
   */
  public int getWidth();
  
  public int getHeight();
  
  public int getXLoc();
  
  public int getYLoc();
  
  public void netAssert();
  
  /****
   * Pass in a pointer to the global done object for the join network.<p>
   * This enables the calculating node to signal that the results have
   * been calculated and the main thread can continue.
   */
  public void netUpdate(DoneObject dones);
}
