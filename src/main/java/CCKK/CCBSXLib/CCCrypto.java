/*
 * Static helpers that produce MD5 digests and HMACs as lowercase hex strings.
 */
package CCKK.CCBSXLib;

import com.sun.crypto.provider.SunJCE;

import java.security.MessageDigest;
import java.security.Security;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号ライブラリ。
 * HMACの生成、MD5ダイジェスト文字列の生成をサポートする。
 */
public class CCCrypto {
	private final static char[]	HEX = {
		'0', '1', '2', '3',
		'4', '5', '6', '7',
		'8', '9', 'a', 'b',
		'c', 'd', 'e', 'f'
	};

/**
 * Maps a signed byte to 0..255, e.g. -1 becomes 255, which is written as "ff" via HEX[255/16] and
 * HEX[255%16].
 */
private static int byte2int(byte num) {
	return (num < 0 ? num + 256 : num);
}
/**
 * Digest導出
 * @param	inString1	ダイジェスト対象文字列1
 * @param	inString2	ダイジェスト対象文字列2
 * @param	inString3	ダイジェスト対象文字列3
 * @return	MD5 Digest文字列
 */
public static	String
genHash(String inString1, String inString2, String inString3) {
	// Hashes the three strings joined by colons, in the platform default charset, giving 32 hex
	// chars; any failure returns null instead of throwing.
	MessageDigest	md5 = null;

	try {
		md5	= MessageDigest.getInstance("MD5");
		String	colon	= ":";

		md5.update(inString1.getBytes());
		md5.update(colon.getBytes());
		md5.update(inString2.getBytes());
		md5.update(colon.getBytes());
		md5.update(inString3.getBytes());

		byte[]	digest	= md5.digest();
		StringBuffer	sb	= new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			sb.append	(HEX[byte2int(digest[i])/16]);
			sb.append	(HEX[byte2int(digest[i])%16]);
		}
		return sb.toString();
	}
	catch (Exception ex) {
		return null;
	}
}
/**
 * HMACを生成する。
 * @param	algorithm		MACアルゴリズム名
 * @param	key				16進数形式の暗号鍵
 * @param	data			算出対象文字列
 * @return	HMAC
 * @exception	CCException 
 */
public static String
hmac(String algorithm, String key, String data)
throws CCException
{
	SecretKeySpec	keyspec	= null;
	Mac				mac		= null;
	StringBuffer	sb		= null;

	// Two hex digits make one key byte, e.g. "0a1b" gives {10, 27}; an odd final digit is ignored.
	int keyLen	= key.length()/2;
	byte[]			b_key	= new byte[keyLen];
	try {
		SunJCE	provider =
			new SunJCE();
		Security.addProvider(provider);

 		// 暗号鍵を文字列からbyteに変換する
 		for(int i = 0 ; i < keyLen ; ++i){
 			b_key[i] = (byte) Integer.parseInt( key.substring(i*2, i* 2 + 2 ), 16 );
 		}

		keyspec	= new SecretKeySpec(b_key, algorithm);
		mac		= Mac.getInstance(algorithm);
		mac.init(keyspec);

		// data is encoded with the platform default charset before the MAC is computed.
		byte[]	digest	= mac.doFinal(data.getBytes());
		sb	= new StringBuffer();

		for (int i = 0; i < digest.length; i++) {
			sb.append(HEX[byte2int(digest[i])/16]);
			sb.append(HEX[byte2int(digest[i])%16]);
		}
	} catch (Exception ex) {
		// Bad hex, an unknown algorithm or an unusable key all become ERR_CALCULATE_HMAC.
		throw new CCException(CCException.ERR_CALCULATE_HMAC);
	}
	return sb.toString();
}
}
