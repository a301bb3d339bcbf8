/*
 * Quotes strings for display and joins relative URLs onto a base.
 */
package jp.telravan.player.util;

public class StringUtils {

	public static String quote(final String s) {
		return (s == null) ? "null" : ("\"" + s.replace("\"", "\\\"") + "\"");
	}

	public static String resolveUrl(final String url, final String baseUrl) {
		String resolvedUrl = url;
		if (resolvedUrl != null) {
			// With base B, "a.png" and "/a.png" both become "B/a.png"; javascript: URLs and
			// anything containing "://" pass unchanged, as does null.
			if (!resolvedUrl.startsWith("javascript:")
					&& (resolvedUrl.indexOf("://") < 0)) {
				if (resolvedUrl.startsWith("/")) {
					resolvedUrl = baseUrl + resolvedUrl;
				} else {
					resolvedUrl = baseUrl + "/" + resolvedUrl;
				}
			}
		}
		return resolvedUrl;
	}

}
