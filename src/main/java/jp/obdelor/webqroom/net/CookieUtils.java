/*
 * Builds and parses cookies for both the WebView CookieManager and an Apache HttpClient
 * CookieStore. buildCookieString makes "name=value" with an optional UTC expires attribute, and
 * clearCookie uses it with an epoch expiry to expire a named cookie in the WebView. clearCookie
 * also adds a matching empty, epoch-expired cookie to the store. parseSetCookies turns a header
 * into name/value cookies scoped to the URL's host and path.
 */
package jp.obdelor.webqroom.net;

import android.net.Uri;
import android.webkit.CookieManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class CookieUtils {

    /**
     * Locale.US keeps day and month names in English on any device locale, and the static block
     * fixes the zone to UTC so "zzz" prints UTC.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static String formatDate(Date date) {
        return DATE_FORMAT.format(date);
    }

    public static String toHeaderString(Cookie cookie) {
        return buildCookieString(
                cookie.getName(), cookie.getValue(), cookie.getExpiryDate());
    }


    public static String buildCookieString(
            String name, String value, Date expires) {
        StringBuilder builder = new StringBuilder();

        // Example: ("sid", "abc", null) gives "sid=abc"; with new Date(0) it gives "sid=abc;
        // expires=Thu, 01 Jan 1970 00:00:00 UTC".
        builder.append(name).append("=").append(value);
        if (expires != null) {
            builder.append("; expires=").append(formatDate(expires));
        }
        return builder.toString();
    }

    public static void clearCookie(
            CookieManager cookieManager, CookieStore store,
            String url, String name) {
        if (cookieManager != null) {
            // Date(0) is the epoch, so the cookie is already expired when set and the WebView
            // drops it.
            cookieManager.setCookie(url, buildCookieString(name, "", new Date(0)));
        }

        // Either target may be null and is then skipped; the store copy uses the URL's host and
        // the root path.
        if (store != null) {
            store.addCookie(newCookieWithDefaultPath(
                    Uri.parse(url).getHost(), name, "", new Date(0)));
        }
    }

    public static Cookie newCookieWithDefaultPath(
            String domain, String name, String value, Date expiryDate) {
        return newCookie(domain, "/", name, value, expiryDate);
    }

    public static Cookie newCookie(String domain, String path,
            String name, String value, Date expiryDate) {
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setDomain(domain);
        cookie.setPath(path);
        cookie.setExpiryDate(expiryDate);
        return cookie;
    }

    public static List<Cookie> parseSetCookies(
            String header, String url, long requestTime) {
        Uri uri = Uri.parse(url);
        String domain = uri.getHost();
        String path = uri.getPath();
        // Every cookie parsed here gets the request time itself as its expiry date.
        Date expiryDate = new Date(requestTime);

        List<Cookie> cookies = new ArrayList<Cookie>();
        // Each ';' segment containing '=' becomes a cookie, splitting at the first '=', so "k=a=b"
        // yields value "a=b". Segments without '=' are dropped. Example: "a=1; Path=/x; Secure"
        // yields cookies a=1 and Path=/x.
        for (String cookiePair : header.split(";")) {
            int delim = cookiePair.indexOf("=");
            if (0 <= delim) {
                String name = cookiePair.substring(0, delim).trim();
                String value = cookiePair.substring(delim + 1).trim();
                cookies.add(newCookie(domain, path, name, value, expiryDate));
            }
        }
        return cookies;
    }

}
