/*
 * Inflates a whole zlib buffer with no size limit, in 4 KB chunks, stopping when inflate returns
 * 0. end() in finally frees the inflater even when a DataFormatException escapes.
 */
package jp.telravan.parse;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * ZLIB関連のutility
 */
public class ZlibUtil {
	
	public static byte[] inflate(byte[] buf) throws DataFormatException {
		Inflater decompresser = new Inflater();
		decompresser.setInput(buf, 0, buf.length);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int count = 0;
			while ((count = decompresser.inflate(buffer)) > 0) {
				bos.write(buffer, 0, count);
			}
		} finally {
			decompresser.end();
		}
		return bos.toByteArray();
	}
}
