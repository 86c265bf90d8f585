/*
 * Sends one signed form POST to the payment server over HTTP or HTTPS, either directly or through
 * a proxy, and reads back the status code and body. start checks the scheme, splits the target
 * URL, then hands off to useHttpConnect or useHttpsConnect. Those open the socket (for HTTPS
 * through a proxy, via a CONNECT tunnel, with a certificate check), call sendData then
 * receiveData, and close everything in finally. Sockets, streams, the https flag and the parsed
 * code and message are fields shared by these steps. After start returns, the results are read
 * through getResponseCode and getResponseMessage.
 */
package CCKK.CCBSXLib;

import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import java.security.cert.X509Certificate;

public class CCComServer {
  private final String CCVERSION = "1.0.1";      /** ccbsx version **/
  private final String UA_LANG = "JAVA"; /** ccbsx language code **/
  private final String CC_CONTENT_TYPE = "Content-type: application/x-www-form-urlencoded";/** content type **/
  private final String HMAC_ALGORITHM = "HMAC-SHA1-160"; /** HMAC code **/
  private final String CONTENT_LENGTH = "Content-Length"; /** CONTENT_LENGTH code **/
  private final int CL_TAG_LEN = CONTENT_LENGTH.length(); /** CONTENT_LENGTH_tag length **/
  private final String KEYSTORE_PASSWD = "KEYSTORE_PASSWORD"; /** keystore password **/
  /**
   * Read timeout in seconds; each socket gets timeout * 1000 ms, and per java.net.Socket a value
   * of 0 means reads wait with no limit.
   */
  private int timeout = 0;  /** timeout **/
  /**
   * Stays -1 until receiveData parses a status line; start fails unless it ends up as 200.
   */
  private int code = -1;    /** HTTP status code **/
  /**
   * Response body only, without status line or headers; null until a response has been read.
   */
  private String message = null;    /** response body data **/
  private CCDebug log = null;       /** CCDebug class **/
  private CCConfig conf = null;     /** CCConfig **/
  private boolean https = false;    /** HTTPS use flag **/

  private Socket socket = null;      /** Socket **/
  /**
   * Plain socket to the proxy, used only for HTTPS through a proxy; the SSL socket held in socket
   * is layered on top of it.
   */
  private Socket tunnel = null;      /** Tunnel Socket **/

  DataOutputStream dos = null;		/** HTTP output stream **/
  BufferedReader br = null;         /** HTTP input reader **/
  DataOutputStream t_dos = null;	/** tunnel output stream **/
  BufferedReader t_br = null;       /** tunnel input reader **/

  /** Used for SSL certificate confirmation:
   * a certificate whose common name is not listed in trust_hosts
   * is rejected.
   * trust_hosts specifies the host names of CCPS.
   **/
  private String trust_hosts = "pay1.payserver.example"
    +" pay2.payserver.example"
    +" pay3.payserver.example"
    +" pay4.payserver.example"
    +" pay5.payserver.example"
    +" pay6.payserver.example"
    +" pay7.payserver.example"
    +" pay8.payserver.example"
    +" pay9.payserver.example";


  public CCComServer(CCConfig conf, CCDebug log, int timeout){
    this.conf = conf;
    this.log=log;
    this.timeout = timeout;
  }

  /**
   * Forces the TLS handshake, then accepts the peer only if some certificate in its chain has a
   * common name listed in trust_hosts.
   */
  private void checkCertificate() throws CCException{
    try{
        boolean ok = false;
        ((SSLSocket)socket).startHandshake();
    	X509Certificate certs[] = (X509Certificate[])((SSLSocket)socket).getSession().getPeerCertificates();
        String subject = null;
        String mismatched = "";
        for(int i=0; i < certs.length; ++i){
        	subject = certs[i].getSubjectDN().toString();
        	int k = subject.indexOf("CN=");
        	if(k != -1){
            String commonName;
           
        		// The common name runs from just after "CN=" to the next comma or the end, e.g.
        		// "CN=pay1.payserver.example, O=X" gives "pay1.payserver.example".
        		k += 3;
        		int j = subject.indexOf(",",k);
        		if(j != -1)
        			commonName = subject.substring(k,j);
        		else
        			commonName = subject.substring(k);
        		if(isTrustHost(commonName)){
        		   ok = true;
        		   break;
        		}
        		mismatched = commonName+" ";
        	}
        }
      if(!ok){
        log.write(1, "!!mismatch host name: "+mismatched+"\n");
        throw new Exception();
      }
    }
    catch(Exception ex){
        // Every failure here, including handshake errors and a name mismatch, is reported as a
        // payment-server connection error.
        throw new CCException(CCException.ERR_CONNECT_PAY_SERVER);
    }
  }

