/*
 * Checks SafeCookie and SecretCookie. Values set into one response come back through a new request
 * that carries that response's cookie, and the expiry is kept. flush empties the store, and the
 * static helpers round-trip a single value. A cookie encrypted under a different key is refused
 * with SecurityException when the object is built.
 */
package com.lorvafen.stone.security;

import static org.junit.Assert.*;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CookieTest {

	/** the last cookie "p" the response was given, sent back by a new request */
	private static MockHttpServletRequest returned(MockHttpServletResponse response) {
		// Each set adds a cookie to the response, so the last one carries every value stored so
		// far.
		Cookie[] cookies = response.getCookies();
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setCookies(cookies[cookies.length - 1]);
		return request;
	}

	@Test
	public void safeCookieKeepsValuesAndItsExpiry() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		SafeCookie cookie = new SafeCookie(null, response, 3600);
		cookie.set("id", "kim");
		cookie.set("level", "3");
		// A value with commas, including a trailing one, must come back unchanged.
		cookie.set("tags", "a,b,");
		// The cookie at index 1 gets the 3600 s expiry given to the constructor, and its value
		// does not show kim as plain text.
		assertEquals(3600, response.getCookies()[1].getMaxAge());
		assertFalse(response.getCookies()[1].getValue().contains("kim"));

		MockHttpServletResponse next = new MockHttpServletResponse();
		SafeCookie read = new SafeCookie(returned(response), next);
		assertEquals("kim", read.get("id"));
		assertEquals("3", read.get("level"));
		assertEquals("a,b,", read.get("tags"));
		assertEquals("none", read.get("name", "none"));
		read.set("name", "lee");
		// The reader was built without an expiry, yet its new cookie keeps the 3600 s that came
		// with the stored values.
		assertEquals(3600, next.getCookie("p").getMaxAge());
		assertEquals("kim", SafeCookie.getCookie(returned(next), "id"));

		read.flush();
		// flush sends an empty value and also empties the reader's own values.
		assertEquals("", next.getCookies()[1].getValue());
		assertEquals("", read.get("id"));

		MockHttpServletResponse byStatic = new MockHttpServletResponse();
		SafeCookie.setCookie(byStatic, "k", "v");
		assertEquals("v", SafeCookie.getCookie(returned(byStatic), "k"));
	}

	@Test
	public void secretCookieKeepsValues() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		SecretCookie cookie = new SecretCookie(null, response);
		cookie.set("id", "kim", 60);
		cookie.set("level", "3");
		cookie.set("tags", "a,b,");
		// The 60 s passed to set is the expiry of the response cookie.
		assertEquals(60, response.getCookies()[0].getMaxAge());

		MockHttpServletResponse next = new MockHttpServletResponse();
		SecretCookie read = new SecretCookie(returned(response), next);
		assertEquals("kim", read.get("id"));
		assertEquals("a,b,", read.get("tags"));
		assertEquals("none", read.get("name", "none"));
		assertEquals("3", SecretCookie.getCookie(returned(response), "level"));
		read.flush();
		assertEquals("", next.getCookie("p").getValue());
		assertEquals("", read.get("id"));

		MockHttpServletResponse byStatic = new MockHttpServletResponse();
		SecretCookie.setCookie(byStatic, "k", "v");
		assertEquals("v", SecretCookie.getCookie(returned(byStatic), "k"));
	}

	@Test
	public void aCookieUnderAnotherKeyIsRefused() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// Encrypts a plain name=value text under another key, so decoding cookie p has to fail
		// inside either constructor.
		request.setCookies(new Cookie("p", Base64.encodeByte(AES.encode("id=kim", "OTHERKEY12345678".getBytes()))));
		try {
			new SafeCookie(request, null);
			fail();
		} catch (SecurityException e) {
		}
		try {
			new SecretCookie(request, null);
			fail();
		} catch (SecurityException e) {
		}
	}
}
