/*
 * Checked exception that optionally carries a message; it is created with or without text.
 */
package adam;

public class ParseException extends Exception{
	public ParseException(){
		super();
	}
	
	public ParseException(String s){
		super(s);
	}
}
