/*
 * Keeps a wire's endpoint coordinates, name and one destination component and port, and draws
 * itself as a black straight line between the endpoints after scaling them.
 */
package adam.AnsibleNet;

import java.awt.Color;
import java.awt.Graphics;

public class Wire implements AnsibleWire {
  /**
   * Unscaled endpoints; the parser fills them from the source and destination components' port
   * locations.
   */
  int xLocSrc;
  int yLocSrc;
  int xLocDst;
  int yLocDst;
  
  String uniqueName;      //used to look up wires in the netParser.
  
  boolean valid;
  long dataA;
  long dataB;
  int sideBand;
  
  /**
   * Holds one destination; a later assignOutput call replaces it.
   */
  AnsibleComponent destComponent;
  int destPort;
  
  public void drawSelf(Graphics uiGfx, double scaleX, double scaleY,
                       boolean showMetastability) {
    uiGfx.setColor(Color.black);
    
    // Each coordinate is scaled then truncated toward zero, so a source x of 101 at scale 0.5
    // draws at 50.
    uiGfx.drawLine((int) (xLocSrc * scaleX),
            (int) (yLocSrc * scaleY),
            (int) (xLocDst * scaleX),
            (int) (yLocDst * scaleY));
  }
  
  public void setGfxAttributes(String uniqueName_, int xLocSrc_,
                               int yLocSrc_,
                               int xLocDst_,
                               int yLocDst_) {
    this.uniqueName = uniqueName_;
    this.xLocSrc = xLocSrc_;
    this.yLocSrc = yLocSrc_;
    this.xLocDst = xLocDst_;
    this.yLocDst = yLocDst_;
  }
  
  public String getUniqueName() {
    return (uniqueName);
  }
  
  public void assignOutput(AnsibleComponent comp, int port) {
    destComponent = comp;
    destPort = port;
  }
  
  public boolean assertData(boolean valid_, long A, long B, int sideB) {
    throw new UnsupportedOperationException("Method assertData() not yet implemented.");
  }
  
  public void netAssert() {
    throw new UnsupportedOperationException("Method netAssert() not yet implemented.");
  }
  
  public void netUpdate() {
    throw new UnsupportedOperationException("Method netUpdate() not yet implemented.");
  }
  
}
