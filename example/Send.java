// Sends one transaction through CCBSXLib and prints the answer, one name=value a line:
//   java --add-exports java.base/com.sun.crypto.provider=ALL-UNNAMED -cp target/classes \
//        example/Send.java CONFIG TYPE name=value...
import java.util.Enumeration;
import java.util.Hashtable;

import CCKK.CCBSXLib.CCTransaction;

public class Send {
	@SuppressWarnings( "unchecked" )
	public static void main( String[] args ) {
		Hashtable fields = new Hashtable();
		for ( int i = 2; i < args.length; i++ ) {
			int eq = args[i].indexOf( "=" );
			fields.put( args[i].substring( 0, eq ), args[i].substring( eq + 1 ) );
		}
		Hashtable res = new CCTransaction( args[0] ).sendMServer( args[1], fields );
		for ( Enumeration e = res.keys(); e.hasMoreElements(); ) {
			Object key = e.nextElement();
			System.out.println( key + "=" + res.get( key ) );
		}
	}
}
