/*
 * Runs CCTransaction.sendMServer end to end against two PayServer instances on loopback ports, one
 * plain HTTP and one TLS, started once per class on daemon threads. Each test copies
 * conf/ccbsx.conf into its own file with the host, pending directory, debug file and level
 * overridden, then checks MStatus, MErrLoc, MErrMsg and action-code in the reply. PayServer's
 * answer status is static and shared by both servers, so tests that change it rely on the @After
 * hook to put back failure-hard. Small socket helpers provide a server that answers once, an
 * HTTP/1.1 CONNECT proxy, and free ports with no listener, to reach the connect, proxy and timeout
 * paths.
 */
package CCKK.CCBSXLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ccps.PayServer;

/** The jobs of CCTransaction, run against the payment server stand-in on loopback. */
public class CCTransactionTest {
	/**
	 * Hex HMAC key for both servers; transaction() does not override KEY_HA1, so the default
	 * config's key must match it for the HMAC check to pass.
	 */
	private static final String KEY = "0123456789abcdef0123456789abcdef01234567";
	/**
	 * Sixteen digits; log and pending lines must show it only as 41*1111.
	 */
	private static final String CARD = "4111111111111111";
	/**
	 * Base URLs of the two servers, set once in startServers.
	 */
	private static String http, https;
	// CCDebug is a singleton: the first DEBUG_FILE of the JVM is the one for every test.
	private static File log;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServers() throws Exception {
		// Port 0 lets the system pick a port; getPort reads it back, which works at once because
		// the constructor binds the socket.
		http = "http://localhost:" + start( new PayServer( 0, KEY, null ) ) + "/";
		// The default config trusts this keystore's certificate; an empty CERT_FILE store does
		// not.
		https = "https://localhost:" + start( new PayServer( 0, KEY, "stubs/ccps/server.jks" ) ) + "/";
		// One log for the whole JVM, so logMasksCardNumbers also reads what earlier tests wrote.
		log = File.createTempFile( "ccbsx", ".log" );
		log.deleteOnExit();
	}

	@After
	public void unpaid() {
		// failure-hard is the answer assertDeclined expects, so a test that set success or queued
		// must not pass it on.
		PayServer.setStatus( "failure-hard" );
	}

	private static int start( PayServer server ) {
		// Daemon threads let the JVM exit while accept() is still blocked; the tests never close
		// the servers.
		daemon( server );
		return server.getPort();
	}

	private static void daemon( Runnable r ) {
		Thread t = new Thread( r );
		t.setDaemon( true );
		t.start();
	}

