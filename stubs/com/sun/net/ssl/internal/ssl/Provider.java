// Stand-in for the removed JDK class com.sun.net.ssl.internal.ssl.Provider. It bears the name of
// the JSSE provider that the JDK already installs, so Security.addProvider(new Provider()) finds
// that name taken and leaves the JDK's providers as they are.
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
	public Provider() {
		super( "SunJSSE", System.getProperty( "java.specification.version" ),
			   "stand-in for the removed com.sun.net.ssl provider" );
	}
}