  /**
   * Only 200 passes; each listed code maps to its own error, and any other code, e.g. 302, gives
   * ERR_SERVER_STATUS_CODE carrying the number.
   */
  private void checkHttpStatusCode() throws CCException {
    switch(code){
    case 200:
      break;

    case 401:
      throw new CCException( CCException.ERR_SERVER_UNAUTHORIZED );

    case 403:
      throw new CCException( CCException.ERR_SERVER_FORBIDDEN );

    case 404:
      throw new CCException( CCException.ERR_SERVER_NOTFOUND );

    case 500:
      throw new CCException( CCException.ERR_SERVER_INTERNAL );

    case 501:
      throw new CCException( CCException.ERR_SERVER_BAD_GATEWAY );

    case 503:
      throw new CCException( CCException.ERR_SERVER_SERVICE_UNAVAILABLE );

    default :
      throw new CCException( CCException.ERR_SERVER_STATUS_CODE, String.valueOf(code) );
    }
  }

  private void checkProtocol(String str) throws CCException {
    // Sets the https field that start uses to pick the connection path; the prefix match is
    // case-sensitive, and a URL starting with neither scheme is rejected.
    https = str.startsWith("https://");
    if(!https && ! str.startsWith("http://")){
      throw new CCException(CCException.ERR_CONNECT_PAY_SERVER);
    }
  }

  /**
   * Asks the proxy to open a raw TCP tunnel with an HTTP/1.0 CONNECT, then reads its reply up to
   * the blank line so the stream is left at the start of tunnelled data.
   */
  private void doTunnelHandshake(String targetHost,int targetPort) throws CCException {
    try {
      t_dos = new DataOutputStream (tunnel.getOutputStream());
      t_dos.writeBytes("CONNECT " + targetHost + ":" + targetPort + " HTTP/1.0" + "\r\n\r\n");
      t_dos.flush();
      t_br = new BufferedReader(
        new InputStreamReader(tunnel.getInputStream(), "8859_1"));

      // Read the reply from the proxy; anything but status "200" is an error
      String reply = t_br.readLine();
      String str2 = null;
      // Skips the remaining reply headers; their contents are not used.
      while(reply != null && (str2 = t_br.readLine()) != null && str2.length() != 0)
        ;

     // Only a 200 status line, HTTP/1.0 or HTTP/1.1, lets the tunnel be used.
     if (reply == null || !(reply.startsWith("HTTP/1.0 200") || reply.startsWith("HTTP/1.1 200"))) {
      	throw new CCException( CCException.ERR_CONNECT_PAY_SERVER );
      }
    } catch(CCException ex) {
      throw ex;
    } catch (IOException ex) {
	  // t_br is still null if writing the CONNECT request failed, so that case is reported as a
	  // write error; later read errors count as connection errors.
	  if( t_br == null ){
      	throw new CCException( CCException.ERR_WRITE_SOCKET );
      }else {
      	throw new CCException( CCException.ERR_CONNECT_PAY_SERVER );
      }
    } catch (Exception ex) {
		throw new CCException(CCException.ERR_CONNECT_PAY_SERVER);
    }
  }

  public int getResponseCode(){
    return code;
  }
  public String getResponseMessage(){
    return message;
  }

  private boolean isTrustHost(String str){
    boolean result = false;
    StringTokenizer st = new StringTokenizer(trust_hosts);
    while(result == false && st.hasMoreTokens()){
      if(str.equals(st.nextToken())){
        result = true;
      }
    }
    return result;
  }

  private Hashtable parseUrl(String str) throws Exception {
    int pos =0;
    Hashtable hash = new Hashtable();
    int pos1 = str.indexOf("://");
    hash.put("protocol",str.substring(0,pos1));
    pos = pos1 +3;
    pos1 = str.indexOf(":",pos);
    hash.put("host",str.substring(pos,pos1));
    pos = pos1;
    pos1 = str.indexOf("/",pos);
    hash.put("port",str.substring(pos+1,pos1));
    hash.put("uri",str.substring(pos1));
    return hash;
  }


