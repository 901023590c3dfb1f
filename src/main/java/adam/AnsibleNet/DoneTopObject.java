package adam.AnsibleNet;

/****
 * This is the extended version of DoneObject.<p>
 * At the very top of the join-tree, we need a done-object to collect
 * all the signals from the final layer of synch, and notify the main
 * thread that we're done.
 */
public class DoneTopObject extends DoneObject {
  private int finalValue = 0;
  private boolean gotFinalValue;
  private int semaphore = 0;
  
  public DoneTopObject(int finalVal) {
    super(null);
    finalValue = finalVal;
  }
  
  /**
   * Counts signals until finalValue is reached; any further signal before resetSemaphore is
   * dropped with a warning.
   */
  public synchronized void signal() {
    //this version of signal checks to make sure
    //  it hasn't been signalled more than it's supposed to be.
    if (gotFinalValue) {
      System.out.println("Semaphore violation in DoneTopObject: " +
              "someone signalled me before my master knew I was done.");
      return;
    }
    
    
    semaphore++;
    if (semaphore == finalValue) {
      gotFinalValue = true;
    }
  }
  
  public synchronized boolean gotFinalValue() {
    return (gotFinalValue);
  }

  /**
   * Call before each new round of forks; once finalValue was reached every signal is rejected
   * until then.
   */
  public synchronized void resetSemaphore() {
    semaphore = 0;
    gotFinalValue = false;
  }
  
}
