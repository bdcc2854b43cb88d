package com.lorvafen.stone.security;

import com.lorvafen.stone.common.Config;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * 보안관련 유틸 클래스
 *
 */
public class SecurityUtils {

	/**
	 * MD5 암호화 how to use<br>
	 * ex) String token = SecurityUtils.encodeMD5(s);<br>
	 * 
	 * @param s
	 * @return 32 bytes
	 * @throws Exception
	 */
	public static String encodeMD5(String s) throws Exception {
		String key = Config.get("security.key");
		return encodeMD5(key, s);
	}

	/**
	 * MD5 암호화 how to use<br>
	 * ex) String token = SecurityUtils.encodeMD5(key, s);<br>
	 * 
	 * @param key
	 * @param s
	 * @return 32 bytes
	 * @throws Exception
	 */
	public static String encodeMD5(String key, String s) throws Exception {
		return DigestUtils.md5Hex(key + s);
	}

	/**
	 * SHA 암호화 how to use<br>
	 * ex) String token = SecurityUtils.encodeSHA(s);<br>
	 * 
	 * @param s
	 * @return 40 bytes
	 * @throws Exception
	 */
	public static String encodeSHA(String s) throws Exception {
		String key = Config.get("security.key");
		return encodeSHA(key, s);
	}

	/**
	 * SHA 암호화 how to use<br>
	 * ex) String token = SecurityUtils.encodeSHA(key, s);<br>
	 * 
	 * @param key
	 * @param s
	 * @return 40 bytes
	 * @throws Exception
	 */
	public static String encodeSHA(String key, String s) throws Exception {
		return DigestUtils.shaHex(key + s);
	}

	/**
	 * SHA-256 암호화 how to use<br>
	 * ex) String retValue = SecurityUtils.encodeSHA256("1234");<br>
	 * 
	 * @param s
	 * @return 64 bytes
	 * @throws Exception
	 */
	public static String encodeSHA256(String s) throws Exception {
		String key = Config.get("security.key");
		return encodeSHA256(key, s);
	}

	/**
	 * SHA-256 암호화 how to use<br>
	 * ex) String retValue = SecurityUtils.encodeSHA256(key, "1234");<br>
	 * 
	 * @param key
	 * @param s
	 * @return 64 bytes
	 * @throws Exception
	 */
	public static String encodeSHA256(String key, String s) throws Exception {
		return DigestUtils.sha256Hex(key + s);
	}

	/**
	 * SHA-512 암호화 how to use<br>
	 * ex) String retValue = SecurityUtils.encodeSHA512("1234");<br>
	 * 
	 * @param s
	 * @return 128 bytes
	 * @throws Exception
	 */
	public static String encodeSHA512(String s) throws Exception {
		String key = Config.get("security.key");
		return encodeSHA512(key, s);
	}

	/**
	 * SHA-512 암호화 how to use<br>
	 * ex) String retValue = SecurityUtils.encodeSHA512(key, "1234");<br>
	 * 
	 * @param key
	 * @param s
	 * @return 128 bytes
	 * @throws Exception
	 */
	public static String encodeSHA512(String key, String s) throws Exception {
		return DigestUtils.sha512Hex(key + s);
	}

	/**
	 * 데이터를 AES로 암호화하여 16진수 문자열로 반환하는 메서드<br>
	 * key는 16, 24, 32바이트여야 한다.<br>
	 * ex) String retValue = SecurityUtils.encodeAES("123456781234567");<br>
	 * 
	 * @param s
	 * @return 암호화된 데이터
	 * @throws Exception
	 */
	public static String encodeAES(String s) throws Exception {
		String key = Config.get("security.key");
		return encodeAES(key, s);
	}

	/**
	 * 데이터를 AES로 암호화하여 16진수 문자열로 반환하는 메서드<br>
	 * key는 16, 24, 32바이트여야 한다.<br>
	 * ex) String retValue = SecurityUtils.encodeAES("KUID0001KUID0001", "123456781234567");<br>
	 * 
	 * @param key
	 * @param s
	 * @return 암호화된 데이터
	 * @throws Exception
	 */
	public static String encodeAES(String key, String s) throws Exception {
		byte [] outBuf = null;
		SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "AES");
		Cipher ci = Cipher.getInstance("AES");
		ci.init(Cipher.ENCRYPT_MODE, spec);
		outBuf = ci.doFinal(s.getBytes());

