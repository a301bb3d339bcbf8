/*
 * Holds static helpers for hex SHA-1 digests, URL-encoded formatting, a storage write probe, empty
 * checks and URL host extraction, plus a one-shot background lookup of an attribution ID from a
 * content provider, which callers poll through fetchAdvertisingId until advertisingId is filled.
 */
package jp.obmeno.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.MessageFormat;

import jp.ad.sdk.core.tracking.send.StringUtils;

public final class AttributionHelper implements SdkConstants {

	/**
	 * Volatile because the fetcher thread writes it while callers on other threads read it.
	 */
	public static volatile String advertisingId = "";
	public static final Uri attributionUri = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
	public static Thread fetchThread = null;

	public static String getAdvertisingId() {
		return advertisingId;
	}

	/**
	 * Synchronized so concurrent first calls start one thread; once fetchThread is set, calls just
	 * return the current value, which stays empty unless the lookup stores one.
	 */
	public static synchronized String fetchAdvertisingId(Context context) {
		if(context == null) {
			return null;
		} else if(StringUtils.isEmpty(advertisingId) && fetchThread == null) {
			fetchThread = new Thread(new AttributionHelper.AttributionFetcher(context));
			fetchThread.start();
			return "";
		} else {
			return advertisingId;
		}
	}

	private static String hexDigest(String input, String algorithm) {
		StringBuffer sb = new StringBuffer();

		try {
			MessageDigest messageDigest = MessageDigest.getInstance(algorithm);

			messageDigest.update(input.getBytes());
			byte[] result = messageDigest.digest();

			for (int i = 0; i < result.length; ++i) {
				// Bytes are signed, so -1 becomes 255 here and is written as "ff"; 10 gives "0a",
				// always two digits per byte.
				int digestInt = result[i];

				if (digestInt < 0) {
					digestInt += 256;
				}

				sb.append("0123456789abcdef".charAt(digestInt / 16));
				sb.append("0123456789abcdef".charAt(digestInt % 16));
			}
		} catch (Exception e) {}

		return sb.toString();
	}

	public static String sha1(String input) {
		return hexDigest(input, "SHA-1");
	}

	public static String formatEncoded(String pattern, String[] argArray) {
		int i = 0;
		// Encodes each argument in place, changing the caller's array, before the placeholders are
		// filled; "Pixel 3" becomes "Pixel+3", so pattern "x/{0}" yields "x/Pixel+3".
		for(String arg; i < argArray.length; argArray[i++] = URLEncoder.encode(arg)) {
			arg = argArray[i];
		}
		MessageFormat format = new MessageFormat(pattern);
		return format.format(argArray);
	}

	public static boolean probeWritable(Context context) {
		boolean writable = true;
		boolean notWritable = false;

		try {
			// A successful open alone makes the result true; the finally block deletes the probe
			// file on both paths.
			context.openFileOutput("__OBMENO_DUMMY__", 0);
			return writable;
		} catch (Exception e) {
			;
		} finally {
			try {
				context.deleteFile("__OBMENO_DUMMY__");
			} catch (Exception e) {
				;
			}

		}

		return notWritable;
	}

	public static boolean isEmpty(final String s) {
		boolean empty = false;
		if(s == null) {
			empty = true;
		} else {
			if(s.length() == 0) {
				empty = true;
			}
		}
		return empty;
	}

	public static String extractHost(String url) {
		String host = null;
		if(isEmpty(url)) {
			return host;
		} else {
			int schemeIndex = url.indexOf("://");
			if(schemeIndex >= 0) {
				int hostStart = schemeIndex + "://".length();
				int pathIndex = url.indexOf("/", hostStart);
				if(pathIndex > 0) {
					host = url.substring(hostStart, pathIndex);
				} else {
					int length = url.length();
					host = url.substring(hostStart, length);
				}
			} else {
				// without a scheme the input is returned unchanged
				host = url;
			}

			return host;
		}
	}

	private static final class AttributionFetcher implements Runnable {

		private Context context = null;

		public AttributionFetcher(Context context) {
			this.context = context;
		}

		@Override
		public final void run() {
			Cursor cursor = null;

			try {
				ContentResolver resolver = this.context.getContentResolver();
				String[] projection = new String[]{"aid"};
				// A null cursor, an empty result or any exception leaves advertisingId unchanged,
				// so callers keep seeing its earlier value.
				Cursor queried = resolver.query(AttributionHelper.attributionUri, projection, null, null, null);
				cursor = queried;
				if(queried == null) {
					return;
				} else {
					if(!cursor.moveToFirst()) {
						return;
					} else {
						String attributionId = cursor.getString(cursor.getColumnIndex("aid"));
						AttributionHelper.advertisingId = attributionId;
					}
				}
			} catch (Exception e) {
				;
			} finally {
				if(cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
						;
					}
				}

			}

		}
	}
}