  /**
   * Reads one HTTP response. The status line sets code, and headers are collected only for the
   * log. The body goes into message, decoded as chunked if that header is present, otherwise read
   * to the Content-Length, otherwise read until the stream ends.
   */
  private void receiveData() throws CCException {
    log.write(7, "== Reading payment server response ==\n");
    StringBuffer sb = new StringBuffer("");
    try {
      // ISO-8859-1 maps each byte to one char, so the char counts below equal byte counts.
      br = new BufferedReader(
      new InputStreamReader(socket.getInputStream(), "8859_1"));
      String reply;
      if ((reply = br.readLine()) != null) {
        String out = "";
        int pos1 = reply.indexOf(" ");
        if (pos1 != -1) {
          // The status is the three characters after the first space, e.g. "HTTP/1.1 200 OK" gives
          // 200; a non-numeric value throws NumberFormatException, which is mapped to
          // ERR_INVARID_HTTP_RESPONSE.
          code = Integer.parseInt(reply.substring(pos1 + 1, pos1 + 4));
        } else {
          throw new CCException( CCException.ERR_INVARID_HTTP_RESPONSE );
        }
        out += reply;
        out += "\r\n";
        String str2;
        boolean chunked = false;
        int length = -1;
        while ((str2 = br.readLine()) != null && str2.length() != 0) {
          // Only this exact header text, ignoring case, turns on chunked mode.
          if(str2.compareToIgnoreCase("Transfer-Encoding: chunked")==0){
            chunked = true;
          }
          if(str2.toLowerCase().startsWith(CONTENT_LENGTH.toLowerCase())){
            pos1 = str2.indexOf(":");
            if(pos1 != -1){
              // The value starts two characters past the colon, so one space is expected:
              // "Content-Length: 57" gives 57.
              length = Integer.parseInt(str2.substring(pos1+2),10);
            }else{
              throw new CCException(CCException.ERR_INVARID_HTTP_RESPONSE);
            }
          }
          out += str2;
          out += "\r\n";
        }
        out += "\r\n";
        if(chunked){
          boolean finish = false;
          while(!finish && (reply = br.readLine() ) != null ) {
            // Each chunk starts with its size in hex, e.g. "1a" means 26 chars.
            length = Integer.parseInt(reply,16);

            if(length ==0){
              // A zero size marks the last chunk; one more line is consumed and reading stops.
              reply = br.readLine();
              finish = true;
            }else{
              char[] cbuf = new char[4096];
              int read_data = 0;
              int cur = 0;
              while(read_data < length ){
                // Asks for no more than the chunk's remaining chars, at most 4096 per read, so the
                // next size line is never read as data.
                cur = br.read(cbuf,0,Math.min(cbuf.length,length-read_data));
                if(cur == -1)	{
                  break;
                }else{
                  read_data += cur;
                  sb.append(cbuf,0,cur);
                }
              }
              // A stream that ends before the declared size leads to ERR_INVARID_HTTP_RESPONSE
              // through the generic catch.
              if(length != read_data ){
                throw new Exception();
              }
              // Consumes the line break that ends each chunk's data.
              reply = br.readLine();
            }
          }
        } else {
          if(length >-1){
            char cbuf[] = new char[4096];
            int read_data = 0;
            int cur = 0;
            while(read_data < length ){
              cur = br.read(cbuf,0,Math.min(cbuf.length,length-read_data));
              if(cur == -1)	{
                break;
              }else{
                read_data += cur;
                sb.append(cbuf,0,cur);
              }
            }
            if(length != read_data){
              throw new Exception();
            }
          }else{
        	// With neither chunked encoding nor Content-Length, the body is everything until the
        	// server closes the connection.
        	char cbuf[] = new char[4096];
        	int cur =0;
        	cur = br.read(cbuf,0,cbuf.length);
        	while(cur > 0){
         		sb.append(cbuf,0,cur);
        		cur = br.read(cbuf,0,cbuf.length);
        		if(cur == 0) System.err.println("cur == 0!!!");
        	}
          }
        }
        int data_len = out.length()+sb.length();
        // Card numbers in the body are masked before logging; the stored message keeps them as
        // received.
        log.write(9, "recieve data("+data_len+"):\n" + out + CCDebug.blindCardNumberRaw(sb.toString())+"\n");
        message = sb.toString();
      }
      else {
        // A connection that closes before any status line is treated as a timeout.
        throw new CCException( CCException.ERR_CONNECT_TIMEOUT );
      }
    } catch (CCException ex) {
      throw ex;
    } catch (InterruptedIOException iex) {
         // Read timeouts and other I/O failures both become ERR_CONNECT_TIMEOUT.
         throw new CCException (CCException.ERR_CONNECT_TIMEOUT);
   } catch (IOException ex){
       throw new CCException(CCException.ERR_CONNECT_TIMEOUT);
    } catch ( Exception ex ) {
      throw new CCException(CCException.ERR_INVARID_HTTP_RESPONSE);

   }
  }

