/*
 * Splits URL query strings and fragments into name/value pairs and checks URL schemes before a URL
 * is loaded. parseQueryString returns an ordered list from URLEncodedUtils. parseUrlToBundle fills
 * an Android Bundle from both the query and the fragment using its own splitter. isAllowedUrl and
 * isNotFileUrl both parse with Uri.parse and judge only the lower-cased scheme.
 */
package com.ralnevan.android.utils;

import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Utilities for processing URL.
 * 
 */
public final class UrlUtils {
    
    /**
     * Prefixes a placeholder host so URLEncodedUtils can read the query from a full URI. A query
     * that URI rejects, such as "a=b c" with its space, yields an empty list instead of an
     * exception.
     */
    public static List<NameValuePair> parseQueryString(String query)
    {
        URI uri = null;
        try {
            uri = new URI("http://localhost/?" + query);
        } catch (URISyntaxException e) {
            Logger.e("UrlUtils", "parseQueryString error", e);
            return new ArrayList<NameValuePair>();
        }
        
        return URLEncodedUtils.parse(uri, "UTF-8");
    }

    public static Bundle parseUrlToBundle(String url) {
        // the "ngcore" scheme is parsed as "http"
        url = url.replaceFirst("^ngcore:", "http:");
        
        Bundle parameters;
        try {
            URL u = new URL(url);
            parameters = parseQuery(u.getQuery());
            parameters.putAll(parseQuery(u.getRef()));
        } catch (MalformedURLException e) {
            parameters = new Bundle();
        }
        return parameters;
    }

    /**
     * Splits on "&" and then at the first "=" only. So "a=b=c" maps a to "b=c", and a bare "flag"
     * maps to "". A repeated key overwrites the earlier value in the Bundle.
     */
    private static Bundle parseQuery(String query) {
        Bundle b = new Bundle();
        if (query != null) {
            String[] parameters = query.split("&");
            for (String parameter : parameters) {
                String[] keyValue = parameter.split("=", 2);
                try {
                    if (keyValue.length == 2) {
                        b.putString(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
                    } else if (keyValue.length == 1) {
                        b.putString(URLDecoder.decode(keyValue[0], "UTF-8"), "");
                    }
                } catch (UnsupportedEncodingException e) {
                    Logger.e("UrlUtils", "could not decode URL(s).", e);
                }
            }
        }
        return b;
    }

    /**
     * check whether protocol is suitable.
     *
     * @param url
     * @return true if the url is allowed to load.
     */
    public static boolean isAllowedUrl(String url) {
        // A null url returns false. A URL with no scheme, such as a relative path, passes. When a
        // scheme is present, only http, https and javascript are accepted, in any letter case.
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (NullPointerException e) {
            Logger.i("UrlUtils", "null url:", e);
            return false;
        }
        if (uri == null) {
            Logger.i("UrlUtils", "null url:" + url);
            return false;
        }
        String protocol = uri.getScheme();
        if (protocol != null) {
            protocol = protocol.toLowerCase();
            if (!("http".equals(protocol) || "https".equals(protocol) || "javascript".equals(protocol))) {
                Logger.i("UrlUtils", "Unexpected protocol:" + protocol);
                return false;
            }
        }
        return true;
    }

    /**
     * check whether protocol is not file
     *
     * @param url
     * @return true if the url is not "file://..." format.
     */
    public static boolean isNotFileUrl(String url) {
        // Only a "file" scheme, in any letter case, is refused, apart from null input. A missing
        // scheme or any other scheme returns true.
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (NullPointerException e) {
            Logger.i("UrlUtils", "null url:", e);
            return false;
        }
        if (uri == null) {
            Logger.i("UrlUtils", "null url:" + url);
            return false;
        }
        String protocol = uri.getScheme();
        if (protocol != null) {
            protocol = protocol.toLowerCase();
            if ("file".equals(protocol)) {
                Logger.i("UrlUtils", "Unexpected protocol:" + protocol);
                return false;
            }
        }
        return true;
    }

}
