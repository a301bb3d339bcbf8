/*
 * Keeps HttpClient cookies in memory in a concurrent map keyed by cookie name and mirrors them
 * into SharedPreferences so they survive restarts. The "names" preference holds the comma-joined
 * names, and each cookie is stored under "ralnevan_cookie_" plus its name as an upper-case hex
 * string of its Java-serialized SerializableCookie. The constructor reloads every name listed,
 * skips entries that cannot be decoded and drops expired ones. Every change updates the map first,
 * then rewrites "names" from the map's keys before committing.
 */
package com.ralnevan.android.network.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * A persistent cookie store which implements the Apache HttpClient CookieStore interface. Cookies are stored and will
 * persist on the user's device between application sessions since they are backed by SharedPreferences. Objects for all
 * Cookies are instantiated in the constructor and the cookie store is fully usable after instantiation.
 */
public class PersistentCookieStore implements CookieStore {

    private final SharedPreferences prefs;
    /**
     * Keyed by name alone, so cookies with the same name but a different domain or path replace
     * one another.
     */
    private final ConcurrentHashMap<String, Cookie> cookies;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("CookiePrefsFile", 0);
        cookies = new ConcurrentHashMap<String, Cookie>();

        // Load any previously stored cookies into the store
        String storedCookieNames = prefs.getString("names", null);
        if (storedCookieNames != null) {
            // TextUtils.split recovers the names written by TextUtils.join; once loading is done,
            // cookies that have already expired are dropped from the map and the preferences.
            String[] cookieNames = TextUtils.split(storedCookieNames, ",");
            for (String name : cookieNames) {
                String encodedCookie = prefs.getString("ralnevan_cookie_" + name, null);
                if (encodedCookie != null) {
                    Cookie decodedCookie = deserializeCookie(encodedCookie);
                    if (decodedCookie != null) {
                        cookies.put(name, decodedCookie);
                    }
                }
            }

            // clear expired cookies
            clearExpired(new Date());
        }
    }

    /**
     * Adds a cookie and persists it.
     */
    @Override
    public final void addCookie(Cookie cookie) {
        String name = cookie.getName();

        // An already expired cookie removes any stored cookie of that name from the map instead of
        // being added.
        if (!cookie.isExpired(new Date())) {
            cookies.put(name, cookie);
        } else {
            cookies.remove(name);
        }

        // Save cookie into persistent store
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("names", TextUtils.join(",", cookies.keySet()));
        editor.putString("ralnevan_cookie_" + name, serializeCookie(new SerializableCookie(cookie)));
        editor.commit();
    }

    /**
     * Adds cookies from a header.
     */
    public final void addCookiesFromHeader(String domain, String cookiesString) {
        SharedPreferences.Editor editor = prefs.edit();

        // need to parse cookiesString
        for (String cookieString : cookiesString.split(";")) {
            // Each ';'-separated piece is split at its first '='; pieces without one, such as
            // "Secure", are skipped, and "a=b=c" gives key a and value "b=c".
            final String[] keyValuePair = cookieString.trim().split("=", 2);
            if (keyValuePair.length > 1) {
                final String cookieKey = keyValuePair[0];
                final String cookieVal = keyValuePair[1];

                // These cookies get no expiry date, so isExpired is false for them and they are
                // always kept; the domain is the one passed in and the path is root.
                BasicClientCookie cookie = new BasicClientCookie(cookieKey, cookieVal);

                // basic setup
                cookie.setDomain(domain);
                cookie.setPath("/");

                String name = cookie.getName();
                // Save cookie into persistent store
                if (!cookie.isExpired(new Date())) {
                    cookies.put(name, cookie);
                } else {
                    cookies.remove(name);
                }
                editor.putString("names", TextUtils.join(",", cookies.keySet()));
                editor.putString("ralnevan_cookie_" + cookieKey, serializeCookie(new SerializableCookie(cookie)));
            }
        }
        // All cookies from one header are written with a single commit.
        editor.commit();
    }

    /**
     * Clear all stored cookies.
     */
    public final void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String name : cookies.keySet()) {
            editor.remove("ralnevan_cookie_" + name);
        }
        cookies.clear();
        // Removing "names" is what keeps the constructor from reloading any cookie on the next
        // start.
        editor.remove("names");
        editor.commit();
    }

    /**
     * Clear expired stored cookies.
     */
    public final boolean clearExpired(Date date) {
        boolean clearedAny = false;
        SharedPreferences.Editor editor = prefs.edit();
        // Removing from a ConcurrentHashMap while iterating its entry set does not throw, so
        // expired entries can be dropped in the same pass.
        for (Map.Entry<String, Cookie> entry : cookies.entrySet()) {
            String name = entry.getKey();
            Cookie cookie = entry.getValue();
            if (cookie.isExpired(date)) {
                cookies.remove(name);
                editor.remove("ralnevan_cookie_" + name);
                clearedAny = true;
            }
        }
        // "names" is rewritten only when something was removed; the result tells the caller
        // whether any cookie expired.
        if (clearedAny) {
            editor.putString("names", TextUtils.join(",", cookies.keySet()));
        }
        editor.commit();
        return clearedAny;
    }

    @Override
    public final List<Cookie> getCookies() {
        // Returns a copy, so callers can change the list without touching the store.
        return new ArrayList<Cookie>(cookies.values());
    }

    /**
     * Serializes Cookie object into String
     * 
     * @param cookie cookie to be encoded
     * @return cookie encoded as String
     */
    private static String serializeCookie(SerializableCookie cookie) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(os);
            outputStream.writeObject(cookie);
        } catch (Exception e) {
            // A serialization failure yields null instead of a hex string.
            return null;
        }

        return toHex(os.toByteArray());
    }

    /**
     * Returns cookie decoded from cookie string
     * 
     * @param cookieString string of cookie as returned from serializeCookie method
     * @return decoded cookie or null if exception occured
     */
    private static Cookie deserializeCookie(String cookieString) {
        int length = cookieString.length();
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            // Each pair of hex digits becomes one byte, high digit first; for example, "4F" gives
            // (4 << 4) + 15 = 79.
            bytes[i / 2] = (byte) ((Character.digit(cookieString.charAt(i), 16) << 4) + Character.digit(cookieString.charAt(i + 1), 16));
        }

        ByteArrayInputStream is = new ByteArrayInputStream(bytes);
        Cookie cookie = null;
        try {
            ObjectInputStream ois = new ObjectInputStream(is);
            cookie = ((SerializableCookie) ois.readObject()).getCookie();
        } catch (Exception e) {
            // Any read or cast failure is printed and null is returned, and the constructor skips
            // null results.
            e.printStackTrace();
        }

        return cookie;
    }

    /**
     * Using some super basic byte array &lt;-&gt; hex conversions so we don't have to rely on any large Base64
     * libraries.
     * 
     * @param array byte array to be converted
     * @return string containing hex values
     */
    private static String toHex(byte[] array) {
        StringBuffer b = new StringBuffer(array.length * 2);
        for (byte element : array) {
            int v = element & 0xFF;
            // Values below 16 get a leading zero so every byte takes exactly two digits: byte 10
            // gives "0A", and byte -1 becomes 255, giving "FF".
            if (v < 16) {
                b.append('0');
            }
            b.append(Integer.toHexString(v));
        }
        return b.toString().toUpperCase();
    }
}
