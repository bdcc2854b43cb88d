/*
 * Ties the SecurityUtils helpers to plain JDK results. A keyed hash must equal the digest of KEY
 * followed by the text. AES with the configured key must match the same call given KEY explicitly
 * and decode back. Base64 keeps its padding. Generated key strings have fixed hex lengths.
 */
package com.lorvafen.stone.security;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;

public class SecurityUtilsTest {

	/**
	 * Must equal the key the library reads from the test configuration, as the one-argument calls
	 * are compared against results made with it.
	 */
	private static final String KEY = "TESTKEY0TESTKEY0";

	private static String digest(String algorithm, String s) throws Exception {
		byte[] hash = MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"));
		// Lower-case hex with leading zeros kept. The width is two digits per byte, so 32 for
		// MD5's 16 bytes.
		return String.format("%0" + hash.length * 2 + "x", new BigInteger(1, hash));
	}

	@Test
	public void keyedHashesAreTheDigestOfKeyAndText() throws Exception {
		assertEquals(digest("MD5", KEY + "1111"), SecurityUtils.encodeMD5("1111"));
		assertEquals(digest("SHA-1", KEY + "1111"), SecurityUtils.encodeSHA("1111"));
		assertEquals(digest("SHA-256", KEY + "1111"), SecurityUtils.encodeSHA256("1111"));
		assertEquals(digest("SHA-512", KEY + "1111"), SecurityUtils.encodeSHA512("1111"));
		assertEquals(digest("SHA-512", "other1111"), SecurityUtils.encodeSHA512("other", "1111"));
	}

	@Test
	public void aesGoesToHexAndBack() throws Exception {
		String hex = SecurityUtils.encodeAES("secret text");
		// One 16-byte cipher block written as 32 lower-case hex digits.
		assertTrue(hex.matches("[0-9a-f]{32}"));
		assertEquals(hex, SecurityUtils.encodeAES(KEY, "secret text"));
		assertEquals("secret text", SecurityUtils.decodeAES(hex));

		String given = SecurityUtils.encodeAES("0123456789abcdef", "secret text");
		assertNotEquals(hex, given);
		assertEquals("secret text", SecurityUtils.decodeAES("0123456789abcdef", given));
		assertEquals("secret text", AES.decode(AES.encode("secret text", KEY.getBytes()), KEY.getBytes()));
	}

	@Test
	public void base64PaddingAndKeys() throws Exception {
		// Four bytes need padding to a multiple of three, hence the trailing ==.
		assertEquals("MTIzNA==", SecurityUtils.encodeBase64("1234"));
		assertEquals("1234", SecurityUtils.decodeBase64("MTIzNA=="));

		// Input shorter than 8 characters is padded with spaces to 8, and 8 characters pass
		// unchanged.
		assertEquals("abc     ", SecurityUtils.checkInputString("abc"));
		assertEquals("abcdefgh", SecurityUtils.checkInputString("abcdefgh"));

		// 48 hex digits are 24 key bytes for the default. 32 digits are 16 bytes for AES.
		assertTrue(SecurityUtils.makeKeyString().matches("[0-9A-F]{48}"));
		assertTrue(SecurityUtils.makeKeyString("AES").matches("[0-9A-F]{32}"));
	}
}
