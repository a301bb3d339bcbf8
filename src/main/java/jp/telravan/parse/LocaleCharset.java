/*
 * Chooses a text encoding name once, at construction, from the default locale. Korean and Chinese
 * locales map to a table entry if the runtime supports that charset; every other locale keeps
 * Windows-31J.
 */
package jp.telravan.parse;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleCharset {
	
	private static final Map<String, String> LOCALE_CHARSETS;
	
	static {
		Map<String, String> map = new HashMap<String, String>();
		// ko
		map.put(Locale.KOREA.toString(), "EUC-KR");
		map.put(Locale.KOREAN.toString(), "EUC-KR");
		// zh, zh-tw
		map.put(Locale.CHINA.toString(), "GBK");
		map.put(Locale.CHINESE.toString(), "GBK");
		map.put(Locale.TAIWAN.toString(), "Big5");
		map.put(Locale.TRADITIONAL_CHINESE.toString(), "Big5");
		LOCALE_CHARSETS = Collections.unmodifiableMap(map);
	}
	
	public String charset;
	
	public LocaleCharset() {
		// default
		charset = "Windows-31J";
		
		Locale locale = Locale.getDefault();
		
		// support the platform charset
		String charset = LOCALE_CHARSETS.get(locale.toString());
		if (charset != null && Charset.isSupported(charset)) {
			this.charset = charset;
		}
	}
}
