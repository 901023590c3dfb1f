/*
 * Delays objects by a fixed cycle count before appending them to a caller-supplied output list;
 * intake stamps each object with the current cycle, update advances the count, and assert_
 * releases the objects that have waited long enough.
 */
package adam;

import java.util.Iterator;
import java.util.Vector;

public class PipeDelay {
	private long delay;
	private long cycles = 0;
	
	Vector pipeline;
	Vector output;
	
	public PipeDelay(int d, Vector v){
		delay = d;
		pipeline = new Vector();
		output = v;
	}
	
	public void intake(Object o){
		PipeDelayRecord pdr = new PipeDelayRecord();
		pdr.timer = cycles;
		pdr.data = o;
		pipeline.add(pdr);
	}
	
	public void assert_(){
		//iterate through elements and if done, add result to output
		//then remove data element
		Iterator e = pipeline.iterator();
		PipeDelayRecord pdr;
		
		while (e.hasNext()){
			pdr = (PipeDelayRecord) e.next();
			
			// With delay 1, an object taken in at cycle 5 is released once update has moved cycles
			// to 6.
			if (cycles - pdr.timer >= delay) {
				output.add(pdr.data);
				e.remove();
			}
		}
	}
	
	public void update() {
		cycles++;
	}
}