	/** A server that reads one request, writes reply and closes. */
	private static String answering( String reply ) throws Exception {
		// Bound before the thread starts, so the port is known and a client can connect before
		// accept runs.
		ServerSocket server = new ServerSocket( 0 );
		daemon( () -> {
			try ( ServerSocket ss = server; Socket s = ss.accept() ) {
				BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream(), "ISO-8859-1" ) );
				int length = 0;
				// Headers end at the first empty line; only the exact spelling 'Content-length: '
				// is noticed.
				for ( String line; !( line = in.readLine() ).isEmpty(); ) {
					if ( line.startsWith( "Content-length: " ) ) length = Integer.parseInt( line.substring( 16 ) );
				}
				// The body is skipped unread, so the reply goes out whatever was sent; the try
				// then closes the socket, the close the reply tests depend on.
				in.skip( length );
				s.getOutputStream().write( reply.getBytes( "ISO-8859-1" ) );
			} catch ( Exception e ) {
			}
		} );
		// Answers once: the ServerSocket is closed after the first request, so a second send finds
		// no listener.
		return "http://localhost:" + server.getLocalPort() + "/";
	}

	/** A proxy that answers CONNECT with an HTTP/1.1 status line, then relays the tunnel. */
	private static String http11Proxy() throws Exception {
		ServerSocket server = new ServerSocket( 0 );
		daemon( () -> {
			try ( ServerSocket ss = server; Socket c = ss.accept() ) {
				// Read byte by byte: what follows the request is the tunnel's.
				String request = "";
				while ( !request.endsWith( "\r\n\r\n" ) ) request += (char) c.getInputStream().read();
				// 'CONNECT host:port HTTP/1.1' gives target[0] the host and target[1] the port.
				String[] target = request.split( " " )[1].split( ":" );
				try ( Socket u = new Socket( target[0], Integer.parseInt( target[1] ) ) ) {
					// The status line is sent only after the upstream socket is open.
					c.getOutputStream().write( "HTTP/1.1 200 Connection established\r\n\r\n".getBytes( "ISO-8859-1" ) );
					// Client-to-upstream bytes are copied on their own thread while this thread
					// copies the other way; when the upstream ends, both sockets are closed by the
					// try blocks.
					daemon( () -> {
						try {
							c.getInputStream().transferTo( u.getOutputStream() );
						} catch ( Exception e ) {
						}
					} );
					u.getInputStream().transferTo( c.getOutputStream() );
				}
			} catch ( Exception e ) {
			}
		} );
		// host:port, the form HTTP_PROXY_HOST takes.
		return "localhost:" + server.getLocalPort();
	}

	private static int freePort() throws Exception {
		// The socket closes on return, leaving a port with no listener, used for refused
		// connections and for the tinyproxy port.
		try ( ServerSocket s = new ServerSocket( 0 ) ) {
			return s.getLocalPort();
		}
	}

	private static String closedUrl() throws Exception {
		return "http://localhost:" + freePort() + "/";
	}

	/** conf/ccbsx.conf pointed at the stand-in; then name, value pairs (a null value removes the key). */
	private CCTransaction transaction( String... settings ) throws Exception {
		Properties p = new Properties();
		// Read relative to the working directory, so tests must run from the project root.
		try ( FileInputStream in = new FileInputStream( "conf/ccbsx.conf" ) ) {
			p.load( in );
		}
		p.setProperty( "CCPS_HOST_1", http );
		// Each test has its own TemporaryFolder, so a day's pending CSV starts empty.
		p.setProperty( "PENDING_DIR", tmp.getRoot().getPath() );
		p.setProperty( "DEBUG_FILE", log.getPath() );
		// Level 9 logs requests; logMasksCardNumbers relies on a level-10 message being dropped.
		p.setProperty( "DEBUG_LEVEL", "9" );
		// Applied after the defaults, so these win, and a null removes even a key just set, e.g.
		// CCPS_HOST_1.
		for ( int i = 0; i < settings.length; i += 2 ) {
			if ( settings[i + 1] == null ) p.remove( settings[i] );
			else p.setProperty( settings[i], settings[i + 1] );
		}
		// A new file on each call, so two transactions in one test do not share settings.
		File f = tmp.newFile();
		try ( FileOutputStream out = new FileOutputStream( f ) ) {
			p.store( out, null );
		}
		return new CCTransaction( f.getPath() );
	}

	@SuppressWarnings( "unchecked" )
	private static Hashtable authonly( String... more ) {
		Hashtable req = new Hashtable();
		req.put( "order-id", "A001" );
		req.put( "amount", "1000" );
		req.put( "card-number", CARD );
		req.put( "card-exp", "12/30" );
		for ( int i = 0; i < more.length; i += 2 ) req.put( more[i], more[i + 1] );
		return req;
	}

	private static void assertDeclined( Hashtable res ) {
		// A server decline proves the request arrived and passed the HMAC check; the library adds
		// the -01 action-code, which PayServer does not send.
		assertEquals( "failure-hard", res.get( "MStatus" ) );
		assertEquals( "ccps", res.get( "MErrLoc" ) );
		assertEquals( "10001: The card was declined.", res.get( "MErrMsg" ) );
		assertEquals( "A001", res.get( "order-id" ) );
		assertEquals( "-01", res.get( "action-code" ) );
	}

	private static void assertLocalError( String message, String actionCode, Hashtable res ) {
		// Errors raised in the library carry MErrLoc ccbsxlib and a message as 'code: text' in the
		// chosen language.
		assertEquals( "failure-hard", res.get( "MStatus" ) );
		assertEquals( "ccbsxlib", res.get( "MErrLoc" ) );
		assertEquals( message, res.get( "MErrMsg" ) );
		assertEquals( actionCode, res.get( "action-code" ) );
	}

	@Test
	public void authonlyOverHttp() throws Exception {
		CCTransaction t = transaction();
		// Set after transaction() and reset below, so only the first send is answered with
		// success.
		PayServer.setStatus( "success" );
		Hashtable res = t.sendMServer( "authonly", authonly() );
		assertEquals( "success", res.get( "MStatus" ) );
		assertEquals( "authonly", res.get( "txn-type" ) );
		assertEquals( "A001", res.get( "order-id" ) );

		PayServer.setStatus( "failure-hard" );
		assertDeclined( t.sendMServer( "authonly", authonly() ) );
	}

	@Test
	public void httpsNeedsTrustedCertificate() throws Exception {
		// With the default config the TLS certificate is trusted, so the send gets through and is
		// declined.
		assertDeclined( transaction( "CCPS_HOST_1", https ).sendMServer( "authonly", authonly() ) );

		// An empty store trusts no certificate, so the handshake fails and the library gives the
		// connect error, -03.
		KeyStore empty = KeyStore.getInstance( "JKS" );
		empty.load( null, null );
		File store = tmp.newFile();
		try ( FileOutputStream out = new FileOutputStream( store ) ) {
			empty.store( out, "KEYSTORE_PASSWORD".toCharArray() );
		}
		Hashtable res = transaction( "CCPS_HOST_1", https, "ACCEPT_LANG", "en",
									 "CERT_FILE", store.getPath() ).sendMServer( "authonly", authonly() );
		assertLocalError( "99000011: Could not connect to the payment server.", "-03", res );
	}

	@Test
	public void throughProxy() throws Exception {
		int port = freePort();
		File conf = tmp.newFile();
		Files.writeString( conf.toPath(), "Port " + port + "\nListen 127.0.0.1\nTimeout 30\nAllow 127.0.0.1\n" );
		// Needs a tinyproxy executable on the PATH.
		Process proxy = new ProcessBuilder( "tinyproxy", "-d", "-c", conf.getPath() )
			.redirectOutput( ProcessBuilder.Redirect.DISCARD )
			.redirectError( ProcessBuilder.Redirect.DISCARD ).start();
		try {
			// Polls 51 times, 100 ms apart (about 5 s), until the proxy accepts; the last failure
			// is rethrown.
			for ( int i = 0; ; i++ ) {
				try ( Socket s = new Socket( "localhost", port ) ) {
					break;
				} catch ( Exception e ) {
					if ( i == 50 ) throw e;
					Thread.sleep( 100 );
				}
			}
			String proxyHost = "localhost:" + port;
			// Plain HTTP through the proxy, then HTTPS tunnelled with CONNECT.
			assertDeclined( transaction( "HTTP_PROXY_HOST", proxyHost ).sendMServer( "authonly", authonly() ) );
			assertDeclined( transaction( "HTTP_PROXY_HOST", proxyHost, "CCPS_HOST_1", https )
							.sendMServer( "authonly", authonly() ) );
		} finally {
			proxy.destroy();
		}
		// A CONNECT reply whose status line says HTTP/1.1 must be accepted too.
		assertDeclined( transaction( "HTTP_PROXY_HOST", http11Proxy(), "CCPS_HOST_1", https )
						.sendMServer( "authonly", authonly() ) );
	}

	@Test
	public void failsOverToTheNextHost() throws Exception {
		CCTransaction t = transaction( "CCPS_HOST_1", closedUrl(), "CCPS_HOST_2", http );
		// The first host tried is picked by the current second: sends in two seconds in a row try
		// the closed host first once.
		for ( int i = 0; i < 2; i++ ) {
			// Sleeps to 50 ms past the next whole second: at x.400 s it sleeps 650 ms to
			// (x+1).050, so the two sends fall in consecutive seconds.
			Thread.sleep( 1050 - System.currentTimeMillis() % 1000 );
			// Both sends end at the open host, so the one that starts at the closed host must fail
			// over.
			assertDeclined( t.sendMServer( "authonly", authonly() ) );
		}
	}

	@Test
	public void requestChecksGiveLocalErrors() throws Exception {
		// en selects the English table; with the default settings the messages are Japanese.
		CCTransaction t = transaction( "ACCEPT_LANG", "en" );
		Hashtable req = authonly();
		req.remove( "card-exp" );
		assertLocalError( "99000002: Mandatory field is missing: card-exp", "-02",
						  t.sendMServer( "authonly", req ) );
		// CARD plus 13 digits is 29 digits; the message shows the number masked.
		assertLocalError( "99000003: Card number is too long: 41*1111", "-02",
						  t.sendMServer( "authonly", authonly( "card-number", CARD + "1111111111111" ) ) );
		assertLocalError( "99000001: Transaction type is not given.", "-02",
						  t.sendMServer( null, authonly() ) );
		// txn-version belongs to the library, so giving it is -05, not the -02 of other request
		// checks.
		assertLocalError( "99000044: txn-version is set by the library and must not be given.", "-05",
						  t.sendMServer( "authonly", authonly( "txn-version", "2.0" ) ) );
	}

	@Test
	public void settingAndConnectionFaultsGiveLocalErrors() throws Exception {
		// With CCPS_HOST_1 removed no host is left; the message names the CCPS_HOST prefix.
		assertLocalError( "99000041: A setting is missing: CCPS_HOST", "-05",
						  transaction( "ACCEPT_LANG", "en", "CCPS_HOST_1", null ).sendMServer( "authonly", authonly() ) );
		// A plain file given as PENDING_DIR fails the directory check.
		assertLocalError( "99000045: The pending directory cannot be read or written.", "-05",
						  transaction( "ACCEPT_LANG", "en", "PENDING_DIR", tmp.newFile().getPath() )
						  .sendMServer( "authonly", authonly() ) );
		// With no key no HMAC can be made (-05); with the key 00ff the request is sent, PayServer
		// answers 401, and that becomes -03 with the reason.
		assertLocalError( "99000046: Could not calculate the HMAC.", "-05",
						  transaction( "ACCEPT_LANG", "en", "KEY_HA1", null ).sendMServer( "authonly", authonly() ) );
		assertLocalError( "99000014: The payment server refused the request: unauthorized (HTTP 401).", "-03",
						  transaction( "ACCEPT_LANG", "en", "KEY_HA1", "00ff" ).sendMServer( "authonly", authonly() ) );
		// A free port with no listener as proxy gives the proxy-specific connect error.
		assertLocalError( "99000012: Could not connect to the proxy server.", "-03",
						  transaction( "ACCEPT_LANG", "en", "HTTP_PROXY_HOST", "localhost:" + freePort() )
						  .sendMServer( "authonly", authonly() ) );
		// A config file that does not exist still gives a failure reply instead of an exception.
		Hashtable res = new CCTransaction( new File( tmp.getRoot(), "missing.conf" ).getPath() )
			.sendMServer( "authonly", authonly() );
		assertEquals( "failure-hard", res.get( "MStatus" ) );
		assertEquals( "ccbsxlib", res.get( "MErrLoc" ) );
	}

	/**
	 * The 30 s limit bounds the 1 s TIMEOUT case and the cut-short replies.
	 */
	@Test( timeout = 30000 )
	public void unansweredAndQueuedSendsArePending() throws Exception {
		// The pending file is today's date as yyyyMMdd.csv inside PENDING_DIR.
		File pending = new File( tmp.getRoot(), new SimpleDateFormat( "yyyyMMdd" ).format( new Date() ) + ".csv" );
		// The connection is taken from the backlog, but nothing is ever read or answered, so
		// TIMEOUT 1 runs out.
		try ( ServerSocket silent = new ServerSocket( 0 ) ) {
			Hashtable res = transaction( "CCPS_HOST_1", "http://localhost:" + silent.getLocalPort() + "/",
										 "TIMEOUT", "1", "ACCEPT_LANG", "en" ).sendMServer( "authonly", authonly() );
			// A send with no answer gives failure-q-or-cancel and -04, and is written to the
			// pending file.
			assertEquals( "failure-q-or-cancel", res.get( "MStatus" ) );
			assertEquals( "ccbsxlib", res.get( "MErrLoc" ) );
			assertEquals( "-04", res.get( "action-code" ) );
		}
		List<String> lines = Files.readAllLines( pending.toPath() );
		assertEquals( 1, lines.size() );
		assertTrue( lines.get( 0 ).contains( ",authonly," ) );
		// The line holds the type and comma-separated name,value fields, with the card masked and
		// txn-version left out.
		assertTrue( lines.get( 0 ).contains( "card-number,41*1111" ) );
		assertFalse( lines.get( 0 ).contains( "txn-version" ) );

		// A queued answer from the server (MErrLoc ccps) is also recorded as a second line.
		PayServer.setStatus( "failure-q-or-cancel" );
		Hashtable res = transaction().sendMServer( "authonly", authonly() );
		assertEquals( "failure-q-or-cancel", res.get( "MStatus" ) );
		assertEquals( "ccps", res.get( "MErrLoc" ) );
		assertEquals( 2, Files.readAllLines( pending.toPath() ).size() );

		// A reply cut short by the server's close is not waited for.
		for ( String head : new String[] { "Content-Length: 100", "Transfer-Encoding: chunked\r\n\r\n64" } ) {
			res = transaction( "CCPS_HOST_1", answering( "HTTP/1.0 200 OK\r\n" + head + "\r\n\r\nMStatus=success" ) )
				.sendMServer( "authonly", authonly() );
			assertEquals( "failure-q-or-cancel", res.get( "MStatus" ) );
		}
		// Each cut-short reply adds a line: 2 + 2 = 4.
		assertEquals( 4, Files.readAllLines( pending.toPath() ).size() );
	}

	@Test
	@SuppressWarnings( "unchecked" )
	public void payrequestIsAnsweredLocally() throws Exception {
		Hashtable req = new Hashtable();
		req.put( "order-id", "P001" );
		req.put( "amount", "500" );
		req.put( "note", "gift" );
		// CCPS_HOST_1 has no listener, yet the send succeeds, so payrequest is answered without
		// any host.
		Hashtable res = transaction( "CCPS_HOST_1", closedUrl() ).sendMServer( "payrequest", req );
		assertEquals( "success", res.get( "MStatus" ) );
		assertEquals( "000", res.get( "action-code" ) );
		assertEquals( "gift", res.get( "note" ) );
		assertEquals( "500", res.get( "amount" ) );
		// accepts and url-pay-to are not in the request; the library supplies them.
		assertEquals( "VISA,MASTER,JCB", res.get( "accepts" ) );
		assertEquals( "http://localhost:8080/pay", res.get( "url-pay-to" ) );
	}

	@Test
	public void acceptLanguagePicksTheMessageTable() throws Exception {
		CCTransaction t = transaction();
		// The default settings give Japanese; acceptLanguage switches the same transaction to
		// English for later sends.
		assertEquals( "99000001: 取引種別が指定されていません。", t.sendMServer( null, authonly() ).get( "MErrMsg" ) );
		t.acceptLanguage( "en" );
		assertEquals( "99000001: Transaction type is not given.", t.sendMServer( null, authonly() ).get( "MErrMsg" ) );
	}

	@Test
	public void hostAddedByPutIsUsed() throws Exception {
		// The host is removed from the file, then added at run time with put.
		CCTransaction t = transaction( "CCPS_HOST_1", null );
		t.put( "CCPS_HOST_1", http );
		assertEquals( http, t.get( "CCPS_HOST_1" ) );
		assertDeclined( t.sendMServer( "authonly", authonly() ) );

		// Replacing a host drops the old URL.
		CCConfig conf = new CCConfig( "conf/ccbsx.conf" );
		// On the shipped config, put on an existing host key replaces its URL, so the host list
		// holds only the new one.
		conf.put( "CCPS_HOST_1", http );
		assertEquals( List.of( http ), conf.getCCPSHosts() );
	}

	@Test
	public void logMasksCardNumbers() throws Exception {
		CCTransaction t = transaction();
		t.sendMServer( "authonly", authonly() );
		// Level 10 is above DEBUG_LEVEL 9, so this message is not written.
		t.debug( 10, "above the level" );
		String text = Files.readString( log.toPath() );
		assertTrue( text.contains( "POST /merchant/authonly HTTP/1.0" ) );
		// The card is logged only masked, keeping its first two and last four digits.
		assertTrue( text.contains( "card-number=41*1111" ) );
		assertFalse( text.contains( CARD ) );
		assertFalse( text.contains( "above the level" ) );
	}
}
