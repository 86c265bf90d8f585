/*
 * Runs one payment transaction. sendMServer validates the request table and adds the version
 * field. It answers payrequest locally; otherwise it URL-encodes the request and posts it to one
 * of the configured payment hosts. It then decodes the reply, logs queued failures to a daily
 * pending file, and maps message codes to localized text and action codes. The configuration and
 * debug log are set up once by the constructor and shared by every call, and put and
 * acceptLanguage change that shared configuration. Errors travel as CCException and end up as a
 * locally built response table instead of being thrown to the caller.
 */
package CCKK.CCBSXLib;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class CCTransaction
{
	// private constants
	private final String TXNVERSION = "1.0";
	private final String CC_MSTATUS = "MStatus";
	private final String CC_MERRLOC = "MErrLoc";
	private final String CC_MERRMSG = "MErrMsg";
	private final String CC_AUXMSG = "aux-msg";
	private final String CC_ACTCODE = "action-code";
	private final String CC_MSTATUS_SC = "success";
	private final String CC_MSTATUS_FH = "failure-hard";
	private final String CC_MSTATUS_FQC = "failure-q-or-cancel";
	private final String CC_MSTATUS_FQD = "failure-q-or-discard";
	private final String MDK_ERRLOC = "ccbsxlib";
	/**
	 * Longest card-number string, in characters, that checkCardDigit accepts.
	 */
	private final int CARD_DIGIT_MAX = 26;
	/**
	 * Number of send attempts. Each extra attempt is made on the next host, and only after a
	 * connection failure.
	 */
	private final int RETRY = 2;
	// member variables
	private CCDebug log = null;
	private CCConfig conf = null;

	// constructor
	public CCTransaction( String configFile ) {

		// Sets the conf and log fields that every other method uses, so it must run before any of
		// them.
		setServer( configFile );
	}

	//
	// acceptLanguage
	//
	public void acceptLanguage( String lang ) {

		// Selects the suffix of the message table file; for example, MSG_TABLE msg with
		// ACCEPT_LANG en opens msg.en.
		conf.put( "ACCEPT_LANG", lang );
	}

	//
	// add txn-version field to Hashtable
	//
	private void addTxnVersion( Hashtable req ) throws CCException {

		// A txn-version supplied by the caller is refused rather than overwritten. The field is
		// put into the caller's own table, and pending removes it again before logging.
		if ( req.containsKey( "txn-version" ) ) {

			debug( 1, "override txn-version" );
			throw new CCException( CCException.ERR_OVERRIDE_TRANSACTION );
		} else {

			req.put( "txn-version", TXNVERSION );
		}
	}

	//
	// checkCardDigit
	//
	private void checkCardDigit( Hashtable req ) throws CCException {

		// A request without a card number passes. One longer than 26 characters fails, with its
		// masked form as the message.
		String cardNumber = (String)req.get( "card-number" );
		if ( cardNumber == null ) {

			return;
		} else if ( cardNumber.length() > CARD_DIGIT_MAX ) {

			throw new CCException( CCException.ERR_LONGER_CARD_DIGIT,
								   CCDebug.blindCardNumber( cardNumber ) );
		}
	}

	//
	// checkPendingDirectory
	//
	private void checkPendingDirectory() throws CCException {

		// The directory must exist and be readable and writable before any request goes out, so
		// that a later queued failure can be appended there. This check runs even for payrequest.
		File f = new File( conf.get( "PENDING_DIR" ) );
		if ( f.isDirectory() &&
			 f.canWrite() &&
			 f.canRead() ) return;

		debug( 1, "!!Checking a pending directory is fail. : " + f.getName() + "\n" );
		throw new CCException( CCException.ERR_PERMIT_PENDING_DIRECTORY );
	}

	//
	// checkRequestField - Check mandatory field contains in the Hashtable
	//
	private void checkRequestField( String txnType, Hashtable req )
		throws CCException {

		// Each missing field throws with its name, which becomes the CCException message and is
		// later substituted into the table text. Transaction types not listed here get no field
		// check.
		try {

			if ( txnType.equals( "mauthonly" ) || txnType.equals( "authonly" ) ) {

				if ( !req.containsKey( "order-id" ) ) throw new Exception( "order-id" );
				if ( !req.containsKey( "amount" ) ) throw new Exception( "amount" );
				if ( !req.containsKey( "card-number" ) ) throw new Exception( "card-number" );
				if ( !req.containsKey( "card-exp" ) ) throw new Exception( "card-exp" );
			} else if ( txnType.equals( "mauthcapture" ) || txnType.equals( "authcapture" ) ) {

				if ( !req.containsKey( "order-id" ) ) throw new Exception( "order-id" );
				if ( !req.containsKey( "amount" ) ) throw new Exception( "amount" );
				if ( !req.containsKey( "card-number" ) ) throw new Exception( "card-number" );
				if ( !req.containsKey( "card-exp" ) ) throw new Exception( "card-exp" );
			} else if ( txnType.equals( "postauth" ) ) {

				if ( !req.containsKey( "order-id" ) ) throw new Exception( "order-id" );
				if ( !req.containsKey( "amount" ) ) throw new Exception( "amount" );
			} else if ( txnType.equals( "void" ) ) {

				if ( !req.containsKey( "order-id" ) ) throw new Exception( "order-id" );
				if ( !req.containsKey( "txn-type" ) ) throw new Exception( "txn-type" );
			} else if ( txnType.equals( "return" ) ) {

				if ( !req.containsKey( "order-id" ) ) throw new Exception( "order-id" );
				if ( !req.containsKey( "amount" ) ) throw new Exception( "amount" );
			} else if ( txnType.equals( "payrequest" ) ) {

				if ( !req.containsKey( "order-id" ) ) throw new Exception( "order-id" );
				if ( !req.containsKey( "amount" ) ) throw new Exception( "amount" );
				if ( !req.containsKey( "note" ) ) throw new Exception( "note" );
			} else if ( txnType.equals( "retry" ) ) {

				if ( !req.containsKey( "order-id" ) ) throw new Exception( "order-id" );
			} else if ( txnType.equals( "card-query" ) ) {

				if ( !req.containsKey( "order-id" ) ) throw new Exception( "order-id" );
				if ( !req.containsKey( "passwd" ) ) throw new Exception( "passwd" );
			} else if ( txnType.equals( "query-orders" ) ) {

				if ( !req.containsKey( "start-time" ) ) throw new Exception( "start-time" );
				if ( !req.containsKey( "end-time" ) ) throw new Exception( "end-time" );
			}
		} catch ( Exception e ) {

			throw new CCException( CCException.ERR_EMPTY_MANDATORY_FEILD,
								   e.getMessage() );
		}
	}

	//
	// createPendingFilename
	//
	private String createPendingFilename() {

		// One file per local calendar day, named from the year, month and day digits with a .csv
		// suffix inside PENDING_DIR.
		DateFormat d =
			new SimpleDateFormat( "yyyyMMdd", Locale.US );

		return conf.get( "PENDING_DIR" ) + "/" +
			d.format( new Date() ) + ".csv";
	}

	//
	// debug
	//
	public void debug( int level, String msg ) {

		log.write( level, msg );
	}

	//
	// genHash - generate hash string
	//
	public static String genHash( String s, String key, String algorithm ) {

		return CCCrypto.genHash( s, key, algorithm );
	}

	//
	// get
	//
	public String get( String key ) {

		return conf.get( key );
	}

	//
	// pending
	//
	private void pending( String txnType, Hashtable req ) throws CCException {

		debug( 9, "\t== Entering pending ==\n" );

		debug( 1, "!!Pending had occured.\n" );

		DateFormat d =
			new SimpleDateFormat( "EEE MMM dd HH:mm:ss yyyy", Locale.US );

		// The line holds a timestamp, the transaction type, then name,value pairs in table order,
		// all separated by commas with no quoting.
		String line = d.format( new Date() ) + ",";

		// Removes the version field that addTxnVersion added; this changes the caller's request
		// table.
		req.remove( "txn-version" );

		line += txnType;
		line += ",";
		Enumeration e = req.keys();
		String key = null;

		while ( e.hasMoreElements() ) {

			key = (String)e.nextElement();

			line += key;
			line += ",";

			// Only the field named exactly card-number is masked in the file.
			if ( key.equals( "card-number" ) ) {
				line += CCDebug.blindCardNumber( (String)req.get( key ) );
			} else {
				line += req.get( key );
			}
			if ( e.hasMoreElements() ) {

				line += ",";
			}
		}

		BufferedWriter writer = null;
		try {
			// Opens the file in append mode so every pending event of the same day accumulates in
			// one file.
			FileOutputStream fOut = new FileOutputStream( createPendingFilename(), true );
			writer = new BufferedWriter( new OutputStreamWriter( fOut ) );

			writer.write( line );
			writer.newLine();
			writer.close();
		} catch ( Exception ex ) {

			try {
				if ( writer != null ) writer.close();
			} catch ( Exception ce ) {
			}
			debug( 9, "\t== Exiting pending ==\n" );
			// sendMServer catches this code and reports it in place of the result it was building.
			throw new CCException( CCException.ERR_WRITE_PENDING_FILE );
		}

		debug( 9, "\t== Exiting pending ==\n" );
	}

	//
	// put
	//
	public void put( String key, String value ) {

		conf.put( key, value );
	}

	//
	// replaceMessage
	//
	private Hashtable replaceMessage( Hashtable req ) {

		// The file is read again on every call.
		CCMsgTable mTable = new CCMsgTable(
			conf.get( "MSG_TABLE" ) + "." + conf.get( "ACCEPT_LANG" ) );
		String msgKey = CC_MERRMSG;
		// The server's MErrMsg is preferred, and aux-msg is used only when MErrMsg is absent. The
		// replacement text goes back under whichever key supplied the message.
		String message = (String)req.get( msgKey );

		if ( message == null ) {
			msgKey = CC_AUXMSG;
			message = (String)req.get( msgKey );
		}

		//
		// strip message code from response
		//
		String msgCode = stripMessageCode( message );

		//
		// replace from message table to message
		//
		if ( mTable.isRead() ) {
			// A message without an integer leading code is left as the server sent it.
			if ( msgCode != null ) {
				message = mTable.find( msgCode );
				if ( message != null ) {
					req.put( msgKey, message );
					debug( 9, "\treplaceMessage: msg = " + message
						   + "\n" );
				}
			}
		} else {
			debug( 1, "!!Cannot open message table: " + mTable.getFile() + "!!\n" );
		}

		//
		// add action code if action code is nil
		//
		CCActTable aTable = new CCActTable( conf.get( "AC_TABLE" ) );

		if ( aTable.isRead() ) {
			// An action code sent by the server is kept; the table only fills one in when it is
			// absent.
			if ( !req.containsKey( CC_ACTCODE ) ) {
				req.put( CC_ACTCODE, aTable.find( msgCode ) );
				debug( 9, "\treplaceMessage: assign action-code: "
					   + req.get( CC_ACTCODE ) + "\n" );
			}
		} else {
			debug( 1, "!!Cannot open action-code table: " + aTable.getFile() + "!!\n" );
		}

		return req;
	}

	//
	// sendMServer - send query string to Multi-Link Server
	//
	public Hashtable sendMServer( String txnType, Hashtable req ) {

		debug( 2, "== Entering SendMServer ==\n" );
		//
		// return variable
		//
		Hashtable res = null;

		try {
			//
			// transaction type check
			//
			if ( txnType == null ) {

				throw new CCException( CCException.ERR_MISS_TXN_TYPE );
			}
			//
			// server name check
			//
			if ( conf.getCCPSHosts().size() == 0 ) {

				// The name of the missing setting becomes the message and is substituted into the
				// table text.
				throw new CCException( CCException.ERR_CONFIG_FILE, "CCPS_HOST" );
			}
			//
			// check pending directory
			//
			checkPendingDirectory();
			//
			// check request field
			//
			checkRequestField( txnType, req );
			//
			// check card digit
			//
			checkCardDigit( req );
			//
			// Add transaction version
			//
			addTxnVersion( req );

			//
			// payrequest is answered locally without contacting the server
			//
			if ( txnType.equals( "payrequest" ) ) {

				// Builds the success response, then throws ERR_NO only to skip the network steps;
				// the catch leaves res as built.
				res = setPayrequestResponse( req );
				throw new CCException( CCException.ERR_NO );
			}
			//
			// URL encode
			//
			String query = urlEncode2( req );
			//
			// which is use to CCKK Payment Server
			//
			Calendar cal = Calendar.getInstance();
			Vector serverList = conf.getCCPSHosts();
			// The current second picks the first host to try. For example, second 37 with 3 hosts
			// starts at index 1, since 37 % 3 is 1.
			int serverNum = cal.get( Calendar.SECOND ) % serverList.size();
			//
			// send query string to CCKK Payment Server
			//
			debug( 5, "Connecting to Payment GWY...\n" );
			CCComServer server = new CCComServer( conf, log, conf.getTimeout() );

			String proxy = conf.get( "HTTP_PROXY_HOST" );

			// Only ERR_CONNECT_PAY_SERVER is retried, on the next host, wrapping to index 0 after
			// the last. With RETRY 2 and a start at index 2 of 3 hosts, the attempts go to index 2
			// and then index 0. Any other error, or a failed last attempt, leaves through the
			// outer catch.
			for ( int i = 0; i < RETRY; i++ ) {
				try {
					server.start( (String)serverList.elementAt( serverNum ),
								  proxy, conf.get( "SECRET" ), txnType, query );
					break;
				} catch ( CCException ce ) {

					if ( ce.getCode() != CCException.ERR_CONNECT_PAY_SERVER ) throw ce;
					if ( i == RETRY -1 ) throw ce;
					if ( serverNum == serverList.size() - 1 ) {
						serverNum = 0;
					} else {
						serverNum++;
					}
				}
			}
			// Logs the raw response with card numbers masked.
			debug( 3, "SendMServer: response = " +
				   CCDebug.blindCardNumberRaw( server.getResponseMessage() ) + "\n" );
			//
			// decode response string
			//
			res = urlDecode2( server.getResponseMessage() );
			// Either queued status records the request in the pending file, and the server's
			// response is still returned afterwards.
			if ( res.get( CC_MSTATUS ).equals( CC_MSTATUS_FQC ) ||
				 res.get( CC_MSTATUS ).equals( CC_MSTATUS_FQD ) ) {
				pending( txnType, req );
			}
			//
			// replace message from message table
			//
			res = replaceMessage( res );
		} catch ( CCException e ) {

			// ERR_NO means res already holds the payrequest answer.
			if ( e.getCode() == CCException.ERR_NO ) {

			} else {
				try {
					// ERR_PENDING records the request before building a failure-q-or-cancel
					// response. If recording fails, that write error becomes the response instead.
					if ( e.getCode() == CCException.ERR_PENDING ) pending( txnType, req );
					res = setLocalError( e );
				} catch ( CCException ce ) {
					res = setLocalError( ce );
				}
			}
		}
		debug( 2, "== Exiting SendMServer ==\n\n" );
		return res;
	}

	//
	// setLocalError
	//
	private Hashtable setLocalError( CCException e ) {

		debug( 7, "\t== Entering setLocalError ==\n" );

		//
		// return variable
		//
		Hashtable res = new Hashtable();

		// Only ERR_PENDING maps to a queued status; every other local error is failure-hard.
		if ( e.getCode() == CCException.ERR_PENDING ) {

			res.put( CC_MSTATUS, CC_MSTATUS_FQC );
		} else {

			res.put( CC_MSTATUS, CC_MSTATUS_FH );
		}


		res.put( CC_MERRLOC, MDK_ERRLOC );
		CCMsgTable mTable = new CCMsgTable(
			conf.get( "MSG_TABLE" ) + "." + conf.get( "ACCEPT_LANG" ) );
		// Looks up the text by error code, with the exception message filling any %d or %s. An
		// unreadable table replaces it with the bare undefined text.
		res.put( CC_MERRMSG,
				 mTable.find( e.getCodeString(), e.getMessage() ) );
		if ( !mTable.isRead() ) {
			res.put( CC_MERRMSG, mTable.UNDEFIND );
			debug( 1, "!!Cannot open message table: " + mTable.getFile() + "!!\n" );
		}
		CCActTable aTable = new CCActTable( conf.get( "AC_TABLE" ) );

		// The action code is looked up by the same error code string.
		res.put( CC_ACTCODE, aTable.find( e.getCodeString() ) );
		if ( !aTable.isRead() ) {
			debug( 1, "!!Cannot open action-code table: "
				   + aTable.getFile() + "!!\n" );
		}

		debug( 7, "\t>> " + CC_MSTATUS + ": [[" + res.get( CC_MSTATUS ) + "]]\n" );
		debug( 7, "\t>> " + CC_MERRLOC + ": [[" + res.get( CC_MERRLOC ) + "]]\n" );
		debug( 7, "\t>> " + CC_MERRMSG + ": [[" + res.get( CC_MERRMSG ) + "]]\n" );
		debug( 7, "\t>> " + CC_ACTCODE + ": [[" + res.get( CC_ACTCODE ) + "]]\n" );

		debug( 7, "\t== Exiting setLocalError ==\n" );

		return res;
	}

	//
	// setPayrequestResponse
	//
	private Hashtable setPayrequestResponse( Hashtable req ) throws CCException {

		debug( 9, "\t== Entering setPayrequestResponse ==\n" );
		//
		// return variable
		//
		Hashtable res = new Hashtable();

		// Built entirely from the request and the configuration, with the action code fixed at
		// 000; nothing is sent to the server.
		res.put( CC_MSTATUS, CC_MSTATUS_SC );
		res.put( CC_ACTCODE, "000" );
		res.put( "order-id", req.get( "order-id" ) );
		res.put( "amount", req.get( "amount" ) );
		res.put( "note", req.get( "note" ) );
		res.put( "accepts", conf.get( "ACCEPTS" ) );
		res.put( "url-pay-to", conf.get( "URL_PAY_TO" ) );

		debug( 9, "\t== Exiting setPayrequestResponse ==\n" );

		return res;
	}

	//
	// setServer - Set up server name to send query string
	//
	private void setServer( String configName ) {

		//
		// read configuration file
		//
		try	{

			conf = new CCConfig( configName );
		} catch ( Exception e ) {

			// Go on with the defaults, so the failure is logged and sends answer with an error.
			conf = new CCConfig();
			// log must be set before debug is called here, because debug writes through it. It is
			// set again below from the same conf.
			log = CCDebug.getInstance( conf );
			debug( 1, "!!Failed to open config file " + configName + "\n" );
		}
		//
		// Set up debug information
		//
		log = CCDebug.getInstance( conf );
	}

	//
	// stripMessageCode - cut off message code from message
	//
	private String stripMessageCode( String message ) {

		String code = null;

		try {
			// Takes the text before the first colon; for example, "123: declined" gives "123".
			// Text that is not an integer after trimming, or a null message, gives null. The
			// returned code keeps any surrounding spaces, as in "123 " from "123 : x".
			int pos = message.indexOf( ":" );
			if ( pos != -1 ) {
				code = message.substring( 0, pos );
			} else {
				code = message;
			}
			//
			// check whether GW Return code or not.
			//
			Integer.parseInt( code.trim() );
		} catch( Exception e ) {

			code = null;
		}

		return code;
	}

	//
	// urlDecode - decode query string and return decoded string
	//
	public static String urlDecode( String msg ) {

		// DECODE mode decodes values with the standard URL decoder, not EUC-JP.
		return (new CCQueryString( msg, CCQueryString.DECODE)).toString();
	}

	//
	// urlDecode2 - decode query string and return Hash table
	//
	private Hashtable urlDecode2( String msg ) {

		debug( 9, "\t== Entering urlDecode ==\n" );
		// Reads response values as EUC-JP.
		CCQueryString decodeHash =
			new CCQueryString( msg, CCQueryString.DECODE_EUC);
		Enumeration keyEnum = decodeHash.keys();
		String key = null;

		while ( keyEnum.hasMoreElements() ) {
 
			key = (String)keyEnum.nextElement();
			// Any key containing card-number is masked in the debug output only; the returned
			// table keeps the raw values.
			if ( key.indexOf( "card-number" ) != -1 ) {
				debug( 9, "\t>> " + key + ": [["
					   + CCDebug.blindCardNumber(
						   decodeHash.get( key ) )
					   + "]]\n" );
			} else {
				debug( 9, "\t>> " + key + ": [[" 
					+ decodeHash.get( key )
					+ "]]\n" );
			}
		}

		debug( 9, "\t== Exiting urlDecode ==\n" );

		return decodeHash;
	}

	//
	// urlEncode - encode each of name and value in a query string
	//
	public static String urlEncode( String msg ) {

		return (new CCQueryString( msg, CCQueryString.ENCODE)).toString();
	}

	//
	// urlEncode2 - encode each of name and value in Hashtable and return string
	//
	private String urlEncode2( Hashtable msg ) {

		debug( 9, "\t== Entering urlEncode ==\n" );
		// Encodes each name and value, after which toString joins them with & and = left
		// unencoded.
		CCQueryString encodeHash =
			new CCQueryString( msg, CCQueryString.ENCODE);
		Enumeration keyEnum = encodeHash.keys();
		String key = null;

		while ( keyEnum.hasMoreElements() ) {
 
			key = (String)keyEnum.nextElement();
			if ( key.indexOf( "card-number" ) != -1 ) {
				debug( 9, "\t<< " + key + ": [["
					   + CCDebug.blindCardNumber(
						   encodeHash.get( key ) )
					   + "]]\n" );
			} else {
				debug( 9, "\t<< " + key + ": [["
					   + encodeHash.get( key ) + "]]\n" );
			}
		}

		debug( 9, "\t== Exiting urlEncode ==\n" );

		return encodeHash.toString();
	}
}
