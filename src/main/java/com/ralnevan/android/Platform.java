/*
 * Keeps one process-wide SDK state: device and app identifiers, region, server settings, market
 * code, a playable flag and per-Activity listener sets. initialize posts its work to the UI thread
 * and blocks the caller on a latch until every value is computed and ready is true. Dialog calls
 * and Activity lifecycle calls are forwarded to a regional Delegate, alongside analytics,
 * login-controller and GCM hooks. Two asset XML files are read: billing_config.xml for the market
 * code and ralnevan_config.xml for the playable flag and the GCM sender id. create() must run
 * before getInstance(), and initialize before any listener or forwarding method, because the
 * listener map and the delegate are only built there.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Xml;
import android.view.KeyEvent;

import com.google.android.gcm.GCMRegistrar;
import com.ralnevan.android.Ralnevan.MarketCode;
import com.ralnevan.android.Ralnevan.PlatformListener;
import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.Ralnevan.ServerMode;
import com.ralnevan.android.ServerConfig.ServerEnv;
import com.ralnevan.android.ServerConfig.ServerUsage;
import com.ralnevan.android.analytics.AnalyticsManager;
import com.ralnevan.android.analytics.EventReporter;
import com.ralnevan.android.analytics.SdkDeviceId;
import com.ralnevan.android.jp.BalanceController;
import com.ralnevan.android.jp.CommunityButtonController;
import com.ralnevan.android.jp.ConfirmDialogController;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.jp.JPPlatform;
import com.ralnevan.android.jp.JPServerConfig;
import com.ralnevan.android.jp.JPWebDialogController;
import com.ralnevan.android.jp.PurchaseMessages;
import com.ralnevan.android.korean.KRServerModeConfig;
import com.ralnevan.android.korean.KoreanStrings;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service.OnDialogComplete;
import com.ralnevan.android.utils.HashUtil;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.PersistentUUID;
import com.ralnevan.android.utils.SdkInfo;
import com.ralnevan.android.utils.Text;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// SINGLETON
public final class Platform {

	/**
	 * Set to true at the very start of the initialize action, before the other fields are filled,
	 * so isInitialized can be true while isReady is still false.
	 */
	private boolean initialized = false;

	//Initializing status
	private boolean ready;

	/**
	 * Copied from the regional server config during initialize. It stays null for regions other
	 * than JP and KR. registerGcm and the JP ad-library check read it.
	 */
	private ServerUsage serverUsage;
	/**
	 * Assigned only for JP and KR. Every dialog and lifecycle forwarder dereferences it directly,
	 * so those calls need a JP or KR initialize first.
	 */
	private Platform.Delegate delegate;

	private String appId;
	private String macAddress;
	/**
	 * Filled in initialize from the first source that yields a value: IMEI, then the MAC address,
	 * then the persistent UUID, then a fixed fallback string.
	 */
	private String deviceId;
	/**
	 * Holds the persistent UUID only in the JP region; for every other region it is the empty
	 * string.
	 */
	private String uuid;
	private String carrierName;
	private int versionCode;
	private String versionName;
	/**
	 * HMAC result computed once in initialize from the consumer secret and the game id; never null
	 * after initialize.
	 */
	private String sdkHash;
	private String androidId;
	private int pendingRequest = -1;
	/**
	 * Maps each Activity to the listeners it registered. Created inside initialize, so add, get
	 * and remove must not run before it. The add, get and remove methods synchronize on this
	 * instance.
	 */
	private HashMap<Activity, Set<PlatformListener>> listenersByActivity;
	/**
	 * Replaced by every create() call and read by getInstance() and by several static helpers.
	 */
	private static Platform instance = null;
	/**
	 * Package-private and set by initialize. startAnalytics and the GCM background task take the
	 * application context from it.
	 */
	Activity activity;
	/**
	 * Starts at the RALNEVAN code and is then overwritten by loadMarketCode during initialize.
	 */
	private Ralnevan.MarketCode marketCode = Ralnevan.MarketCode.RALNEVAN;
	/**
	 * Holds an AdManager object created by reflection. It is built only for JP with Service usage
	 * and the built-in library flag, and only when the class loads. While it is null, both send
	 * methods return without doing anything.
	 */
	private Object adManager = null;
	/**
	 * Becomes true after one conversion attempt gets past the URL building, so
	 * sendConversionForRalnevan reports at most once per process.
	 */
	private boolean conversionSent = false;
	private Ralnevan.Region region;
	private Ralnevan.ServerMode serverMode;

	/* PlayableState */
	private int playableState = 0;

	/**
	 * Package-private, so outside code obtains the instance through create().
	 */
	Platform() {
	}

	/**
	 * creates the one and only Platform instance.
	 * @return Platform instance.
	 */
	public static Platform create() {
		// No check for an existing instance is made; a second call replaces the first one for
		// every later getInstance() caller.
		instance = new Platform();
		return instance;
	}

	/**
	 * tells whether the Platform instance is created not.
	 * @return true if instance is created, false otherwise.
	 * */
	public static boolean isCreated() {
		return (instance != null);
	}

	/**
	 * returns the Platform singleton'ish instance.
	 * If the instance is not created yet, it returns null and logs a warning.
	 * @return the instance of Platform singleton.
	 * */
	public static Platform getInstance() {
		// Callers receive null rather than an exception, so static helpers that chain on the
		// result fail with a NullPointerException if create() was never called.
		if (instance == null) {
			Logger.warn("Platform", "Platform's instance is not created yet.", new IllegalStateException());
		}
		return instance;
	}

	/**
	 * resource icon for coin balance indicator..
	 */
	public static int getCoinIconId() {
		return findResourceId("ralnevan_coin_white", "drawable");
	}

	/**
	 * Whether the OAuth header values are URL-encoded once more; they are already encoded when
	 * the signature is built, so this is off.
	 */
	public static boolean isOAuthHeaderEncodingEnabled() {
		return false;
	}

	/**
	 * resource icon for in-game currency Indicator.
	 */
	public static int getGcIconId() {
		return findResourceId("ralnevan_gc_icon", "drawable");
	}

	/**
	 * finds the resource ID of specified resource.
	 */
	private static int findResourceId(String resName, String defType) {
		// Uses the Activity held by ActivityStorage rather than this.activity, so the static
		// callers work without an initialized instance but do need a current Activity.
		Activity activity = ActivityStorage.getInstance().getCurrentActivity();
		int id = activity.getResources().getIdentifier(resName, defType, activity.getPackageName());
		// getIdentifier returns 0 for a missing resource; that 0 is logged and passed back to the
		// caller unchanged.
		if (id == 0) {
			Logger.warn("Platform", "Could not found resource id for "+resName+":"+defType+":"+activity.getPackageName());
		}
		return id;
	}

	/**
	 * initializes the Platform with the APP_ID.
	 */
	public final void initialize(
			final Activity activity,
			final String gameId,
			final Ralnevan.Region region,
			final Ralnevan.ServerMode serverMode,
			final String consumerKey,
			final String consumerSecret,
			final boolean showSplash) {
		// The whole setup runs inside a Runnable on the UI thread, and the calling thread waits on
		// a one-count latch that the Runnable releases as its last step.
		try {
			// Make sure that everything happened on the main thread.
			final CountDownLatch initializationLatch = new CountDownLatch(1);
			Runnable initializeAction = new Runnable() {
				@Override
				public final void run() {
					Platform.this.activity = activity;
					Platform.this.appId = gameId;
					Platform.this.serverMode = serverMode;
					Platform.this.region = region;
					// This is set first, so a listener lookup during the remaining setup already
					// sees the platform as initialized.
					Platform.this.initialized = true;
					// Chooses the localized message set. Any region other than JP or KR leaves
					// Text unchanged and only logs an error.
					switch(region) {
					case JP:
						Text.setInstance(PurchaseMessages.create());
						break;

					case KR:
						Text.setInstance(KoreanStrings.create());
						break;

					default:
						Logger.error("Platform", "unknown region:"+region);
						break;
					}

					// calculates MAC address with permission is granted or not.
					try {
						// The MAC lookup throws SecurityException when the app lacks the Wi-Fi
						// state permission. Both that case and a null result end with an empty
						// string, never null.
						WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
						macAddress = wifi.getConnectionInfo().getMacAddress();
					} catch (final SecurityException e) {
						Logger.info("Platform", "Could not get MAC Address.  The app does not have ACCESS_WIFI_STATE permission.");
						Logger.verbose("Platform", "The exception is:", e);
					}
					if (macAddress == null) {
						macAddress = "";
					}

					// Calculate deviceId which is IMEI or MAc address
					// or generated uuid if permission is granted or not.
					calcDeviceId: {
						// The labeled block exits at the first source that works. For example,
						// with no phone permission and a MAC of "aa:bb", the IMEI step fails, the
						// MAC step sets deviceId to "aa:bb", and no UUID is generated.
						try {
							TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
							String imei = telephonyManager.getDeviceId();
							if (imei != null) {
								deviceId = imei;
								break calcDeviceId;
							}
						} catch (final SecurityException e) {
							Logger.info("Platform", "Could not get device ID.  The app does not have READ_PHONE_STATE permission.");
							Logger.verbose("Platform", "The exception is:", e);
						}
						if (macAddress != null && macAddress.length() > 0) {
							deviceId = macAddress;
							break calcDeviceId;
						}
						Logger.info("Platform", "device has no Telephony or Wifi id");
						// This is reached only when there is no IMEI and the MAC is empty, for
						// example on a device without a radio and without the Wi-Fi permission.
						String uuid = generateUuid(activity);
						if (uuid == null) {
							Logger.error("Platform", "Unexpected error:UUID is null.");
							deviceId = "DEAD-BEEF";
						} else {
							deviceId = uuid;
						}
					}
					// calculates UUID if JP or not
					if (Ralnevan.Region.JP == region) {
						String uuid = generateUuid(activity);
						if (uuid == null) {
							Logger.error("Platform", "Unexpected error:UUID is null.");
							Platform.this.uuid = "";
						} else {
							Platform.this.uuid = uuid;
						}
					}else {
						Platform.this.uuid = "";
					}

					// Calculate carrier name
					TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
					String carrierName = telephonyManager.getNetworkOperatorName();
					if (carrierName != null && carrierName.length() > 0) {
						Platform.this.carrierName = carrierName;
					} else {
						Platform.this.carrierName = "unknown";
					}

					// Calculate app version.
					String packageName = activity.getPackageName();
					Logger.debug("Platform", "calcAppVersion:Application's package name="+packageName);
					try {
						// When the package is not found, versionCode keeps its default of 0 and
						// versionName stays null; both are still logged below.
						PackageInfo pi = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
						versionCode = pi.versionCode;
						versionName = pi.versionName;
					} catch(final PackageManager.NameNotFoundException e) {
						Logger.error("Platform", "AppVersion error:"+packageName, e);
					}
					Logger.debug("Platform", "calcAppVersion:Application version="+versionCode);

					// marketCode
					loadMarketCode(activity, region);

					// Android ID
					androidId = Settings.Secure.getString(activity.getContentResolver(),
							android.provider.Settings.Secure.ANDROID_ID);
					// Settings.Secure can return null; the field is normalized to the empty
					// string, as its getter's comment promises.
					if (androidId == null) {
						androidId = "";
					}

					// SDK Hash
					sdkHash = HashUtil.hmacSha1Base64(consumerSecret, "sdk_string_for_generate_hash:" + gameId);
					// The hash is an HMAC keyed by the consumer secret over a fixed prefix plus
					// the game id, for example the prefix plus "123" for game "123". A null or
					// empty result is stored as "".
					if (android.text.TextUtils.isEmpty(sdkHash)) {
						sdkHash = "";
					}

					/* Ralnevan Config (obtain "isPlayableWithoutLogin") */
					Map<String,String> configMap = loadConfigMap(ActivityStorage.getInstance().getCurrentActivity(), "ralnevan_config.xml");
					// playableState becomes 1 only when the config has that key with exactly the
					// text "true". A missing file, a missing key or any other value leaves it at
					// 0. The flag is written through getInstance(), which is the instance that
					// create() last produced.
					if (configMap != null && configMap.containsKey("isPlayableWithoutLogin") && configMap.get("isPlayableWithoutLogin").equals("true")) {
						Platform.getInstance().playableState = 1;
					}

					BalanceController.createInstance();
					// The listener registry starts empty on every initialize, which drops
					// listeners registered by an earlier initialize.
					listenersByActivity = new HashMap<Activity, Set<PlatformListener>>();
					switch(region) {
					case JP:
					case KR:
						// JP and KR share the same delegate implementation.
						delegate = new JPPlatform(activity);
						break;

					default:
						Logger.error("Platform", "unknown region:"+region);
						break;
					}
					// ready stays false through the server, login and ad setup and turns true only
					// just before the latch is released.
					ready = false;
					UserManager.create().setConsumerInfo(consumerKey, consumerSecret);
					// The regional ServerConfig must be installed before registerGcm runs, because
					// the default sender id depends on serverUsage.
					switch(region) {
					case JP:
					{
						JPServerConfig jpServerConfig = new JPServerConfig();
						jpServerConfig.setServerMode(serverMode);
						ServerConfig.setInstance(jpServerConfig);
						serverUsage = jpServerConfig.getServerUsage();
						break;
					}

					case KR:
						KRServerModeConfig krServerModeConfig = new KRServerModeConfig();
						krServerModeConfig.setServerMode(serverMode);
						ServerConfig.setInstance(krServerModeConfig);
						serverUsage = krServerModeConfig.getServerUsage();
						break;

					default:
						Logger.error("Platform", region.name()+" is not implemented yet.");
						break;
					}

					// The sender id depends on serverUsage, which is known from here on.
					registerGcm();

					// Installs the login, confirm-dialog and web-dialog controllers. An
					// SDKException here is logged, and setup continues to the ad library and to
					// ready = true.
					if (region == Ralnevan.Region.JP || region == Ralnevan.Region.KR) {
						try {
							final JPLoginController loginController = new JPLoginController();
							JPLoginController.setConsumerInfo(consumerKey, consumerSecret);
							if (showSplash) {
								Platform.getInstance();
								loginController.showSplash(findResourceId("ralnevan_splash", "layout"));
							}
							RalnevanSdk.setLoginController(loginController);
							DialogManager.setController(new ConfirmDialogController());
							WebDialogController.setController(new JPWebDialogController());
						} catch (final SDKException e) {
							Logger.error("Platform", "initialize error:", e);
						}
						// The ad library is looked up by name at runtime, so the SDK builds and
						// runs without it. A missing class is logged at info level and leaves
						// adManager null.
						if (region == Ralnevan.Region.JP &&
							serverUsage == ServerUsage.Service &&
								SdkInfo.useBuiltInFox()) {
							try {
								Class<?> fox = Class.forName("jp.appAdForce.android.AdManager");
								Constructor<?> ct = fox.getConstructor(Context.class);
								adManager = ct.newInstance(activity);
								Logger.debug("Platform", "F.O.X lib is found.  Ralnevan Native SDK will use them functions.");
							} catch (final ClassNotFoundException e) {
								Logger.info("Platform", "F.O.X lib is not found.  Ralnevan Native SDK will not use them functions.", e);
							} catch (final SecurityException e) {
								Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
							} catch (final NoSuchMethodException e) {
								Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
							} catch (final InvocationTargetException e) {
								Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
							} catch (final IllegalArgumentException e) {
								Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
							} catch (final InstantiationException e) {
								Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
							} catch (final IllegalAccessException e) {
								Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
							} catch (final Throwable e) {
								Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
							}
						}
					} else {
						Logger.error("Platform", "Region:"+region.name()+" is not implemented yet.");
					}

					Logger.info("Platform", "Client Type:\t" + SdkInfo.getTarget());
					Logger.info("Platform", "SDK Version:\t" + SdkInfo.getSdkVersion());
					Logger.info("Platform", "Build Hash:\t\t" + SdkInfo.getBuildHash());
					Logger.info("Platform", "Server Mode:\t" + serverMode+"("+serverMode.ordinal()+")");
					Logger.info("Platform", "App ID:\t\t\t" + gameId);
					Logger.info("Platform", "OS Type:\t\tandroid");
					Logger.debug("Platform", "BuiltIn FOX:   " + (SdkInfo.useBuiltInFox() ? "YES" : "NO"));
					// Set just before the latch is counted down, so the waiting caller always sees
					// ready as true once await returns normally.
					ready = true;
					initializationLatch.countDown();
				}
			};
			// If initialize is called on the UI thread, runOnUiThread runs the action immediately,
			// and the latch is already zero when await is reached.
			activity.runOnUiThread(initializeAction);
			initializationLatch.await();
		} catch (final InterruptedException e) {
			// If interrupted, the caller returns without waiting further, so isReady may still
			// report false.
			e.printStackTrace();
		}
	}

	/**
	 * Analytics starts only when the server config provides a non-empty analytics URL. The
	 * reporter uses the application context of the initialized Activity, while the manager uses
	 * the Activity passed in. An SDKException from the config lookup is printed and leaves
	 * analytics off.
	 */
	public final void startAnalytics(final Activity activity) {
		try {
			String analyticsUrl = ServerConfig.getInstance().getAnalyticsUrl();
			if (analyticsUrl != null && analyticsUrl.length() > 0) {
				Context context = this.activity.getApplicationContext();
				com.ralnevan.android.analytics.EventReporter.initialize(context, analyticsUrl);
				AnalyticsManager.start(activity);
				AnalyticsManager.getInstance().startSession();
			} else {
				Logger.verbose("Platform", "The server doesn't support analytics.");
			}
		} catch (final SDKException e) {
			e.printStackTrace();
		}
	}

	/**
	 * check the Platform is ready or not.
	 *This returns true means Ralnevan system is initialized and all the properties are calculated.
	 * @return true if the Platform is ready, otherwise.
	 */
	public final boolean isReady() {
		return ready;
	}

	/**
	 * returns the application ID value.
	 */
	public final String getAppId() {
		return appId;
	}

	/**
	 * returns package name of the application.
	 */
	public static String getPackageName() {
		// Reads the package from the current Activity's component, so it needs ActivityStorage to
		// hold an Activity.
		return ActivityStorage.getInstance().getCurrentActivity().getComponentName().getPackageName();
	}

	/**
	 * returns Android ID of the device.
	 * @return the Android ID.  empty if could not get it otherwise.
	 */
	public final String getAndroidId() {
		return androidId;
	}

	/**
	 * returns device ID of the device.
	 */
	public final String getDeviceId() {
		return this.deviceId;
	}

	/**
	 * returns the carrierName of the app.
	 */
	public final String getCarrierName() {
		return carrierName;
	}

	/**
	 * returns the MAC Address of the device.
	 */
	public final String getMacAddress() {
		return macAddress;
	}

	/**
	 * returns the uuid of the device.
	 */
	public final String getUuid() {
		return this.uuid;
	}

	/**
	 * Delegates to PersistentUUID. initialize uses it for both the last-resort device id and the
	 * JP uuid.
	 */
	private static String generateUuid(Context context) {
		return PersistentUUID.getInstance().getUuid(context).toString();
	}

	/**
	 * returns dynamically calculated SDK hash.
	 */
	public final String getSdkHash() {
		return sdkHash;
	}

	/**
	 * returns "version" of the SDK bundle embedded in the apk file.
	 */
	public static String getSdkVersion() {
		return SdkInfo.getSdkVersion();
	}

	/**
	 * returns version code of the current app.
	 */
	public final int getVersionCode() {
		return versionCode;
	}

	/**
	 * returns version name of the current app.
	 */
	public final String getVersionName() {
		return versionName;
	}

	/**
	 * returns "Android".
	 */
	public static String getPlatformName() {
		return "Android";
	}

	/**
	 * returns devide identifier.
	 */
	public static String getDevice() {
		return Build.DEVICE;
	}

	/**
	 * returns CPU and ABI string of the device.
	 */
	public static String getCpuAbi() {
		return Build.CPU_ABI;
	}

	/**
	 * return operationg system version.
	 */
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * A null listener is rejected with IllegalArgumentException. Each Activity's set is created on
	 * its first listener. A listener that is already present by equals is logged and not added
	 * twice.
	 */
	public final synchronized void addPlatformListener(final Activity activity,
			final PlatformListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null.");
		}
		Set<PlatformListener> listeners = listenersByActivity.get(activity);
		if (listeners == null) {
			listeners = new HashSet<PlatformListener>();
			listenersByActivity.put(activity, listeners);
		}
		if (listeners.contains(listener)) {
			Logger.warn("Platform", "Skipping duplicated addPlatformListener(" +
					activity + ", " + listener);
		} else {
			listeners.add(listener);
		}
	}

	/**
	 * Looks up the current Activity's set and returns a new copy, so callers can iterate while
	 * listeners are added or removed. The copy is empty when the platform is not initialized or
	 * the Activity registered nothing.
	 */
	public final synchronized Set<PlatformListener> getPlatformListeners() {
		Set<PlatformListener> listeners = null;
		if (initialized){
			listeners = listenersByActivity.get(ActivityStorage.getInstance().getCurrentActivity());
			if (listeners == null) {
				Logger.warn("Platform", "Please setup login listener.");
			}
		}else{
			Logger.warn("Platform", "Please initialize Ralnevan.");
		}
		final Set<PlatformListener> returningSet = new HashSet<PlatformListener>();
		if (listeners != null) {
			returningSet.addAll(listeners);
		}
		return returningSet;
	}

	/* remove login listener */
	public final synchronized void removePlatformListener(
			final Activity activity, final PlatformListener listener) {
		// An Activity with no set only logs a warning. Any exception during removal is logged and
		// not rethrown.
		try {
			Set<PlatformListener> listeners = listenersByActivity.get(activity);
			if (listeners == null) {
				Logger.warn("Platform", "The activity("+activity+") is not handled in Ralnevan Native SDK.");
			} else {
				listeners.remove(listener);
			}
		} catch (final Exception e) {
			Logger.error("Platform", "json serialize error:"+e.getMessage());
		}
	}

	/**
	 * removes the listeners set by the specified Activity.
	 */
	private synchronized void removeActivityListeners(final Activity activity) {
		// Drops the Activity's whole set at once; onDestroy calls this so that destroyed
		// Activities are not kept in the map.
		Set<PlatformListener> listeners = listenersByActivity.remove(activity);
		if (listeners == null) {
			Logger.warn("Platform", "We could not find the activity to remove:" + activity);
		} else {
			for(PlatformListener listener : listeners) {
				Logger.debug("Platform", "REMOVED: "+listener);
			}
		}
	}

	/**
	 * call the platform listeners when splash screen is completed.
	 */
	public final void notifySplashComplete() {
		// Notifies the listeners of every registered Activity, not only the current one.
		for(Map.Entry<Activity, Set<PlatformListener>> entry : listenersByActivity.entrySet()) {
			Set<PlatformListener> listeners = entry.getValue();
			for(PlatformListener listener : listeners) {
				listener.onSplashComplete();
			}
		}
	}

	/**
	 * tells whether the Ralnevan system runs in the JP region.
	 */
	public static boolean isJapan() {
		// Returns false both for another region and when the config lookup throws SDKException;
		// isKorea and isUs follow the same pattern.
		boolean result = false;
		try {
			if (ServerConfig.getInstance().getRegion() == Ralnevan.Region.JP) {
				result = true;
			}
		} catch (final SDKException e) {
			Logger.error("Platform", "Ralnevan system is not initialized.", e);
		}
		return result;
	}

	/**
	 * tells whether the Ralnevan system runs in the KR region.
	 */
	public static boolean isKorea() {
		boolean result = false;
		try {
			if (ServerConfig.getInstance().getRegion() == Ralnevan.Region.KR) {
				result = true;
			}
		} catch (final SDKException e) {
			Logger.error("Platform", "Ralnevan system is not initialized.", e);
		}
		return result;
	}

	/**
	 * tells whether the Ralnevan system runs in the US region.
	 */
	public static boolean isUs() {
		boolean result = false;
		try {
			if (ServerConfig.getInstance().getRegion() == Ralnevan.Region.US) {
				result = true;
			}
		} catch (final SDKException e) {
			Logger.error("Platform", "Ralnevan system is not initialized.", e);
		}
		return result;
	}

	public static boolean isGoogleMarket() {
		// Needs a created instance, because getInstance() returns null otherwise.
		return getInstance().marketCode == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET;
	}

	/**
	 * Reports the app launch conversion once through the built-in F.O.X library.
	 */
	public final void sendConversionForRalnevan() {
		// Only one report is sent per process, and only when the ad library object exists.
		if (adManager == null || conversionSent){
			return;
		}

		try {
			// The launch URL joins the server base URL with the app id and the SDK device token;
			// an SDKException from the config lookup skips the report and leaves conversionSent
			// false so a later call can try again.
			String urlString = ServerConfig.getInstance().getBaseUrl() + "/_aff_app_launch" +
					"?app_id=" + appId +
					"&sdk_device_id=" + SdkDeviceId.getDeviceIdToken();
			Logger.verbose("Platform", "sendConversionForRalnevan: " + urlString);
			// The suffix marks the build type: app id "123" gives "123a" in PRODUCTION and
			// "123a.dev" in every other server mode.
			String packageName = appId + ((serverMode == ServerMode.PRODUCTION) ? "a" : "a.dev");
			try {
				Class<?> fox = Class.forName("jp.appAdForce.android.AdManager");
				Method isDone = fox.getMethod("isWebConversionCompleted");
				// The completion flag is only logged; the send call below is made either way.
				Boolean ret = (Boolean)isDone.invoke(adManager);
				Logger.debug("Platform", "F.O.X lib will " + (ret.booleanValue() ? "not " : "") + "lounch external web browser.");
				Method send = fox.getMethod("sendConversionForRalnevan", String.class, String.class);
				send.invoke(adManager, urlString, packageName);
			} catch (final ClassNotFoundException e) {
				Logger.error("Platform", "F.O.X lib is not found.", e);
			} catch (final SecurityException e) {
				Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
			} catch (final NoSuchMethodException e) {
				Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
			} catch (final InvocationTargetException e) {
				Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
			} catch (final IllegalArgumentException e) {
				Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
			} catch (final IllegalAccessException e) {
				Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
			} catch (final Throwable e) {
				Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
			}
			// This is reached even when a reflective call above failed, because those errors are
			// caught inside. A failed attempt therefore also counts as sent.
			conversionSent = true;
		} catch (final SDKException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Informs RALNEVAN userid for third party.
	 * This method is for Applications which are using built-in FOX.
	 */
	public final void sendUserIdForRalnevan() {
		// Nothing is sent without the ad library object or before the user manager has a user id.
		String userid = UserManager.getInstance().getUserId();
		Logger.verbose("Platform", "sendUserIdForRalnevan: [" + userid + "]");
		if (adManager == null || userid == null) {
			return;
		}
		try {
			Class<?> fox = Class.forName("jp.appAdForce.android.AdManager");
			Method send = fox.getMethod("sendUserIdForRalnevan", String.class);
			send.invoke(adManager, userid);
		} catch (final ClassNotFoundException e) {
			Logger.error("Platform", "F.O.X lib is not found.", e);
		} catch (final SecurityException e) {
			Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
		} catch (final NoSuchMethodException e) {
			Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
		} catch (final InvocationTargetException e) {
			Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
		} catch (final IllegalArgumentException e) {
			Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
		} catch (final IllegalAccessException e) {
			Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
		} catch (final Throwable e) {
			Logger.error("Platform", "Unexpected exception with F.O.X lib.", e);
		}
	}

	public final void showDialog(OnDialogComplete onDialogComplete) throws SDKException {
		// These three dialog entry points pass straight through to the regional delegate, along
		// with its SDKException.
		delegate.showDialog(onDialogComplete);
	}

	public final void showOverlay(OnDialogComplete onDialogComplete) throws SDKException {
		delegate.showOverlay(onDialogComplete);
	}

	public final void showDialogFor(String appId, OnDialogComplete onDialogComplete) throws SDKException {
		delegate.showDialogFor(appId, onDialogComplete);
	}

	public final Ralnevan.MarketCode getMarketCode() {
		return marketCode;
	}

	/**
	 * The fallback code depends on the region: DAUM for KR and RALNEVAN otherwise. It is applied
	 * when the file is missing, cannot be opened as XML, or fails during parsing.
	 */
	private void loadMarketCode(final Activity activity, final Ralnevan.Region region) {
		// Initialize default value with regional default value
		Ralnevan.MarketCode defaultMarketCode = Ralnevan.MarketCode.RALNEVAN;
		switch(region) {
			case JP:
				defaultMarketCode = Ralnevan.MarketCode.RALNEVAN;
				break;
			case KR:
				defaultMarketCode = Ralnevan.MarketCode.DAUM;
				break;
			default:
				// Nothing
				break;
		}

		XmlPullParser parser = Xml.newPullParser();
		AssetManager assets = activity.getResources().getAssets();
		InputStream stream;
		try {
			stream = assets.open("billing_config.xml");
		} catch (IOException e) {
			// In the event that config file is impossible to read,
			// set the market code to the regional default value
			Logger.verbose("Platform", "Billing configuration file not found.", e);
			marketCode = defaultMarketCode;
			return;
		}
		InputStreamReader inputStreamReader = new InputStreamReader(stream);
		try {
			parser.setInput(inputStreamReader);
		} catch (XmlPullParserException e) {
			// In the event that config file is impossible to parse,
			// set the market code to the regional default value
			Logger.verbose("Platform", "Billing configuration file parse error.", e);
			marketCode = defaultMarketCode;
			return;
		}

		String configKey = "";
		try {
			int event = parser.getEventType();
			// The loop remembers the last start-tag name and takes the first non-blank text after
			// a marketCode tag. For example, <config><marketCode>X</marketCode></config> sets the
			// code from "X". A readable file with no marketCode tag keeps the earlier value rather
			// than the regional default.
			while (event != XmlPullParser.END_DOCUMENT) {
				switch(event) {
					case XmlPullParser.START_TAG:
						configKey = parser.getName();
						break;

					case XmlPullParser.TEXT:
						String configValue = parser.getText();
						if (configValue.trim().length() == 0) {
							// do nothing
						} else if (configKey.equals("marketCode")){
							marketCode = MarketCode.fromString(configValue);
						}
						break;

					default:
						break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			// In the event that config file is impossible to parse,
			// set the market code to the regional default value
			Logger.error("Platform", "Billing configuration file parse error.", e);
			// A failure in the middle of parsing replaces any code already read with the regional
			// default.
			marketCode = defaultMarketCode;
			return;
		}
		Logger.debug("Platform", "calcMarketCode:Application's market code="+marketCode);
	}

	/**
	 * returns the playableState.
	 */
	public final int getPlayableState() {
		return playableState;
	}

	/**
	 * onCreate, onStart, onStop's first step and onRestart are plain forwards to the delegate.
	 */
	public final void onCreate(final Activity activity) {
		delegate.onCreate(activity);
	}

	public final void onStart(final Activity activity) {
		delegate.onStart(activity);
	}

	/**
	 * The order here is login controller, then community badge, then delegate, then analytics
	 * session. A failure in either of the first two is logged and does not stop the remaining
	 * steps.
	 */
	public final void onResume(final Activity activity) {
		// Tell LoginController
		try {
			RalnevanSdk.getInstance().onResume();
		} catch (final SDKException e) {
			Logger.error("Platform", "LoginController.onResume() failure.");
		}

		// Update Community button
		try {
			CommunityButtonController.getInstance().refreshBadge();
		} catch (final java.lang.RuntimeException e) {
			Logger.debug("Platform", "Could not update notification badge.");
		}

		delegate.onResume(activity);

		AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
		if (analyticsManager != null) {
			analyticsManager.startSession();
		}
	}

	public final void onPause(final Activity activity) {
		delegate.onPause(activity);
		// Pausing analytics goes through a static call, guarded so that it only happens once the
		// manager instance exists.
		if (AnalyticsManager.getInstance() != null) {
			AnalyticsManager.pauseSession();
		}
	}

	public final void onDestroy(final Activity activity) {
		// The Activity's listeners are dropped before the delegate is told, so the delegate cannot
		// reach them through getPlatformListeners afterwards.
		removeActivityListeners(activity);
		delegate.onDestroy(activity);
	}

	public final void onStop(final Activity activity) {
		delegate.onStop(activity);
		// GCM registration is requested again each time an Activity stops, in addition to the
		// request made during initialize.
		registerGcm();
	}

	public final void onRestart(final Activity activity) {
		delegate.onRestart(activity);
	}

	/**
	 * Returns true only for a long-press MENU event on one specific device model; every other
	 * model or key returns false.
	 */
	public static boolean suppressLongPressMenu(KeyEvent event) {
		boolean suppressed = false;
		String model = Build.MODEL;
		// This is for the known device that needs to suppress
		// LONG PRESS MENU event.
		if (model.equals("SC-03D")) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				// The long-press state is read from the event flags by masking FLAG_LONG_PRESS;
				// any nonzero result means a long press.
				int repeat = event.getFlags() & KeyEvent.FLAG_LONG_PRESS;
				if (repeat != 0) {
					Logger.debug("Platform", model+":Suppressing LONG PRESS MENU key event.");
					suppressed = true;
				}
			}
		}
		return suppressed;
	}

	/**
	 * This reads a configuration map.
	 * @return null if error occurs.
	 */
	private static Map<String,String> loadConfigMap(final Context context, final String configFile) {
		// Returns null when the file is missing or a parse error occurs, and also when the context
		// or its assets are null. Otherwise it returns a map that may be empty.
		Map<String,String> configMap = null;
		XmlPullParser parser = Xml.newPullParser();
		if (null == context || null == context.getResources() || null == context.getResources().getAssets() ){
			Logger.verbose("Platform", "Application assets is null");
		}else{
			AssetManager assets = context.getResources().getAssets();
			InputStream stream;
			try {
				stream = assets.open(configFile);
			} catch (IOException e) {
				Logger.verbose("Platform", "File not found:"+configFile, e);
				return null;
			}
			InputStreamReader inputStreamReader = new InputStreamReader(stream);
			try {
				parser.setInput(inputStreamReader);
			} catch (XmlPullParserException e) {
				Logger.verbose("Platform", "File parse error:"+configFile, e);
				return null;
			}
			String key = "";
			int levelOfKey = 0;
			configMap = new HashMap<String,String>();
			try {
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch(event) {
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						// Only <string> tags with a name attribute start a key, and their depth is
						// remembered so that later text can be matched to them.
						if (name.equals("string")) {
							key = parser.getAttributeValue(null, "name");
							if (key != null) {
								levelOfKey = parser.getDepth();
							}
						}
						break;

					case XmlPullParser.TEXT:
						String parsedText = parser.getText();
						// Save the text value, if the value is in 'string' key tag.
						if (levelOfKey == parser.getDepth() ) {
							if (key != null && key.trim().length() != 0) {
								Logger.verbose("Platform", "new key-value:"+key+":"+parsedText);
								configMap.put(key, parsedText);
							}
						}
						break;
					}
					event = parser.next();
				}
			} catch (Exception e) {
				Logger.error("Platform", "File parse error:"+configFile, e);
				return null;
			}
		}
		return configMap;
	}

	public final void setPendingRequest(final int requestId) {
		this.pendingRequest = requestId;
	}

	/**
	 * A sender id from ralnevan_config.xml wins. Without one, the id is chosen by region and
	 * server usage. Any region other than JP or KR gets an empty id.
	 */
	private void registerGcm() {
		Activity activity = ActivityStorage.getInstance().getCurrentActivity();
		String senderId = "";
		Map<String, String> configMap = loadConfigMap(activity, "ralnevan_config.xml");
		if (configMap != null && configMap.containsKey("c2dm_sender_id")) {
			senderId = configMap.get("c2dm_sender_id");
		} else {
			// Without a configured sender ID, fall back to the regional default
			// of the sandbox or the service servers.
			if (this.serverUsage == ServerConfig.ServerUsage.Sandbox) {
				if (this.region == Ralnevan.Region.JP) {
					senderId = "JP_SANDBOX_GCM_SENDER_ID"; //jp sandbox
				} else if (this.region == Ralnevan.Region.KR) {
					senderId = "KR_SANDBOX_GCM_SENDER_ID"; //kr sandbox
				}
			} else {
				if (this.region == Ralnevan.Region.JP) {
					senderId = "JP_SERVICE_GCM_SENDER_ID"; //jp service
				} else if (this.region == Ralnevan.Region.KR) {
					senderId = "KR_SERVICE_GCM_SENDER_ID"; //kr service
				}
			}
		}
		Logger.debug("Platform", "GCM SenderID: "+senderId);
		// Registration is attempted only when the app holds the C2DM receive permission; otherwise
		// only a warning is logged.
		if(activity.getPackageManager()
				.checkPermission("com.google.android.c2dm.permission.RECEIVE", activity.getPackageName())
				== PackageManager.PERMISSION_GRANTED)
		{
			// Registration runs on a background thread.
			final String gcmSenderId = senderId;
			// Registration runs in an AsyncTask off the UI thread. Any exception there is logged
			// and ignored, so GCM stays unregistered without affecting the caller.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					Platform platform = Platform.this;
					try {
						// Uses the Activity stored by initialize rather than the current one, so
						// this needs initialize to have set it.
						Context context = platform.activity.getApplicationContext();
						GCMRegistrar.register(context, gcmSenderId);
						Logger.debug("Platform", "registrationId: "+GCMRegistrar.getRegistrationId(context));
					} catch(Exception e) {
						Logger.debug("Platform", "Could not get registration ID.  GCM is invalid.");
					}
					return null;
				}
			}
			.execute(null, null, null);
		}
		else
		{
			Logger.warn("Platform", "permission for remote notification is not configured.");
		}
	}

	public final boolean isInitialized() {
		return this.initialized;
	}

	/**
	 * Builds region, environment and usage parts in that order. For example, JP, Prod_ssl and
	 * Sandbox give "jp_prod_sandbox". An unrecognized part is logged and left out of the key.
	 */
	public static String buildServerKey(Region region, ServerEnv env, ServerUsage usage) {
		StringBuffer serverKey = new StringBuffer();

		//region
		switch(region) {
		case JP:
			serverKey.append("jp_");
			break;
		case KR:
			serverKey.append("kr_");
			break;
		case US:
			serverKey.append("us_");
			break;
		default:
			//log only
			Logger.error("Platform", "Unknown region:"+region);
			break;
		}

		//env
		switch(env) {
		case Prod:
		case Prod_ssl:
			serverKey.append("prod_");
			break;
		case Dev:
			serverKey.append("dev_");
			break;
		case Stg:
			serverKey.append("stg_");
			break;
		case Test:
			serverKey.append("test_");
			break;
		default:
			//log only
			Logger.error("Platform", "Unknown server environment:"+env);
			break;
		}

		switch(usage) {
		case Service:
			serverKey.append("service");
			break;
		case Sandbox:
			serverKey.append("sandbox");
			break;
		default:
			//log only
			Logger.error("Platform", "Unknown server usage:"+usage);
			break;
		}

		return serverKey.toString();
	}

	/**
	 * The regional implementation behind the dialog and lifecycle forwarders; in the code shown,
	 * initialize installs a JPPlatform for both JP and KR.
	 */
	public interface Delegate {
		void showDialog(final OnDialogComplete onDialogComplete) throws SDKException;
		void showOverlay(final OnDialogComplete onDialogComplete) throws SDKException;
		void showDialogFor(final String appId, final OnDialogComplete onDialogComplete) throws SDKException;
		void onCreate(final Activity activity);
		void onStart(final Activity activity);
		void onResume(final Activity activity);
		void onPause(final Activity activity);
		void onDestroy(final Activity activity);
		void onStop(final Activity activity);
		void onRestart(final Activity activity);
	}
}
