// Stand-in for the CCKK payment server (CCPS), a billing service that can't be had here. It only
// lets the library's code run: it checks a request's Content-HMAC and answers from the request
// itself, unpaid (MStatus failure-hard) unless a test's own call to setStatus says otherwise.
//
//   java -cp target/classes ccps.PayServer PORT KEY_HA1 [KEYSTORE]
//
// listens on loopback, over TLS when given a keystore (stubs/ccps/server.jks).
package ccps;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PayServer implements Runnable {
	private static final char[] PASSWORD = "KEYSTORE_PASSWORD".toCharArray();
	private static final String TYPES = " authonly mauthonly authcapture mauthcapture postauth"
		+ " void return retry card-query query-orders ";
	private static volatile String status = "failure-hard";

	private final ServerSocket server;
	private final byte[] key;

	public static void main( String[] args ) throws Exception {
		PayServer server = new PayServer( Integer.parseInt( args[0] ), args[1],
										  args.length > 2 ? args[2] : null );
		System.out.println( "payment server stand-in listening on port " + server.getPort() );
		server.run();
	}

	/** The MStatus of the following answers; only a test calls this. */
	public static void setStatus( String mstatus ) {
		status = mstatus;
	}

	public PayServer( int port, String keyHex, String keystore ) throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		if ( keystore == null ) {
			server = new ServerSocket( port, 50, loopback );
		} else {
			KeyStore ks = KeyStore.getInstance( "JKS" );
			try ( InputStream in = new FileInputStream( keystore ) ) {
				ks.load( in, PASSWORD );
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance( "SunX509" );
			kmf.init( ks, PASSWORD );
			SSLContext ctx = SSLContext.getInstance( "TLS" );
			ctx.init( kmf.getKeyManagers(), null, null );
			server = ctx.getServerSocketFactory().createServerSocket( port, 50, loopback );
		}
		key = HexFormat.of().parseHex( keyHex );
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void run() {
		while ( !server.isClosed() ) {
			try ( Socket s = server.accept() ) {
				serve( s );
			} catch ( Exception e ) {
				System.out.println( "request failed: " + e );
			}
		}
	}

	private void serve( Socket s ) throws Exception {
		InputStream in = new BufferedInputStream( s.getInputStream() );
		String requestLine = readLine( in );
		int length = 0;
		String hmac = "";
		for ( String h = readLine( in ); h.length() > 0; h = readLine( in ) ) {
			String name = h.substring( 0, h.indexOf( ':' ) ).trim().toLowerCase();
			String value = h.substring( h.indexOf( ':' ) + 1 ).trim();
			if ( name.equals( "content-length" ) ) length = Integer.parseInt( value );
			if ( name.equals( "content-hmac" ) ) hmac = value.substring( value.indexOf( "value=" ) + 6 );
		}
		byte[] body = in.readNBytes( length );

		// POST /SECRET/TYPE HTTP/1.0, or POST https://host:port/SECRET/TYPE HTTP/1.0 through a tunnel
		String path = URI.create( requestLine.split( " " )[1] ).getPath();
		String type = path.substring( path.lastIndexOf( '/' ) + 1 );

		Mac mac = Mac.getInstance( "HmacSHA1" );
		mac.init( new SecretKeySpec( key, "HmacSHA1" ) );
		String reply;
		if ( !HexFormat.of().formatHex( mac.doFinal( body ) ).equalsIgnoreCase( hmac ) ) {
			reply = "HTTP/1.0 401 Unauthorized\r\nContent-Length: 0\r\n\r\n";
		} else if ( TYPES.indexOf( " " + type + " " ) == -1 ) {
			reply = "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n";
		} else {
			String answer = answer( type, new String( body, "ISO-8859-1" ) );
			reply = "HTTP/1.0 200 OK\r\nContent-Type: application/x-www-form-urlencoded\r\n"
				+ "Content-Length: " + answer.length() + "\r\n\r\n" + answer;
		}
		System.out.println( requestLine + " -> " + reply.substring( 9, reply.indexOf( '\r' ) ) );
		s.getOutputStream().write( reply.getBytes( "ISO-8859-1" ) );
		s.getOutputStream().flush();
	}

	private String answer( String type, String query ) throws Exception {
		Map<String, String> request = new LinkedHashMap<>();
		for ( String pair : query.split( "&" ) ) {
			int eq = pair.indexOf( '=' );
			if ( eq != -1 ) {
				request.put( URLDecoder.decode( pair.substring( 0, eq ) ),
							 URLDecoder.decode( pair.substring( eq + 1 ) ) );
			}
		}
		String mstatus = status;
		Map<String, String> answer = new LinkedHashMap<>();
		answer.put( "MStatus", mstatus );
		answer.put( "txn-type", type );
		if ( request.containsKey( "order-id" ) ) answer.put( "order-id", request.get( "order-id" ) );
		if ( request.containsKey( "amount" ) ) answer.put( "amount", request.get( "amount" ) );
		if ( !mstatus.equals( "success" ) ) {
			answer.put( "MErrLoc", "ccps" );
			answer.put( "MErrMsg", mstatus.equals( "failure-hard" )
						? "10001: The card was declined."
						: "10002: The transaction is queued: check its result before sending it again." );
		}
		StringBuilder sb = new StringBuilder();
		for ( Map.Entry<String, String> e : answer.entrySet() ) {
			if ( sb.length() > 0 ) sb.append( '&' );
			sb.append( e.getKey() ).append( '=' ).append( URLEncoder.encode( e.getValue(), "EUC-JP" ) );
		}
		return sb.toString();
	}

	private static String readLine( InputStream in ) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for ( int c = in.read(); c != -1 && c != '\n'; c = in.read() ) {
			if ( c != '\r' ) line.write( c );
		}
		return line.toString( "ISO-8859-1" );
	}
}
