package com.lorvafen.stone.utils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 공통 유틸 클래스
 */
public class Utils {

	/**
	 * 호출한 객체의 클래스 이름으로 된 Logger 를 반환한다.
	 * 
	 * @param obj
	 * @return
	 */
	public static Logger getLogger(Object obj) {
		return Logger.getLogger(obj.getClass());
	}

	/**
	 * 쿠키값을 가져온다. request 가 없거나 쿠키가 없으면 "" 을 반환한다.
	 * 
	 * @param request
	 * @param name
	 * @return
	 */
	public static String getCookie(HttpServletRequest request, String name) {
		if (request == null || request.getCookies() == null) return "";
		for (Cookie cookie : request.getCookies()) {
			if (cookie.getName().equals(name)) return cookie.getValue();
		}
		return "";
	}

	/**
	 * 브라우저 세션 동안 유지되는 쿠키를 설정한다.
	 * 
	 * @param response
	 * @param name
	 * @param value
	 */
	public static void setCookie(HttpServletResponse response, String name, String value) {
		setCookie(response, name, value, null, -1);
	}

	/**
	 * 쿠키를 설정한다.
	 * 
	 * @param response
	 * @param name
	 * @param value
	 * @param domain (null 이면 지정하지 않음)
	 * @param seconds (-1 이면 브라우저 세션 동안 유지)
	 */
	public static void setCookie(HttpServletResponse response, String name, String value, String domain, int seconds) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath("/");
		if (domain != null) cookie.setDomain(domain);
		cookie.setMaxAge(seconds);
		response.addCookie(cookie);
	}
}