  /**
   * Writes an HTTP/1.0 POST whose Content-HMAC header is the hex HMAC-SHA1 of the body, keyed by
   * the hex key in KEY_HA1, followed by the body.
   */
  private void sendData(String target, String data) throws CCException {
    int error = 0;
    try {
      DataOutputStream os = new DataOutputStream (socket.getOutputStream());
      String HMAC = CCCrypto.hmac("HmacSHA1",conf.get("KEY_HA1"), data);
      // Content-length is the char count of data; writeBytes sends one byte per char, so it
      // matches the bytes written.
      String header = "POST " + target + " HTTP/1.0" + "\r\n"
        + "User-Agent: CCBSXLib/"+CCVERSION+"("+UA_LANG+")" + "\r\n"
        + CC_CONTENT_TYPE + "\r\n"
        + "Content-length: " + data.length() + "\r\n"
        + "Content-HMAC: " + "h=" + HMAC_ALGORITHM + "; value=" + HMAC + "\r\n"
        + "Accept-Language: " + conf.get("ACCEPT_LANG")+"\r\n"
        +"\r\n";

      log.write(9, "Send request.\n");
      os.writeBytes(header);
      os.writeBytes(data);
      os.flush();
      // Marks that the request has gone out; any failure after this point is reported as a timeout
      // rather than a write error.
      error = 1;
      log.write(9, "Send data\n" + header + CCDebug.blindCardNumberRaw(data) + "\n");
    } catch (CCException ex) {
      throw ex;
    } catch (Exception ex) {
      if(error==1){
    		throw new CCException(CCException.ERR_CONNECT_TIMEOUT);
      }else{
     	throw new CCException( CCException.ERR_WRITE_SOCKET );
     }
    }
  }

  public void start(String url, String proxy, String service, String command, String data) throws CCException {
    log.write(7, "=== SENDMSERVER to host="+url+", secret=***, command="+command+", proxy="+proxy+" ===\n");
    try {

      if(!url.endsWith("/")){
        url += "/";
      }
      String target = url + service + "/" + command;

      // Must run before the branch below, because it sets the https field that chooses the path.
      checkProtocol(url);
      Hashtable conn_info = parseUrl(target);

      if(https){
        useHttpsConnect( (String)conn_info.get("host"), Integer.parseInt((String)conn_info.get("port")), (String)conn_info.get("uri"), proxy, data);
      }else{
        useHttpConnect( (String)conn_info.get("host"), Integer.parseInt((String)conn_info.get("port")), (String)conn_info.get("uri"), proxy, data);
      }

      checkHttpStatusCode();

    }catch(CCException ex ){
        // db marks commands that change a transaction; for them a timeout or an unreadable
        // response is raised as ERR_PENDING instead of the original error.
        boolean db = command.equals("authonly") || command.equals("mauthonly") || command.equals("authcapture") || command.equals("mauthcapture") || command.equals("postauth") || command.equals("void") || command.equals("return") || command.equals("retry");
        switch(ex.getCode()){
          case CCException.ERR_WRITE_SOCKET:
            log.write(1, "!!error writing  to socket.\n");
            break;
          case CCException.ERR_CONNECT_PAY_SERVER:
            log.write(1, "!!Could not connect payment server: "+url+".\n");
            break;
          case CCException.ERR_CONNECT_PROXY_SERVER:
            log.write(1, "!!Could not connect proxy server: "+proxy+".\n");
            break;
          case CCException.ERR_CONNECT_TIMEOUT:
            log.write(1, "!!Connected timeout.\n");
            if(db){
                   throw new CCException( CCException.ERR_PENDING );
            } 
            break;
          case CCException.ERR_INVARID_HTTP_RESPONSE:
            if(db){
              throw new CCException( CCException.ERR_PENDING );
            }
            break;
          case CCException.ERR_CALCULATE_HMAC:
            log.write(1, "!!fail to calculate HMAC.\n");
            break;
        }
        // Other codes are logged case by case, and the original exception is rethrown.
        throw ex;

    }catch( Exception ex){
        // Anything not already a CCException, such as a malformed URL or port, becomes
        // ERR_CONNECT_PAY_SERVER.
        log.write(1, "!!Could not connect payment server: "+url+".\n");
        throw new CCException(CCException.ERR_CONNECT_PAY_SERVER);
    }

  }

