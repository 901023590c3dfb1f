/*
 * Sends a constant string either to the thread's debugger console or, when the thread has no GUI,
 * to standard output after the thread's debug string. The instruction needs no queue access, so
 * apart from a breakpoint it completes in one call and advances the pc.
 */
package adam;

/*
 * 
 * Support for printing a constant string to the console.
 * prints puts a newline at the end, the other form doesn't.
 * 
 */

public class InstPrints extends AdamExec {

		String str;
		
		public AdamExec deepCopy() {
			return (new InstPrints(instNo, opcode, str, comment));
		}
		
		
		public InstPrints (int instNo_, String inst, String s, String comment) {
			super(inst, comment,instNo_);
			str = s;
		}
		
		public int exec(ThreadState ts, ProcNode pn) throws TypeException, SimStructuralException {
			TstateGUI tsgui = ts.getGUI();
			
			if (bpMgr!=null && !stepOverOK) {
				stepOverOK=false;
				bpMgr.breakEvent(ts,this, pn);
				return EXEC_BREAKPOINT;
			}
			
			String newLine;
			if (opcode.equals("prints")) {
				newLine = "\n";
			}
			else
				newLine = "";
		
			// println adds its own line break, so on this path prints output ends with two.
			if (tsgui==null) {
				// no associated debugger...
				System.out.println(ts.debugString() +" prints: " + str + newLine);
			}
			else 
			{
				tsgui.consoleMsg(str + newLine);
			}
			ts.pcOffset++;
			return EXEC_COMPLETE;
		}
		
		/**
		 * Shows the string in quotes after the opcode, with the breakpoint prefix when a manager
		 * is attached.
		 */
		public String getDesc() {
			if (bpMgr!=null)
				return addComment(" " + "¤" + " " 
						+ offsetStr +instruction + "  \"" + str + "\"" + "    ", comment );
			else
				return addComment("   " 
						+ offsetStr +instruction + "  \"" + str + "\"" + "    ", comment );

		}
	
}
