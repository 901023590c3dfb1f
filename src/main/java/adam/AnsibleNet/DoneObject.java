package adam.AnsibleNet;

/****
 * Instantiate one of these objects for every "fork"
 * that you want to synchronize on the "join".
 */
public class DoneObject {
  public static final int TREE_RADIX = 2;
  private DoneObject ancestor;
  private int semaphore = 0;

  /**
   * ancestor is the next object up the join tree.
   */
  public DoneObject(DoneObject ancestor_) {
    ancestor = ancestor_;
  }
  
  /**
   * Every TREE_RADIX signals pass one signal up to the ancestor and restart the count.
   */
  public synchronized void signal() {
    semaphore++;
    if (semaphore == TREE_RADIX) {
      ancestor.signal();
      semaphore = 0;
    }
  }
  
}
