// Stand-in for the removed JDK class com.sun.net.ssl.SSLContext: only the members that
// CCComServer calls, each handed on to javax.net.ssl.SSLContext.
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SSLContext {
	private final javax.net.ssl.SSLContext context;

	private SSLContext( javax.net.ssl.SSLContext context ) {
		this.context = context;
	}

	public static SSLContext getInstance( String protocol ) throws NoSuchAlgorithmException {
		return new SSLContext( javax.net.ssl.SSLContext.getInstance( protocol ) );
	}

	public void init( KeyManager[] km, TrustManager[] tm, SecureRandom random )
		throws KeyManagementException {
		context.init( km, tm, random );
	}

	public SSLSocketFactory getSocketFactory() {
		return context.getSocketFactory();
	}
}
