/*
 * The same encrypted single-cookie store as SafeCookie, but without an embedded lifetime. Pairs
 * live in _map and are serialized as comma-joined key=value pieces. The result is AES-encrypted
 * with the configured admin key, Base64-encoded and written as cookie p. Each set passes its own
 * lifetime to the cookie writer, or -1 when none is given, and get decrypts p again before each
 * lookup.
 */
package com.lorvafen.stone.security;

import com.lorvafen.stone.common.Config;
import com.lorvafen.stone.utils.Utils;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecretCookie {

    private String secretKey = "SECRET_KEY_HERE!";
    private HttpServletRequest request;
    private HttpServletResponse response;
    private Hashtable<String, String> _map = new Hashtable<String, String>();
    private String p = "";

    /**
     * The key and p must both be set before decode, which fills _map from the request's cookie. A
     * p that fails to decrypt throws SecurityException out of the constructor.
     */
    public SecretCookie(HttpServletRequest request, HttpServletResponse response) {
        this.secretKey = Config.get("security.key.admin");
        this.request = request;
        this.response = response;
        this.p = Utils.getCookie(this.request, "p");
        this.decode();
    }

    public void set(String key, String value) {
        _map.put(key, value);
        encode(null,-1);
    }
    
    /**
     * Every set re-encrypts the whole map, so the given lifetime applies to all stored pairs, not
     * just this one.
     */
    public void set(String key, String value, int seconds) {
        _map.put(key, value);
        encode(null,seconds);
    }

    public void set(String key, String value, String domain, int seconds) {
        _map.put(key, value);
        encode(domain,seconds);
    }

    public String get(String key) {
        return get(key, "");
    }

    public String get(String key, String value) {
        this.decode();

        if (_map.get(key) == null) {
            return value;
        } else {
            return _map.get(key);
        }
    }

    public void flush() {
        _map.clear();
        this.p = "";
        Utils.setCookie(this.response, "p", "");
    }

    @Override
    public String toString() {
        return _map.toString();
    }

    /*
     * p 값을 복호화 해서 개별 _map에 key, val 값을  넣는다.   ex> key=val,key=val
     */
    private void decode() {
        if (this.p.equals("")) {
            return;
        }

        byte[] bytesAES = Base64.decodeByte(this.p);
        String decoded = null;

        try {
            decoded = AES.decode(bytesAES, this.secretKey.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            throw new SecurityException("\ubcf5\ud638\ud654 \uc911\uc5d0 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.");
        }

        // Limit -1 keeps empty trailing values. A piece with no = is appended back onto the
        // previous value with its comma, so "k=a,b,n=1" gives k="a,b".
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

    private void encode(String domain, int seconds) {
        Enumeration<String> e = _map.keys();
        String key;
        String s = "";
        String arg;
        boolean isFirst = true;

        // Hashtable order is unspecified, so identical maps may serialize in different orders.
        while (e.hasMoreElements()) {
            key = e.nextElement();

            arg = key + "=" + _map.get(key);
            s += (isFirst ? "" : ",") + arg;

            isFirst = false;
        }
        
        byte[] bytes = null;

        try {
            bytes = AES.encode(s, this.secretKey.getBytes());
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new SecurityException("\uc554\ud638\ud654 \uc911\uc5d0 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.");
        }

        // Updating p here lets a later get on this object decode what was just written.
        this.p = Base64.encodeByte(bytes);
        Utils.setCookie(this.response, "p", this.p, domain, seconds);
    }

    public static String getCookie(HttpServletRequest request, String key) throws Exception {
        return getCookie(request, key, "");
    }

    /**
     * Builds a throwaway instance with no response, used here only for reading.
     */
    public static String getCookie(HttpServletRequest request, String key, String val) throws Exception {
        SecretCookie sCookie = new SecretCookie(request, null);
        return sCookie.get(key, val);
    }

    public static void setCookie(HttpServletResponse response, String key, String val) throws Exception {
        SecretCookie sCookie = new SecretCookie(null, response);
        sCookie.set(key, val);
    }

}
