package com.lorvafen.stone.security;

/**
 * Base64 인코딩, 디코딩 (바이트 배열)
 */
public class Base64 {

	/**
	 * 바이트 배열을 Base64 문자열로 인코딩
	 * 
	 * @param bytes
	 * @return 인코딩된 문자열
	 */
	public static String encodeByte(byte[] bytes) {
		return org.apache.commons.codec.binary.Base64.encodeBase64String(bytes);
	}

	/**
	 * Base64 문자열을 바이트 배열로 디코딩
	 * 
	 * @param s
	 * @return 디코딩된 바이트 배열
	 */
	public static byte[] decodeByte(String s) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(s);
	}
}
