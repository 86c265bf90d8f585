/*
 * Holds library settings: defaults are put first, a properties file then overrides them, and the
 * value of every CCPS_HOST_ key is gathered into a host list.
 */
package CCKK.CCBSXLib;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * CCConfig
 *
 * Settings loaded from a properties file, with defaults.
 */
public class CCConfig extends Properties {
	private final String TIMEOUT = "120";
	private final String MSG_TABLE	= "./msg_table";
	private final String AC_TABLE = "./actioncode.def";
	private final String ACCEPT_LANG = "ja";
	private final String DEBUG_FILE = "/tmp/ccbsx.log";
	private final String DEBUG_LEVEL = "1";
	private final String PENDING_DIR = "./pending";

	private FileInputStream fis	= null;
	private Vector ccpshost = null;

public CCConfig(String filename) throws Exception{
	super();
	init();
	// Loading after init lets file values replace the defaults; initCCPSHost runs last so the host
	// list covers the loaded keys.
	fis = new FileInputStream(filename);
	try{
		load(fis);
	}finally{
		fis.close();
	}
	initCCPSHost();
}

/**
 * Only the defaults, for when the settings file can't be read.
 */
public CCConfig() {
	super();
	init();
	initCCPSHost();
}

/**
 * Returns the value for the key, or an empty string if it is not set.
 */
public String get(String key) {
	String ret = (String) super.get(key);
	if (ret == null)
		ret = "";

	return ret;
}

public Vector getCCPSHosts() {
	return ccpshost;
}
public int getTimeout() {
	// Falls back to 120 seconds when TIMEOUT is not an integer, e.g. "abc".
	int time=Integer.parseInt(TIMEOUT);
	try{
		time	= Integer.parseInt	(get("TIMEOUT"));
	}catch(Exception e){}
	return time;
}

private void init() {
	put("TIMEOUT",TIMEOUT);
	put("MSG_TABLE",MSG_TABLE);
	put("AC_TABLE",AC_TABLE);
	put("ACCEPT_LANG",ACCEPT_LANG);
	put("DEBUG_FILE",DEBUG_FILE);
	put("DEBUG_LEVEL",DEBUG_LEVEL);
	put("PENDING_DIR",PENDING_DIR);
}


/**
 * Host order follows Hashtable key enumeration, not the key names.
 */
private void initCCPSHost(){
	Enumeration keys = keys();
	String key = null;
	ccpshost = new Vector();
	while(keys.hasMoreElements()){
		key = (String)keys.nextElement();
		if(key.startsWith("CCPS_HOST_") ==true){
			ccpshost.add(get(key));
		}
	}
}



/**
 * Keeps the host list in step: the replaced value is removed and the new one added. init calls
 * this before ccpshost exists, which works because no default key starts with CCPS_HOST_.
 */
public void put(String key, String data) {
	Object old = super.put(key,data);
	if(key.startsWith("CCPS_HOST_")){
		ccpshost.remove(old);
		ccpshost.add(get(key));
	}
}
}