		return new String(Hex.encodeHex(outBuf));
	}

	/**
	 * AES로 암호화된 16진수 문자열 데이터를 풀어주는 메서드<br>
	 * key는 16, 24, 32바이트여야 한다.<br>
	 * ex) String retVal = SecurityUtils.decodeAES(encoded);<br>
	 * 
	 * @param s
	 * @return 복호화된 데이터
	 * @throws Exception
	 */
	public static String decodeAES(String s) throws Exception {
		String key = Config.get("security.key");
		return decodeAES(key, s);
	}

	/**
	 * AES로 암호화된 16진수 문자열 데이터를 풀어주는 메서드<br>
	 * key는 16, 24, 32바이트여야 한다.<br>
	 * ex) String retVal = SecurityUtils.decodeAES("KUID0001KUID0001", encoded);<br>
	 * 
	 * @param key
	 * @param s
	 * @return 복호화된 데이터
	 * @throws Exception
	 */
	public static String decodeAES(String key, String s) throws Exception {
		byte [] outBuf = null;
		SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "AES");
		Cipher ci = Cipher.getInstance("AES");
		ci.init(Cipher.DECRYPT_MODE, spec);
		outBuf = ci.doFinal(Hex.decodeHex(s.toCharArray()));

		return new String(outBuf);
	}

	/**
	 * Base64 인코딩<br>
	 * ex) String retValue = SecurityUtils.encodeBase64("1234");<br>
	 * retValue : MTIzNA==<br>
	 * 
	 * @param s
	 * @return 인코딩된 데이터
	 * @throws Exception
	 */
	public static String encodeBase64(String s) throws Exception {
		return new String(org.apache.commons.codec.binary.Base64.encodeBase64(s.getBytes()));
	}

	/**
	 * Base64 디코딩<br>
	 * ex) String retValue = SecurityUtils.decodeBase64("MTIzNA==");<br>
	 * retValue : 1234<br>
	 * 
	 * @param s
	 * @return 디코딩된 데이터
	 * @throws Exception
	 */
	public static String decodeBase64(String s) throws Exception {
		return new String(org.apache.commons.codec.binary.Base64.decodeBase64(s.getBytes()));
	}

	/*
	 * 입력되는 스트링을 8의 배수화 시키는 메서드.<br>
	 * 입력된 스트링과 차례로 더해지는 값은 공백입니다.<br>
	 * @param s 입력스트링
	 * @return 변경된 스트링
	 * @throws Exception
	 */
	public static String checkInputString(String s) throws Exception {
		String checkedString = s;

		if (s.length() % 8 != 0) {
			for (int i = 0; i < 8 - (s.length() % 8); i++) {
				checkedString += " ";
			}
			return checkedString;
		} else {
			return checkedString;
		}
	}

	/**
	 * 3DES 키 생성<br>
	 * ex) String retValue = SecurityUtils.makeKeyString();<br>
	 * 
	 * @return 키 문자열
	 * @throws Exception
	 */
	public static String makeKeyString() throws Exception {
		return makeKeyString("DESede");
	}

	/**
	 * 키 생성<br>
	 * ex) String retValue = SecurityUtils.makeKeyString("AES");<br>
	 * 
	 * @param algorithm
	 * @return 키 문자열 (대문자 16진수)
	 * @throws Exception
	 */
	public static String makeKeyString(String algorithm) throws Exception {
		String key = "";

		KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
		SecretKey secretKey = keyGenerator.generateKey();

		key = new String(Hex.encodeHex(secretKey.getEncoded()));

		return key.toUpperCase();
	}

	public static void main(String[] args) throws Exception {

		System.out.println(SecurityUtils.encodeSHA512("1111"));
		
	}	
}
