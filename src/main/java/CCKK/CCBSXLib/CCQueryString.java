/*
 * Holds query-string parameters as a table of names to values. The table is built either by
 * splitting a raw query on & and =, or from an existing table. init then converts the entries
 * according to a mode: copied, URL-decoded, URL-encoded, or decoded with values read as EUC-JP.
 * toString joins the entries back into name=value pairs.
 */
package CCKK.CCBSXLib;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class CCQueryString extends Hashtable
{
	public static final int NONE		=	0;
	public static final int DECODE		=	1;
	public static final int ENCODE		=	2;
	public static final int DECODE_EUC	=	3;

	/**
	 * Loop state shared by the branches of init; each conversion overwrites it.
	 */
	private Enumeration keyEnum = null;
	private String key = null;
	private String value = null;

	public CCQueryString( String query, int encMode )
    {
    	// A null query leaves the table empty.
    	if ( query == null ) {

    		return;
    	}

		StringTokenizer tok = new StringTokenizer( query, "&" );
    	Hashtable ht = new Hashtable();

    	while ( tok.hasMoreTokens() ) {

			String s = tok.nextToken();

			// A token without = is dropped, and only the first = splits, so "a=1=2" gives name a
			// and value "1=2".
			int pos = s.indexOf( "=" );
			if ( pos != -1 )
				ht.put(s.substring( 0, pos ), s.substring( pos + 1 ));
    	}

		init( ht, encMode );
    }

    public CCQueryString( Hashtable req, int encMode )
    {
		if ( req == null ) {

			return;
		}

		init( req, encMode );
    }

    /**
     * Turns + into a space and each %XX into the char with that byte value, then takes every char
     * as one ISO-8859-1 byte so the caller can read the bytes in another charset. For example,
     * "a+b%41" gives the bytes of "a bA". A % followed by fewer than two hex digits throws.
     */
    private static byte[] decode( String str ) throws Exception {
		StringBuffer dest = new StringBuffer();

		for ( int i = 0; i < str.length(); i++ ) {

			char c = str.charAt( i );

			switch( c ) {
			case '+':
				dest.append( ' ' );
				break;
			case '%':
				try {
					dest.append( (char)Integer.parseInt( str.substring( i+1, i+3 ), 16 ) );
					i+=2;
				} catch ( Exception e ) {
					throw new Exception();
				}
				break;
			default:
				dest.append( c );
				break;
			}
		}

		return dest.toString().getBytes( "8859_1" );
	}

	public String get( String key ) {

		return (String)super.get( key );
	}

	/**
	 * An entry whose conversion throws is left out, and an unknown mode leaves the table empty.
	 */
	private void init( Hashtable req, int encMode )
	{
        switch( encMode ) {
        case NONE:
            putAll( req );
            break;
        case DECODE:
            keyEnum = req.keys();

            while ( keyEnum.hasMoreElements() ) {

                key = (String)keyEnum.nextElement();
                value = (String)req.get( key );
                try {
                    put( URLDecoder.decode( key ),
                        URLDecoder.decode( value ) );
                } catch ( Exception e ) {
                }
            }
            break;
        case ENCODE:
            keyEnum = req.keys();

            while ( keyEnum.hasMoreElements() ) {

                key = (String)keyEnum.nextElement();
                value = (String)req.get( key );
                try {
                    put( URLEncoder.encode( key ),
                        URLEncoder.encode( value ) );
                } catch ( Exception e ) {
                }
            }
            break;
        case DECODE_EUC:
            keyEnum = req.keys();

            while ( keyEnum.hasMoreElements() ) {

                key = (String)keyEnum.nextElement();
                value = (String)req.get( key );
                try {
                    // Only the value goes through decode and EUC-JP; the name uses the standard
                    // URL decoder.
                    put( URLDecoder.decode( key ),
                        new String( decode( value ), "EUC-JP" ) );
                } catch ( Exception e ) {
                }
            }
            break;
        default:
            break;
        }
	}

	/**
	 * Applies no encoding of its own and follows the Hashtable key order, which the input does not
	 * fix.
	 */
	public String toString() {

		Enumeration keyEnum = keys();
		String key = null;
		StringBuffer value = new StringBuffer();

		while ( keyEnum.hasMoreElements() ) {

			key = (String)keyEnum.nextElement();
			value.append( key );
			value.append( "=" ).append( get( key ) );
			if ( keyEnum.hasMoreElements() ) value.append( "&" );
		}
		return value.toString();
	}


}
