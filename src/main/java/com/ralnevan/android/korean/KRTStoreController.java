/*
 * Forwards SDK lifecycle and purchase calls to an implementation class named by a string and
 * loaded at run time through the current activity's class loader. The singleton is built on first
 * use. Its constructor fetches the implementation instance through a static getInstance, and each
 * later call looks up the public method of the same name and invokes it by reflection. Nothing
 * here throws on a missing or failing implementation: problems are logged, and purchaseItem also
 * reports them to its callback as a 503 error. Static helpers expose SDK services such as
 * configuration, the callback registry, text and logging to the implementation.
 */
package com.ralnevan.android.korean;

import android.app.Activity;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.PlatformPlugin;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.Text;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class KRTStoreController implements PlatformPlugin {

	private static String TAG = "KRTStoreController";

	/**
	 * Built lazily by getInstance and reused afterwards, so the implementation is loaded at most
	 * once per created instance.
	 */
	private static KRTStoreController instance = null;

	/**
	 * Stays null when the class, its getInstance method or that call is unavailable, or when
	 * getInstance returns null; every forwarding method checks it first.
	 */
	private Object impl = null;
	/**
	 * May be set even when impl is null, if the class loaded but getInstance could not be used.
	 */
	private Class<?> implClass = null;

	public static KRTStoreController getInstance() {
		if (instance == null)
			instance = new KRTStoreController();
		
		return instance;
	}
	
	private KRTStoreController() {
		// The first getInstance call must come after ActivityStorage holds a current activity,
		// because that activity's class loader resolves the implementation.
		ClassLoader loader = ActivityStorage.getInstance().getCurrentActivity().getClassLoader();
		
		try {
			this.implClass = loader.loadClass("com.ralnevan.android.kr.KRTStoreControllerImpl");
		} catch (ClassNotFoundException e) {
			// Only logged: with implClass still null the lookup block is skipped and every later
			// call returns early.
			Logger.error(TAG, "Implementation class is not found.", e);
		}
	
		Method m = null;
		if (this.implClass != null) {
			try {
				// Needs a public, static, no-argument getInstance on the implementation; an
				// instance method fails at invoke(null) and is logged below.
				m = this.implClass.getMethod("getInstance");
			} catch (Exception e) {
				Logger.error(TAG, "cannot get \"getInstance\" method.", e);
				return;
			}

			try {
				this.impl = m.invoke(null);
			} catch (Exception e) {
				Logger.error(TAG, "cannot invoke \"getInstance\" method.", e);
			}			
		}
	}
	
	private boolean hasImpl() {
		return (this.impl != null);
	}
	
	@Override
	public void initialize(Activity activity) {
		// Without an implementation this only logs, so initialization silently does nothing for
		// the caller.
		if (!hasImpl()) {
			Logger.error(TAG, "There is no impl at initialize()");
			return;
		}
		
		Method m = null;
		try {
			// Looked up on each call; the implementation must declare a public initialize taking
			// exactly an Activity.
			m = this.implClass.getMethod("initialize", Activity.class);
		} catch (Exception e) {
			Logger.error(TAG, "cannot get \"initialize\" method.", e);
			return;
		}

		try {
			// Errors raised inside the implementation come back wrapped in
			// InvocationTargetException and end here as a log entry.
			m.invoke(this.impl, activity);
		} catch (Exception e) {
			Logger.error(TAG, "cannot invoke \"initialize\" method.", e);
		}
	}

	public void onRestart() {
		if (!hasImpl()) {
			Logger.error(TAG, "There is no impl at onRestart()");
			return;
		}
		
		Method m = null;
		try {
			m = this.implClass.getMethod("onRestart");
		} catch (Exception e) {
			Logger.error(TAG, "cannot get \"onRestart\" method.", e);
			return;
		}

		try {
			m.invoke(this.impl);
		} catch (Exception e) {
			Logger.error(TAG, "cannot invoke \"onRestart\" method.", e);
		}
	}

	public void onStop() {
		if (!hasImpl()) {
			Logger.error(TAG, "There is no impl at onStop()");
			return;
		}
		
		Method m = null;
		try {
			m = this.implClass.getMethod("onStop");
		} catch (Exception e) {
			Logger.error(TAG, "cannot get \"onStop\" method.", e);
			return;
		}

		try {
			m.invoke(this.impl);
		} catch (Exception e) {
			Logger.error(TAG, "cannot invoke \"onStop\" method.", e);
		}
	}

	/**
	 * Forwards all seven arguments unchanged. Each caught failure calls onError with code 503 when
	 * the callback is non-null; a null callback leaves failures visible only in the log.
	 */
	public void purchaseItem(String appId, String productId, String transactionId, String price, String bpIp, int bpPort, OnPurchaseComplete onPurchaseComplete) {
		if (!hasImpl()) {
			Logger.error(TAG, "There is no impl at purchaseItem()");
			if (onPurchaseComplete != null) {
				onPurchaseComplete.onError(new com.ralnevan.android.Error(503, "service unavailable"));
			}
			return;
		}
		
		Method m = null;
		try {
			// bpPort is declared as int.class, so the implementation must take a primitive int;
			// invoke boxes the passed value and unboxes it for the call.
			m = this.implClass.getMethod("purchaseItem", String.class, String.class, String.class, String.class, String.class, int.class, OnPurchaseComplete.class);
		} catch (Exception e) {
			Logger.error(TAG, "cannot get \"purchaseItem\" method.", e);
			if (onPurchaseComplete != null) {
				onPurchaseComplete.onError(new com.ralnevan.android.Error(503, "service unavailable"));
			}
			return;
		}

		try {
			// An exception thrown by the implementation's purchaseItem itself also lands here and
			// becomes a 503 onError.
			m.invoke(this.impl, appId, productId, transactionId, price, bpIp, bpPort, onPurchaseComplete);
		} catch (Exception e) {
			Logger.error(TAG, "cannot invoke \"purchaseItem\" method.", e);
			if (onPurchaseComplete != null) {
				onPurchaseComplete.onError(new com.ralnevan.android.Error(503, "service unavailable"));
			}
		}
	}

	/**
	 * Util methods for impl
	 */
	
	public static String getIabApiUrl() throws SDKException {
		// Gives the implementation the purchase endpoint from the active server config; an
		// SDKException from ServerConfig reaches the caller.
		return ServerConfig.getInstance().getIapApiUrl();
	}

	/**
	 * Returns the registry's int id; the lookup helpers below take that id as a String.
	 */
	public static int pushCallback(OnPurchaseComplete onPurchaseComplete) {
		return CallbackRegistry.getInstance().push(onPurchaseComplete);
	}
	
	/**
	 * Returns Object, so the value must be cast back to OnPurchaseComplete before use.
	 */
	public static Object popCallback(String callbackId) {
		return CallbackRegistry.getInstance().pop(callbackId);
	}
	
	public static Object getCallback(String callbackId) {
		return CallbackRegistry.getInstance().get(callbackId);
	}

	public static String getText(String name) {
		return Text.translate(name);
	}

	public static Activity getCurrentActivity() {
		return ActivityStorage.getInstance().getCurrentActivity();
	}

	public static Activity getForegroundActivity() {
		return ActivityStorage.getInstance().getForegroundActivity();
	}

	public static JSONObject loadDevelopmentConfig() {
		return Ralnevan.readInternalDebugConfig();
	}
	
	/**
	 * These wrappers let the implementation log through the SDK Logger under its own tag.
	 */
	public static void loge(String tag, String text) {
		Logger.error(tag, text);
	}
	public static void loge(String tag, String text, Exception e) {
		Logger.error(tag, text, e);
	}

	public static void logw(String tag, String text) {
		Logger.warn(tag, text);
	}
	public static void logw(String tag, String text, Exception e) {
		Logger.warn(tag, text, e);
	}

	public static void logi(String tag, String text) {
		Logger.info(tag, text);
	}

	public static void logd(String tag, String text) {
		Logger.debug(tag, text);
	}


	public static void logv(String tag, String text) {
		Logger.verbose(tag, text);
	}

	/**
	 * Purchase outcome callback; this class itself only calls onError, always with code 503.
	 */
	public interface OnPurchaseComplete {
		public void onSuccess(int resultCode);
		public void onError(com.ralnevan.android.Error e);
	}

}