  /**
   * Plain HTTP. Through a proxy, the request line carries the absolute URL; when connecting
   * directly it carries only the path.
   */
  private void useHttpConnect(String host,int port,String uri,String proxy, String data) throws CCException{
    try{
      if(proxy != null && proxy.length() != 0){
        URL proxyUrl = new URL("http://"+proxy);
        socket = new Socket(proxyUrl.getHost(), proxyUrl.getPort());
		socket.setSoTimeout( timeout * 1000 );
        sendData("http://"+host+":"+port+uri,data);
      }else{
        socket = new Socket(host, port);
		socket.setSoTimeout( timeout * 1000 );
        sendData(uri,data);
      }

      receiveData();
    }catch(CCException ex){
      throw ex;
    }catch(Exception ex){
      // Other failures, such as connect or unknown-host errors, are blamed on the proxy whenever
      // one was given.
      if(proxy != null && proxy.length() != 0){
        throw new CCException( CCException.ERR_CONNECT_PROXY_SERVER );
      }else{
        throw new CCException( CCException.ERR_CONNECT_PAY_SERVER );
      }
    }finally{
    	// Close errors are ignored so they cannot replace the result or the exception from the try
    	// block.
    	try{
      		if(dos != null) dos.close();
      		if(br != null) br.close();
      		if(socket != null) socket.close();
        }catch(Exception e){}
    }
  }

  /**
   * HTTPS. Trusts only the certificates in the JKS keystore named by CERT_FILE, and checks the
   * server's common name before anything is sent.
   */
  private void useHttpsConnect(String host,int port,String uri,String proxy, String data) throws CCException{
    Security.addProvider(new Provider());
    try{
      SSLContext ctx = SSLContext.getInstance("SSL");
      TrustManagerFactory tf = TrustManagerFactory.getInstance("SunX509");
      KeyStore ks = null;
      try{
          ks = KeyStore.getInstance("JKS");
          File kf = new File(conf.get("CERT_FILE"));
          ks.load(new FileInputStream(kf), KEYSTORE_PASSWD.toCharArray());
      }catch(Exception ee){
      	  log.write(1, "!!fail to use a certificate file: "+conf.get("CERT_FILE")+"!!\n");
          throw new CCException(CCException.ERR_CONNECT_PAY_SERVER);
      }
      tf.init(ks);
      // Null key managers mean no client certificate is presented.
      ctx.init(null, tf.getTrustManagers(), null);
      SSLSocketFactory factory = ctx.getSocketFactory();

      if(proxy != null && proxy.length() != 0){
        //create tunnel
        URL proxyUrl = new URL("http://"+proxy);
        tunnel = new Socket(proxyUrl.getHost(), proxyUrl.getPort());
   		tunnel.setSoTimeout( timeout * 1000 );
		doTunnelHandshake(host, port);
      	// Layers SSL over the tunnel socket; autoClose true makes closing socket close the tunnel
      	// too.
      	socket= factory.createSocket(tunnel,host,port,true);
  		socket.setSoTimeout( timeout * 1000 );
        checkCertificate();
        // Through a proxy the request line carries the absolute https URL, as in the plain HTTP
        // path.
        sendData("https://"+host+":"+port+uri,data);
      }else{
       	socket = factory.createSocket(host,port);
  		socket.setSoTimeout( timeout * 1000 );
       	checkCertificate();
        sendData(uri,data);
      }
      receiveData();
    }catch(CCException ex){
      throw ex;
    }catch(NoSuchAlgorithmException ex){
      log.write(1, "\tcan't create SSL Context\n");
      throw new CCException(CCException.ERR_CONNECT_PAY_SERVER);
    }catch(Exception ex){
      if(proxy != null && proxy.length() != 0){
        throw new CCException( CCException.ERR_CONNECT_PROXY_SERVER );
      }else{
        throw new CCException( CCException.ERR_CONNECT_PAY_SERVER );
      }
    }finally{
    	try{
      		if(dos != null) dos.close();
      		if(br != null) br.close();
      		if(socket != null) socket.close();
      		// Closing the tunnel again after socket closed it has no effect, per java.net.Socket.
      		if(tunnel != null) tunnel.close();
        }catch(Exception e){}
    }
  }
}
