/*
 * Maps numeric message codes to text read from a table file and formats each result as "code:
 * text".
 */
package CCKK.CCBSXLib;

public class CCMsgTable extends CCTable
{
	public final String UNDEFIND = "undefined message.";

	public CCMsgTable( String table ) {

		super( table );
	}

	//
	// find - look up the message for a numeric code, null if none
	//
	public String find( String num ) {

		// Returns null when num is not an integer or has no entry, so the caller can keep its
		// original message.
		String msg = null;

		try {
			Integer.parseInt( num );
			if ( containsKey( num ) ) {
				msg = num + ": " + get( num );
			}
		} catch( Exception e ) {}

		return msg;
	}

	//
	// find - find message related code
	//
	public String find( String code, String params ) {

		// Replaces only the first %d, or if there is none the first %s, with params. For example,
		// "missing %s" stored under 99000002 with params "amount" gives "99000002: missing
		// amount". A code that is not an integer or has no entry gives the undefined text.
		try {
			Integer.parseInt( code );
			String msg = (String)get( code );
			if ( msg == null ) throw new Exception();
			if ( params != null ) {
				int pos  = msg.indexOf( "%d" );
				if ( pos == -1 ) pos = msg.indexOf( "%s" );
				if ( pos != -1 ) {
					msg = msg.substring( 0, pos ) + params +
						msg.substring( pos + 2 );
				}
			}
			return code + ": " + msg;
		} catch( Exception e ) { 
		}
		return code + ": " + UNDEFIND;
	}
}
