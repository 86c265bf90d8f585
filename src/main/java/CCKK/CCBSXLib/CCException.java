/*
 * Carries a numeric error code and an optional message through the library. Every code shares the
 * 99000000 base and is grouped by range: request checks, server communication, pending, and local
 * configuration and files. CCTransaction throws these exceptions and later turns each one into an
 * error response, looking up its text by the code string.
 */
package CCKK.CCBSXLib;

//
//	This contains all Exceptions thrown on CCKK Library.
//
public class CCException extends java.lang.Exception
{
	private static final int MDK_BASE_ERR_CODE = 99000000;

	/**
	 * Not an error: CCTransaction throws this code only to leave its main try block early with a
	 * response already built, and its catch ignores it.
	 */
	public static final int ERR_NO = 99000000;
	public static final int ERR_MISS_TXN_TYPE = 99000001;
	public static final int ERR_EMPTY_MANDATORY_FEILD = 99000002;
	public static final int ERR_LONGER_CARD_DIGIT = 99000003;


	public static final int ERR_WRITE_SOCKET = 99000010;
	public static final int ERR_CONNECT_PAY_SERVER = 99000011;
	public static final int ERR_CONNECT_PROXY_SERVER = 99000012;
	public static final int ERR_CONNECT_TIMEOUT = 99000013;
	public static final int ERR_SERVER_UNAUTHORIZED = 99000014;
	public static final int ERR_SERVER_FORBIDDEN = 99000015;
	public static final int ERR_SERVER_NOTFOUND = 99000016;
	public static final int ERR_SERVER_INTERNAL = 99000017;
	public static final int ERR_SERVER_BAD_GATEWAY = 99000018;
	public static final int ERR_SERVER_SERVICE_UNAVAILABLE = 99000019;
	public static final int ERR_SERVER_STATUS_CODE = 99000020;
	public static final int ERR_GO_AWAY = 99000021;
	public static final int ERR_INVARID_HTTP_RESPONSE = 99000022;


	public static final int ERR_PENDING = 99000031;


	public static final int ERR_CONFIG_FILE = 99000041;
	public static final int ERR_SYSTEM_RESOURCE = 99000042;
	public static final int ERR_WRITE_PENDING_FILE = 99000043;
	public static final int ERR_OVERRIDE_TRANSACTION = 99000044;
	public static final int ERR_PERMIT_PENDING_DIRECTORY = 99000045;
	public static final int ERR_CALCULATE_HMAC = 99000046;


	private int code = 0;
	private String message = null;

	public CCException( int code ) {

		// Stores an empty message, so getMessage returns "" rather than null.
		this( code, "" );
	}

	public CCException( int code, String message ) {

		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getCodeString() {
		return String.valueOf( code );
	}

	/**
	 * Returns the stored field, not the superclass message, which neither constructor sets.
	 * CCMsgTable substitutes this text into %d or %s.
	 */
	public String getMessage() {
		return message;
	}
}
