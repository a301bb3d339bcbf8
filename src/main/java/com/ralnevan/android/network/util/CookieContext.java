/*
 * The name the login controller uses for PersistentCookieStore when it hands the web view's
 * cookies to an HttpClient: setCookies takes a Cookie header for a domain.
 */
package com.ralnevan.android.network.util;

import android.content.Context;

public final class CookieContext extends PersistentCookieStore {

    public CookieContext(Context context) {
        super(context);
    }

    public void setCookies(String domain, String cookieHeader) {
        if (cookieHeader != null) {
            addCookiesFromHeader(domain, cookieHeader);
        }
    }
}
