package jp.obmeno.sdk;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Fetches the device's advertising id through Google Play services' ad-id client, where the app ships it.
 */
public final class AdIdFetcher {

	private static final String CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
	private static String adId = "";

	public interface Listener {

		void onAdIdFetched(String adId, boolean isLimitAdTracking);
	}

	/** whether this app can ask for the advertising id at all */
	public static boolean isAvailable() {
		try {
			Class.forName(CLIENT);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/** the advertising id once fetched, else "" */
	public static String getAdId() {
		return adId;
	}

	/** asks for the id in the background and tells the listener; does nothing where the client is missing */
	public static void fetch(final Context context, final Listener listener) {
		if(!isAvailable()) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Method getInfo = Class.forName(CLIENT).getMethod("getAdvertisingIdInfo", Context.class);
					Object info = getInfo.invoke(null, context);
					String id = (String) info.getClass().getMethod("getId").invoke(info);
					boolean limited = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
					if(id != null) {
						adId = id;
					}
					listener.onAdIdFetched(id, limited);
				} catch (Throwable e) {
					;
				}
			}
		}).start();
	}
}
