/*
 * Loads a key/value table from a text file into itself and records in a flag whether reading
 * finished without error.
 */
package CCKK.CCBSXLib;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class CCTable extends Hashtable
{
	private boolean read = true;
	private String name = null;

	public CCTable( String tableFile ) {

		name = tableFile;

		BufferedReader buf = null;
		try {
			FileInputStream fIn =
				new FileInputStream( tableFile );
			buf =
				new BufferedReader(
					new InputStreamReader( fIn ) );
			String str = null;
			int pos = 0;

			while( buf.ready() ) {

				str = buf.readLine();
				// Text from # onward is a comment, and lines left blank after trimming are
				// skipped.
				pos = str.indexOf( "#" );
				if ( pos != -1 )
					str = str.substring( 0, pos );
				str = str.trim();
				if ( str.length() == 0 )
					continue;
				StringTokenizer tok = new StringTokenizer( str );
				String key, value;
				try {
					key = tok.nextToken();
				} catch ( Exception e ) {
					continue;
				}
				try {
					// Switching the delimiters takes the rest of the line as the value, so a
					// separating space is kept but a tab is skipped. A key on its own gets an
					// empty value, and a repeated key keeps its last value.
					value = tok.nextToken( "\r\n\t" );
				} catch ( Exception e ) {
					value = "";
				}
				put( key, value );
			}
			buf.close();
		} catch ( Exception e ) {

			// Any failure, including a missing file, marks the table unread; entries read before
			// the failure stay in it.
			read = false;
			try {
				if ( buf != null ) buf.close();
			} catch ( Exception ce ) {
			}
		}
	}

	public String getFile() {

		return name;
	}

	public boolean isRead() {

		return read;
	}
}
