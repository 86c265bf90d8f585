/*
 * Checks the library's lower-level rules against fixed inputs. It covers an MD5 hash of
 * colon-joined parts, an HMAC against a published vector, URL encoding round-tripped through
 * CCQueryString, EUC-JP query decoding that drops malformed pairs, and tab-separated tables read
 * from a temporary file.
 */
package CCKK.CCBSXLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules under the jobs: hashes, query strings and tables. */
public class CCRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void hashes() throws Exception {
		// printf 'a:b:c' | md5sum
		assertEquals( "02cc8f08398a4f3113b554e8105ebe4c", CCTransaction.genHash( "a", "b", "c" ) );
		// RFC 2202, HMAC-SHA1 test case 1
		assertEquals( "b617318655057264e28bc0b6fb378c8ef146be00",
					  CCCrypto.hmac( "HmacSHA1", "0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b", "Hi There" ) );
	}

	@Test
	@SuppressWarnings( "unchecked" )
	public void urlEncodeThenDecodeGivesTheFieldsBack() {
		String encoded = CCTransaction.urlEncode( "note=a b=c&amount=1000" );
		// A space becomes + and the = inside the value is escaped, so the value's own = cannot
		// split the pair.
		assertTrue( encoded.contains( "note=a+b%3Dc" ) );
		Hashtable expected = new Hashtable();
		expected.put( "note", "a b=c" );
		expected.put( "amount", "1000" );
		// Decoding with NONE must give back both pairs; Hashtable equality ignores their order.
		assertEquals( expected, new CCQueryString( CCTransaction.urlDecode( encoded ), CCQueryString.NONE ) );
	}

	@Test
	public void eucValuesAreDecodedAndBadEscapesSkipped() {
		// Two EUC-JP bytes make one character; 'bad' has a cut-short escape and 'plain' has no =,
		// so only 'ok' is kept.
		CCQueryString q = new CCQueryString( "ok=%A4%A2+x&bad=%4&plain", CCQueryString.DECODE_EUC );
		assertEquals( "あ x", q.get( "ok" ) );
		assertNull( q.get( "bad" ) );
		assertEquals( 1, q.size() );
	}

	@Test
	public void tablesSplitAtTabAndDropComments() throws Exception {
		File f = tmp.newFile();
		// Whole-line comment, a code with tab-separated text and a trailing # comment, and a code
		// with no text.
		Files.writeString( f.toPath(), "# comment\n99000001\ttext with spaces # tail\n99000002\n" );
		CCMsgTable table = new CCMsgTable( f.getPath() );
		assertTrue( table.isRead() );
		assertEquals( 2, table.size() );
		// find puts the code and ': ' before the text, and the trailing comment and its space are
		// dropped.
		assertEquals( "99000001: text with spaces", table.find( "99000001" ) );
		assertEquals( "", table.get( "99000002" ) );
		// An unknown code gives the undefined-message text even when a second argument is passed.
		assertEquals( "99000003: undefined message.", table.find( "99000003", "x" ) );
		// A missing file leaves the table unread instead of throwing.
		assertFalse( new CCActTable( f.getPath() + ".none" ).isRead() );
		// A code with no entry in an action table gives -01.
		assertEquals( "-01", new CCActTable( f.getPath() ).find( "abc" ) );
	}
}
