/*
 * Keeps key/value pairs in one cookie named p, encrypted with AES under the configured admin key
 * and then Base64-encoded. Construction reads p and decrypts it into _map. Each set re-serializes
 * the whole map as comma-joined key=value pieces, re-encrypts it and writes p again. The cookie
 * lifetime travels inside the payload as safeCookieExpiry, so later requests can recover it.
 */
package com.lorvafen.stone.security;

import com.lorvafen.stone.common.Config;
import com.lorvafen.stone.utils.Utils;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Title: 보안 쿠키(SafeCookie)
 * </p>
 * <p>
 * Description: 쿠키 정보를 AES로 암호화한 뒤 Base64로 인코딩하여 저장하는
 * 쿠키 정보이다. 주요 함수엔 getCookie(request, key)와 setCookie(response, key, val)이 있다.
 * p값에 암호화된 정보 담아지며, 사이즈는 4k이하 임을 유의한다.
 * </p>
 */
public class SafeCookie {
	private String secretKey = "SECRET_KEY_HERE!";
	private HttpServletRequest request;
	private HttpServletResponse response;
	private Hashtable<String, String> _map = new Hashtable<String, String>();
	private String p = "";
	/**
	 * Set in initialize from the argument or from the stored payload value, then used by every
	 * set.
	 */
	private int expiry = -1;

	public SafeCookie(HttpServletRequest request, HttpServletResponse response) {
		initialize(request, response);
	}
	
	public SafeCookie(HttpServletRequest request, HttpServletResponse response, int expiry) {
		initialize(request, response, expiry);
	}
	
	public void setExpiry(int expiry) {
		this.expiry = expiry;
	}


	private void initialize(HttpServletRequest request, HttpServletResponse response) {
		initialize(request, response, -1);
	}
	
	/**
	 * p must be read and decoded before getMaxAge runs, because getMaxAge looks up
	 * safeCookieExpiry in _map. A negative expiry argument means the stored value is reused.
	 */
	private void initialize(HttpServletRequest request, HttpServletResponse response, int expiry) {
		secretKey = Config.get("security.key.admin");
		this.request = request;
		this.response = response;
		p = Utils.getCookie(this.request, "p");
		decode();
		if (expiry < 0) {
			this.expiry = getMaxAge(request, response);
		} else {
			this.expiry =  expiry;
		}
	}
	
	/**
	 * Returns the stored safeCookieExpiry only when the request carries a p cookie and that value
	 * parses as an int, otherwise -1. A null cookie array is caught as NullPointerException and
	 * also yields -1.
	 */
	public int getMaxAge(HttpServletRequest request, HttpServletResponse response) {
		int ex = -1;
		try {
			Cookie [] cookies = request.getCookies();
			for (int i =0;i<cookies.length;i++){
				if (cookies[i].getName().equals("p")){
					if (_map.containsKey("safeCookieExpiry")) {
						try {
							ex = Integer.parseInt(_map.get("safeCookieExpiry"));
						} catch (Exception e) {
						}
						return ex;
					}
					return ex;
				}
			}
		}
		catch (NullPointerException e) {
		}
		
		return ex;
		
	}

	/*
	 * 값에 쉼표(,)가 있어도 되지만, 쉼표 뒤 조각에 = 가 있으면 decode 시 구분자로 처리된다.
	 */
	public void set(String key, String value) {
		set(key, value, null);
	}
	
	public void set(String key, String value, String domain) {
		_map.put(key, value);
		encode(domain, expiry);
	}

	public String get(String key) {
		return get(key, "");
	}

	public String get(String key, String value) {
		decode();

		if (_map.get(key) == null) {
			return value;
		} else {
			return _map.get(key);
		}
	}

	public void flush() {
		_map.clear();
		p = "";
		Utils.setCookie(response, "p", "");
	}

	@Override
	public String toString() {
		return _map.toString();
	}

	/*
	 * p 값을 복호화 해서 개별 _map에 key, val 값을  넣는다.   ex> key=val,key=val
	 */
	private void decode() {
		if (p.equals("")) { return; }
		
		byte[] bytesAES = Base64.decodeByte(p);
		String decoded = null;
		
		try {
			decoded = AES.decode(bytesAES, secretKey.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			throw new SecurityException("\ubcf5\ud638\ud654 \uc911\uc5d0 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.");
		}

		// Limit -1 keeps trailing empty strings, so a key with an empty value survives. For
		// example "k=a,b,n=1" splits into three pieces, and the loop rebuilds k="a,b" and n="1".
		String[] args = decoded.split(",", -1);
		String key = null;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			int idx = arg.indexOf("=");
			if (idx == -1 && key != null) { // 값에 들어 있던 쉼표 뒤의 나머지
				_map.put(key, _map.get(key) + "," + arg);
				continue;
			}
			// Reached with idx -1 only for a first piece that has no =, where substring throws
			// StringIndexOutOfBoundsException.
			key = arg.substring(0, idx);
			String value = arg.substring(idx + 1);

			_map.put(key, value);
		}		
		
	}

	private void encode(String domain, int expiry) {
		// Hashtable gives no fixed key order, so the serialized string, and thus the cookie, can
		// differ between calls with the same map.
		Enumeration<String> e = _map.keys();
		String key;
		String s = "";
		String arg;
		boolean isFirst = true;

		while (e.hasMoreElements()) {
			key = e.nextElement();

			arg = key + "=" + _map.get(key);
			s += (isFirst ? "" : ",") + arg;

			isFirst = false;
		}
		
		// Only a positive expiry or exactly -1 is embedded. With 0 or any other negative value, an
		// existing safeCookieExpiry entry stays in the payload as it was.
		if(expiry > 0 || expiry == -1){
			if (!_map.containsKey("safeCookieExpiry")) {
				s += (isFirst ? "" : ",") + "safeCookieExpiry=" + expiry;
			} else if (_map.containsKey("safeCookieExpiry") && "".equals(_map.get("safeCookieExpiry"))){  //값이 비어있을때
				s = s.replaceAll("safeCookieExpiry=,", "");
				s = s.replaceAll(",safeCookieExpiry=", "");
				s += (isFirst ? "" : ",") + "safeCookieExpiry=" + expiry;
			} else {
				// Removes the old entry together with its comma on either side, then appends the
				// new one. For example "a=1,safeCookieExpiry=3600" with expiry 600 becomes
				// "a=1,safeCookieExpiry=600". The regex is built from the stored value.
				s = s.replaceAll(",safeCookieExpiry=" + _map.get("safeCookieExpiry"), "");
				s = s.replaceAll("safeCookieExpiry=" + _map.get("safeCookieExpiry") + ",", "");
				s += (isFirst ? "" : ",") + "safeCookieExpiry=" + expiry;
			}
		}
		
		byte[] bytes = null;
		
		try {
			bytes = AES.encode(s, secretKey.getBytes());
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new SecurityException("\uc554\ud638\ud654 \uc911\uc5d0 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.");
		}
		
		p = Base64.encodeByte(bytes);
		Utils.setCookie(response, "p", p, domain, expiry);
	}

	public static String getCookie(HttpServletRequest request, String key) throws Exception {
		return getCookie(request, key, "");
	}

	public static String getCookie(HttpServletRequest request, String key, String val) throws Exception {
		SafeCookie sCookie = new SafeCookie(request, null);
		return sCookie.get(key, val);
	}

	public static void setCookie(HttpServletResponse response, String key, String val) throws Exception {
		SafeCookie sCookie = new SafeCookie(null, response);
		sCookie.set(key, val);
	}

}
