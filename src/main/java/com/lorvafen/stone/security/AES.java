/*
 * AES helpers that turn a string into cipher bytes and back, each call building a fresh Cipher
 * from the raw key bytes. SafeCookie and SecretCookie pass their Base64-decoded cookie bytes
 * through them.
 */
package com.lorvafen.stone.security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES {

	/**
	 * AES 암호화
	 * 
	 * @param str
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static byte[] encode(String str, byte[] key) throws Exception {
		String algorithm = "AES";
		Cipher c = null;
		SecretKeySpec sKeySpec = new SecretKeySpec(key, algorithm);
		c = Cipher.getInstance(algorithm);
		c.init(Cipher.ENCRYPT_MODE, sKeySpec);
		// Both directions use the platform default charset, so encode and decode must run with the
		// same default for the text to round-trip.
		byte[] origin = str.getBytes();
		byte[] encrypted = c.doFinal(origin);

		return encrypted;
	}

	/**
	 * AES 복호화
	 * 
	 * @param encrypted
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static String decode(byte[] encrypted, byte[] key) throws Exception {
		String algorithm = "AES";
		Cipher c = null;
		SecretKeySpec sKeySpec = new SecretKeySpec(key, algorithm);
		c = Cipher.getInstance(algorithm);
		c.init(Cipher.DECRYPT_MODE, sKeySpec);
		byte[] origin = c.doFinal(encrypted);
		String result = new String(origin);

		return result;
		
	}

}
