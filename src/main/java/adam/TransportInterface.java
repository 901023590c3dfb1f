/*
 * Holds no state or behaviour; its constructor does nothing.
 */
package adam;

public class TransportInterface {

  public TransportInterface () {
  }
}
