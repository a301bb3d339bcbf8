/*
 * Decodes a byte array with a named charset and turns an unsupported charset name into an
 * unchecked RuntimeException that keeps the cause.
 */
package jp.telravan.parse;

import java.io.UnsupportedEncodingException;

public class StringCodec {
	public static String decode(byte[] b, String charset) {
		try {
			return new String(b, charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Unsupported encoding: " + charset, e);
		}
	}
}
