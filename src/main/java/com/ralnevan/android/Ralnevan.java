/*
 * Provides the static entry point through which a host app starts and drives the SDK: initialize()
 * creates the Platform and ActivityStorage singletons, sets log levels from a debug marker file or
 * JSON config on external storage, and for JP schedules a launch report once the advertising ID is
 * ready. The lifecycle methods (onCreate through onDestroy) forward each Activity callback to
 * ActivityStorage and then to Platform, and they log an error and return if initialize() has not
 * yet created ActivityStorage. Login, logout, splash, upgrade and nickname calls hand off to
 * RalnevanSdk, DialogManager, WebDialogController or PartialViewController, catching SDKException
 * and reporting failure through a log line or the caller's callback. The nested enums convert
 * regions, server modes, market codes and user grades to and from the strings and integers those
 * components exchange.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.ad.internal.AdIdHelper;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.ui.PartialViewController;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RemoteLogger;
import com.ralnevan.android.utils.SdkInfo;
import com.ralnevan.android.utils.Text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Ralnevan class is the primary SDK entry point. It initializes the SDK and
 * authenticates a Ralnevan user. It also opens the SDK's partial views.
 * 
 * Ralnevan.initialize() must be called before the other Ralnevan.* methods.
 */
public class Ralnevan {

    /**
     * Server region.
     */
    public enum Region {
        /**
         * Only JP and KR get past the region check in initialize(); US and CN can still be parsed
         * and printed.
         */
        US, JP, CN, KR;

        /**
         * Matches the exact upper-case name, so fromString("jp") logs an error and falls back to
         * JP. A null name throws NullPointerException from equals().
         */
        public static Region fromString(String name) {
            for (Region x : values()) {
                if (name.equals(x.toString()))
                    return x;
            }
            Logger.error("Ralnevan", "unknown region:" + name);
            return JP;
        }

        @Override
        public String toString() {
            // Returns the constant's own name, so fromString(x.toString()) gives back x for each
            // of the four regions.
            switch (this) {
                case US:
                    return "US";
                case JP:
                    return "JP";
                case CN:
                    return "CN";
                case KR:
                    return "KR";
                default:
                    Logger.error("Ralnevan", "unknown region:" + this);
                    return "JP";
            }
        }

        /**
         * Maps by declaration order: 0 is US, 1 JP, 2 CN, 3 KR. Any other index, such as 4 or -1,
         * logs an error and yields JP.
         */
        public static Region fromInt(int index) {
            for (Region x : values()) {
                if (index == x.ordinal())
                    return x;
            }
            Logger.error("Ralnevan", "unknown region:" + index);
            return JP;
        }
    };

    /**
     * Sandbox testing mode and production mode.
     */
    public enum ServerMode {
        /**
         * The wire integer differs from ordinal() once UNKNOWN is passed: UNKNOWN holds ordinal 2,
         * so each RESERVEDn is written as its ordinal minus one.
         */
        SANDBOX, PRODUCTION,
        // reserved
        UNKNOWN, RESERVED0, RESERVED1, RESERVED2, RESERVED3, RESERVED4, RESERVED5, RESERVED6;

        /**
         * Inverse of toInt(). For example, fromInt(2) returns RESERVED0 because
         * RESERVED0.ordinal() is 3 and 3 - 1 is 2, not UNKNOWN, whose ordinal is 2. An index
         * outside 0..8, including the -1 that toInt() gives UNKNOWN, logs a warning and yields
         * UNKNOWN, so every constant survives a toInt/fromInt round trip.
         */
        public static ServerMode fromInt(int index) {
            if (index == SANDBOX.ordinal())
                return SANDBOX;
            if (index == PRODUCTION.ordinal())
                return PRODUCTION;
            if (index == RESERVED0.ordinal() - 1)
                return RESERVED0;
            if (index == RESERVED1.ordinal() - 1)
                return RESERVED1;
            if (index == RESERVED2.ordinal() - 1)
                return RESERVED2;
            if (index == RESERVED3.ordinal() - 1)
                return RESERVED3;
            if (index == RESERVED4.ordinal() - 1)
                return RESERVED4;
            if (index == RESERVED5.ordinal() - 1)
                return RESERVED5;
            if (index == RESERVED6.ordinal() - 1)
                return RESERVED6;
            Logger.warn("Ralnevan", "unknown server mode:" + Integer.toString(index));
            return UNKNOWN;
        }

        /**
         * Gives 0 and 1 for the two real modes and 2..8 for RESERVED0..RESERVED6; UNKNOWN falls to
         * the default and gives -1.
         */
        public int toInt() {
            switch (this) {
                case SANDBOX:
                    return 0;
                case PRODUCTION:
                    return 1;
                case RESERVED0:
                    return 2;
                case RESERVED1:
                    return 3;
                case RESERVED2:
                    return 4;
                case RESERVED3:
                    return 5;
                case RESERVED4:
                    return 6;
                case RESERVED5:
                    return 7;
                case RESERVED6:
                    return 8;
                default:
                    return -1;
            }
        }
    };

    /*
     * Markets through which the app is distributed
     */
    public enum MarketCode {
        RALNEVAN, GOOGLE_ANDROID_MARKET, DAUM, DAUM_DENA, SK_TSTORE, SAMSUNG, OLLEH, NAVER;

        /**
         * Trims and lower-cases with Locale.US before matching, so " AMKT " becomes
         * GOOGLE_ANDROID_MARKET. Null, empty or blank input quietly yields RALNEVAN; an
         * unrecognised code also yields RALNEVAN, but only after a warning.
         */
        public static MarketCode fromString(String value) {
            if (value == null || value.trim().length() == 0) {
                return RALNEVAN;
            }
            String code = value.trim().toLowerCase(Locale.US);
            // Both the null/blank case and "mbga" resolve to RALNEVAN, so the result alone cannot
            // tell an absent code from an explicit one.
            if (code.equals("amkt")) {
                return GOOGLE_ANDROID_MARKET;
            } else if (code.equals("mbga")) {
                return RALNEVAN;
            } else if (code.equals("daum")) {
                return DAUM;
            } else if (code.equals("daum_dena")) {
                return DAUM_DENA;
            } else if (code.equals("tstore")) {
                return SK_TSTORE;
            } else if (code.equals("samsung")) {
                return SAMSUNG;
            } else if (code.equals("olleh")) {
                return OLLEH;
            } else if (code.equals("naver")) {
                return NAVER;
            }
            Logger.warn("Ralnevan", "unknown market code:" + value);
            return RALNEVAN;
        }

        /**
         * Converts to the market code string
         */
        @Override
        public String toString() {
            // Returns exactly the code fromString() accepts, so each constant round-trips through
            // toString() and fromString().
            switch (this) {
                case RALNEVAN:
                    return "mbga";
                case GOOGLE_ANDROID_MARKET:
                    return "amkt";
                case DAUM:
                    return "daum";
                case DAUM_DENA:
                    return "daum_dena";
                case SK_TSTORE:
                    return "tstore";
                case SAMSUNG:
                    return "samsung";
                case OLLEH:
                    return "olleh";
                case NAVER:
                    return "naver";
                default:
                    return "mbga";
            }
        }

        /**
         * Converts to the short market code string
         */
        public String toShortString() {
            // Several markets share one short code: RALNEVAN, DAUM and DAUM_DENA all give "dena".
            // The Google value depends on Platform state at call time: "am_db" when
            // Platform.isKorea() holds, otherwise "am".
            switch (this) {
                case RALNEVAN:
                    return "dena";
                case GOOGLE_ANDROID_MARKET:
                    return Platform.isKorea() ? "am_db" : "am";
                case DAUM:
                    return "dena";
                case DAUM_DENA:
                    return "dena";
                case SK_TSTORE:
                    return "sk";
                case SAMSUNG:
                    return "sa";
                case OLLEH:
                    return "kt";
                case NAVER:
                    return "nv";
                default:
                    return "dena";
            }
        };
    };

    /**
     * Sent as the "targetGrade" parameter of the upgrade partial view opened by
     * openUpgradeDialog().
     */
    public enum TargetUserGrade {
        DEFAULT, GRADE2, GRADE3;

        @Override
        public String toString() {
            // DEFAULT and GRADE3 both print as "3", so the string form cannot tell them apart;
            // only GRADE2 gives "2".
            switch (this) {
                case DEFAULT:
                    return "3";
                case GRADE2:
                    return "2";
                case GRADE3:
                    return "3";
                default:
                    Logger.error("Ralnevan", "unknown grade:" + this);
                    return "3";
            }
        }
    }

    /**
     * Returns null, with a warning, until initialize() has run Platform.create(); callers must
     * handle that null.
     */
    public static MarketCode getMarketCode() {
        if (!Platform.isCreated()) {
            Logger.warn("Ralnevan", "Ralnevan system is not initialized.");
            return null;
        }
        return Platform.getInstance().getMarketCode();
    }

    /**
     * Return the SDK version.
     */
    public static String getSdkVersion() {
        // Same guard as getMarketCode(): null until Platform exists.
        if (!Platform.isCreated()) {
            Logger.warn("Ralnevan", "Ralnevan system is not initialized.");
            return null;
        }
        return Platform.getInstance().getSdkVersion();
    }

    /**
     * pushes a new current activity to the activity stack.
     */
    public static void pushActivity(Activity activity) {
        // Identical to setCurrentActivity(): ActivityStorage holds one current activity, which
        // this replaces rather than stacking.
        if (!ActivityStorage.hasInstance())
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
        else
            ActivityStorage.getInstance().setActivity(activity);
    }

    /**
     * Does nothing.
     */
    public static void popActivity(Activity activity) {
    }

    /**
     * Gets the current activity.
     */
    public static Context getCurrentActivity() {
        // Returns whatever activity was last set through pushActivity(), setCurrentActivity() or
        // onResume(); null with a warning before initialize().
        if (!ActivityStorage.hasInstance()) {
            Logger.warn("Ralnevan", "Ralnevan system is not initialized.");
            return null;
        }
        return ActivityStorage.getInstance().getActivity();
    }

    /**
     * Sets the current activity.
     */
    public static void setCurrentActivity(Activity activity) {
        // onResume() calls this as well, so the stored activity tracks whichever Activity resumed
        // most recently.
        if (!ActivityStorage.hasInstance())
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
        else
            ActivityStorage.getInstance().setActivity(activity);
    }

    public static void registerResources(int messageBackgroundResource, int localNotificationIcon, int statusBarIcon, int splashScreenResource) {
        // Only logs a warning; none of the resource IDs is stored or used.
        Logger.warn("Ralnevan", "Ralnevan.registerResoures() was deprecated sinse SDK version 1.4.2.  This function is no longer necessary.");
    }

    /**
     * Initialize the Ralnevan SDK. You should call Ralnevan.initialize() in a derived class of %Activity in
     * onCreate() method.
     * 
     * @param region
     *            : Ralnevan.Region enum value. Only JP and KR are supported.
     * @param serverMode
     *            : Ralnevan.ServerMode enum value. ServerMode.SANDBOX for development and testing purpose, and ServerMode.PRODUCTION for production app publication.
     * @param consumerKey
     *            : Consumer key.
     * @param consumerSecret
     *            : Consumer secret.
     * @param appId
     *            : Game Id.
     * @param rootActivity
     *            : root activity which should be a class which extends Activity.
     */
    public static void initialize(Region region, ServerMode serverMode, String consumerKey, String consumerSecret, String appId, Activity rootActivity) {

        // Delegates with showSplashScreen set to true.
        initialize(region, serverMode, consumerKey, consumerSecret, appId, rootActivity, true);
    }

    /**
     * Initialize the Ralnevan SDK. You should call Ralnevan.initialize() in a derived class of Activity in
     * onCreate().
     * 
     * @param region
     * @param serverMode
     * @param consumerKey
     * @param consumerSecret
     * @param appId
     * @param rootActivity
     *            : root activity which should be a class which extends Activity.
     * @param showSplashScreen
     *            : If set to true, show a splash screen, otherwise not. (default: true)
     */
    public static void initialize(Region region, ServerMode serverMode, String consumerKey, String consumerSecret, String appId, Activity rootActivity, boolean showSplashScreen) {
        // Only a warning: execution continues, so a second call runs Platform.create() and every
        // step below again.
        if (Platform.isCreated() && Platform.getInstance().isInitialized()) {
            Logger.warn("Ralnevan", "You cannot call Ralnevan.initialize() twice.");
        }

        // Platform must exist before the BucketID step below calls Platform.getInstance().
        Platform.create();

        // Read once here and reused for log flags, the bucket ID and the host override below. It
        // is null when the file is absent or does not parse.
        JSONObject developmentConfig = readInternalDebugConfig();
        // In a debug build the JSON config, when present, decides both log flags, each defaulting
        // to false, and the bare marker file is consulted only when there is no config. In any
        // other build only the marker file matters and can turn on debug logging, never verbose.
        if (SdkInfo.isDebugBuild()) {
            if (developmentConfig == null) {
                if (hasDebugFile()) {
                    Logger.setDebugEnabled(true);
                }
            } else {
                Logger.setDebugEnabled(developmentConfig.optBoolean("DebugLogEnabled", false));
                Logger.setVerboseEnabled(developmentConfig.optBoolean("VerboseLogEnabled", false));
            }

        } else {
            if (hasDebugFile()) {
                Logger.setDebugEnabled(true);
            }
        }

        // getInt() throws when "BucketID" is missing or not numeric; that exception is swallowed,
        // so a pending request is set only for a usable value.
        if (developmentConfig != null) {
            try {
                int bucketId = developmentConfig.getInt("BucketID");
                Platform.getInstance().setPendingRequest(bucketId);
            } catch (JSONException e) {
            }
        }
        Logger.verbose("Ralnevan", "developmentConfig:" + developmentConfig);

        // The check comes after Platform.create() and the log setup, so an unsupported region
        // leaves Platform created but ActivityStorage absent, and the lifecycle methods then log
        // "not initialized" and return.
        if (region != Region.JP && region != Region.KR) {
            Logger.error("Ralnevan", "Only Region.JP and KR available in this SDK version.");
            return;
        }
        // ActivityStorage has to exist before pushActivity(), which otherwise only logs an error
        // and drops the root activity.
        ActivityStorage.create();
        pushActivity(rootActivity);
        // Created from the application context rather than from rootActivity itself.
        CookieSyncManager.createInstance(rootActivity.getApplication().getApplicationContext());
        CallbackRegistry.createInstance();
        // SdkInfo and CallbackRegistry are set up before Platform.initialize(), which receives
        // every argument of this call.
        SdkInfo.initialize();
        Platform.getInstance().initialize(rootActivity, appId, region, serverMode, consumerKey, consumerSecret, showSplashScreen);
        Platform.getInstance().startAnalytics(rootActivity);
        RemoteLogger.init();

        // Host overrides apply only outside PRODUCTION. A SANDBOX or reserved mode with a config
        // file takes the path regions.<region>.hostConfig, e.g. regions.JP.hostConfig for
        // Region.JP.
        if (serverMode == ServerMode.PRODUCTION) {
            Logger.verbose("Ralnevan", "loadHostConfigForDevelopment skiped.  servermode is mismatch:" + serverMode);
        } else {
            if (developmentConfig == null) {
                Logger.verbose("Ralnevan", "Internal development config not found.");
            } else {
                try {
                    // A missing level in the path raises JSONException, which is logged verbosely;
                    // the default hosts then stay in place.
                    JSONObject regions = developmentConfig.getJSONObject("regions");
                    JSONObject region_body = regions.getJSONObject(region.toString());
                    JSONObject hostConfig = region_body.getJSONObject("hostConfig");
                    try {
                        // ServerConfig.getInstance() throws SDKException while no instance has
                        // been set, so the override is skipped and an error logged.
                        ServerConfig.getInstance().loadConfigFromJson(hostConfig);
                    } catch (SDKException e) {
                        Logger.error("Ralnevan", "ServerConfig is not initialized.", e);
                    }
                } catch (JSONException e) {
                    Logger.verbose("Ralnevan", "loadHostConfigForDevelopment does not complete:", e);
                }
            }
        }
        // For JP the SDK singleton is cast to JPLoginController, and the report is deferred until
        // AdIdHelper signals that the advertising info is available.
        if (region == Region.JP) {
            // The launch report goes to the hosts above, which the debug config may have replaced.
            AdIdHelper.runWhenReady(rootActivity, new AdIdHelper.OnCompleteListener() {
                public void onComplete() {
                    try {
                        ((JPLoginController) RalnevanSdk.getInstance()).reportInitialize();
                    } catch (SDKException e) {
                        Logger.error("Ralnevan", "Ralnevan System is not ready.", e);
                    }
                }
            });
        }
        // Runs for both supported regions, without waiting for the JP launch report.
        NotificationCenter.initialize();
        Platform.getInstance().sendConversionForRalnevan();
    }

    /**
     * Has an empty body.
     */
    public static void tick() {
    }

    /**
     * Only logs a deprecation warning.
     */
    public static void registerTick() {
        Logger.warn("Ralnevan", "As of version 1.4.4, Ralnevan.registerTick() was deprecated.  This function is no longer supported.");
    }

    /**
     * Registers a platform listener for the given activity.
     * 
     * @param listener
     *            provides various callbacks during the game.
     */
    public static void addPlatformListener(Activity activity, PlatformListener listener) {
        // Listeners are registered per Activity; before Platform exists the call only logs an
        // error and the listener is dropped.
        if (!Platform.isCreated()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
        } else {
            Platform.getInstance().addPlatformListener(activity, listener);
        }
    }

    /**
     * Removes a platform listener.
     * 
     * @param listener
     *            listener in which callback need to be removed.
     * 
     **/
    public static void removePlatformListener(Activity activity, PlatformListener listener) {
        if (!Platform.isCreated()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
        } else {
            Platform.getInstance().removePlatformListener(activity, listener);
        }
    }

    /**
     * Check the user's login status once the advertising info is available.
     */
    public static void checkLoginStatus() {
        // Unlike most entry points here, this throws instead of logging when initialize() has not
        // created ActivityStorage.
        if (!ActivityStorage.hasInstance()) {
            throw new IllegalStateException("Ralnevan system is not initialized");
        }
        // The activity is captured now, so the UI-thread post below goes to the activity current
        // at call time, even if another activity has become current by the time the advertising
        // info arrives.
        final Activity activity = ActivityStorage.getInstance().getActivity();
        if (activity == null) {
            Logger.error("Ralnevan", "Ralnevan.checkLoginStatus() failure.");
            return;
        }

        AdIdHelper.runWhenReady(activity, new AdIdHelper.OnCompleteListener() {

            @Override
            public void onComplete() {
                Logger.verbose("Ralnevan", "getAdvertisingInfo for checkLoginStatus");
                // onComplete() may arrive on a non-UI thread, so the status check is posted
                // through the captured activity's runOnUiThread().
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            RalnevanSdk.getInstance().checkLoginStatus();
                        } catch (SDKException e) {
                            Logger.error("Ralnevan", "Ralnevan.checkLoginStatus() failure.", e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Show the Login dialog box above the Activity
     */
    public static void showLoginDialog() {
        // Shows a login dialog that cannot be cancelled.
        showLoginDialog(false);
    }

    /**
     * Show the Login dialog box above the Activity
     * 
     * @param cancelable
     *            whether the login dialog can be cancelled.
     */
    public static void showLoginDialog(boolean cancelable) {
        try {
            // A failure is only logged; no PlatformListener callback is fired from here.
            RalnevanSdk.getInstance().showLogin(cancelable);
        } catch (SDKException e) {
            Logger.error("Ralnevan", "showLoginDialog() failure.", e);
        }
    }

    /**
     * this function opens logout dialog
     */
    public static void showLogoutDialog(final OnLogoutComplete onComplete) {
        // Every early exit calls onComplete.onCancel() when a callback was given, so a caller sees
        // onCancel() on each failure or refusal path.
        if (!isReady()) {
            Logger.error("Ralnevan", "Ralnevan system is not ready.");
            if (onComplete != null)
                onComplete.onCancel();
            return;
        }

        // Japan logs out at once through the SDK, with no confirmation step in this method.
        if (Platform.isJapan()) {
            try {
                RalnevanSdk.getInstance().logout(onComplete);
            } catch (SDKException e) {
                Logger.error("Ralnevan", "Ralnevan logout failure.", e);
                if (onComplete != null) {
                    onComplete.onCancel();
                }
            }
            return;
        }

        // Korea confirms through a native choice dialog built from translated strings. When the
        // platform is neither Japan nor Korea, the method returns without calling onComplete at
        // all.
        if (Platform.isKorea()) {
            // For Korea, we show native dialog
            String title = Text.translate("ログアウト");
            String message = Text.translate("ログアウトします。よろしいですか？");
            String okButtonLabel = Text.translate("OK");
            String cancelButtonLabel = Text.translate("キャンセル");
            try {
                DialogManager.getInstance().showChoice(title, message, okButtonLabel, cancelButtonLabel,
                        new DialogManager.ChoiceCallback() {

                            @Override
                            public void onPositive() {
                                // The logout is started only on the positive button; the SDK then
                                // reports to onComplete itself, except on SDKException, where
                                // onCancel() is called here.
                                try {
                                    RalnevanSdk.getInstance().logout(onComplete);
                                } catch (SDKException e) {
                                    Logger.error("Ralnevan", "Ralnevan logout failure.", e);
                                    if (onComplete != null) {
                                        onComplete.onCancel();
                                    }
                                }
                            }

                            @Override
                            public void onNegative() {
                                // Declining the dialog counts as a cancel, not an error.
                                if (onComplete != null) {
                                    onComplete.onCancel();
                                }
                            }
                        });
            } catch (SDKException e) {
                // Reached when the dialog manager itself is unavailable; the caller still receives
                // onCancel().
                Logger.error("Ralnevan", "Ralnevan.showLogoutDialog failure.", e);
                if (onComplete != null) {
                    onComplete.onCancel();
                }
            }
        }
    }

    /**
     * Hide splash screen
     */
    public static void hideSplashScreen() {
        // A failure is only logged.
        try {
            RalnevanSdk.getInstance().hideSplash();
        } catch (SDKException e) {
            Logger.error("Ralnevan", "Ralnevan.hideSplashScreen failure.", e);
        }
    }

    /**
     * Callback handling for the SDK on create.
     * call this in onCreate of your Activity
     */
    public static void onCreate(Activity activity) {
        // Each lifecycle forwarder updates ActivityStorage first and Platform second. All of them
        // use the same guard, and Platform.getInstance() is reached only after ActivityStorage
        // exists.
        if (!ActivityStorage.hasInstance()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        ActivityStorage.getInstance().onActivityCreated(activity);
        Platform.getInstance().onCreate(activity);
    }

    /**
     * Callback handling for the SDK to start.
     * call this in onStart of your Activity
     */
    public static void onStart(Activity activity) {
        if (!ActivityStorage.hasInstance()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        ActivityStorage.getInstance().onActivityStarted(activity);
        Platform.getInstance().onStart(activity);
    }

    /**
     * Callback handling for the SDK to pause.
     * call this in onPause of your Activity
     */
    public static void onPause(Activity activity) {
        if (!ActivityStorage.hasInstance()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        // RalnevanSdk.onPause() and the web dialog dismissal share one try block, so when the SDK
        // instance is unavailable the dialog is not dismissed.
        ActivityStorage.getInstance().onActivityPaused(activity);
        Platform.getInstance().onPause(activity);
        try {
            RalnevanSdk.getInstance().onPause();
            WebDialogController.getInstance().dismissDialog();
        } catch (SDKException e) {
            Logger.error("Ralnevan", "Ralnevan.onPause() failure.");
        }
    }

    /**
     * Callback handling for the SDK to resume; also sets the current activity.
     * call this in onResume of your Activity
     */
    public static void onResume(Activity activity) {
        if (!ActivityStorage.hasInstance()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        // Also makes the resumed activity current, which is what getCurrentActivity() and
        // checkLoginStatus() later read.
        ActivityStorage.getInstance().onActivityResumed(activity);
        setCurrentActivity(activity);
        Platform.getInstance().onResume(activity);
    }

    /**
     * Callback handling for the SDK to stop.
     * call this in onStop of your Activity
     */
    public static void onStop(Activity activity) {
        if (!ActivityStorage.hasInstance()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        ActivityStorage.getInstance().onActivityStopped(activity);
        Platform.getInstance().onStop(activity);
    }

    /**
     * Callback handling for the SDK to restart.
     * call this in onRestart of your Activity
     */
    public static void onRestart(Activity activity) {
        if (!ActivityStorage.hasInstance()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        ActivityStorage.getInstance().onActivityRestarted(activity);
        Platform.getInstance().onRestart(activity);
    }

    /**
     * Callback handling for the SDK to destroy.
     * call this in onDestroy of your Activity
     */
    public static void onDestroy(Activity activity) {
        if (!ActivityStorage.hasInstance()) {
            Logger.error("Ralnevan", "Ralnevan system is not initialized.");
            return;
        }
        // The billing controller is disposed before ActivityStorage and Platform learn of the
        // destroy, and only when an instance was created.
        if (GoogleInAppBillingV3Controller.hasInstance()) {
            GoogleInAppBillingV3Controller.getInstance().dispose();
        }
        ActivityStorage.getInstance().onActivityDestroyed(activity);
        Platform.getInstance().onDestroy(activity);
    }

    /**
     * Ralnevan SDK is ready. all functions would be callable.
     * 
     * @return true if Ralnevan SDK is ready, otherwise false
     */
    public static boolean isReady() {
        // Both checks are needed: Platform.getInstance() is called only after isCreated() holds,
        // so this returns false before initialize() instead of failing.
        return Platform.isCreated() && Platform.getInstance().isReady();
    }

    /**
     * @return true once Ralnevan.initialize has started setting up the platform.
     */
    public static boolean isInitialized() {
        // Delegates to Platform's own flag; false while Platform does not exist.
        return Platform.isCreated() && Platform.getInstance().isInitialized();
    }

    /**
     * Returns true when Root Activity is not in foreground.
     */
    public static boolean isRootActivityPaused() {
        // Calls ActivityStorage.getInstance() with no hasInstance() guard, so it depends on
        // initialize() having created ActivityStorage. It returns true when no tracked activity is
        // on screen.
        return !ActivityStorage.getInstance().isAnyoneOnScreen();
    }

    /**
     * @return When file .ralnevan.debug found, returns true.
     */
    private static boolean hasDebugFile() {
        // The marker is a file named .ralnevan.debug in the external storage root. Only its
        // presence counts; its contents are never read.
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String debugFilePath = sdcardPath + "/.ralnevan.debug";
        File file = new File(debugFilePath);
        return file.exists();
    }

    /**
     * read internal-development json config file on external storage.
     */
    public static JSONObject readInternalDebugConfig() {
        // Returns null when the file is missing. An unreadable or invalid file also ends in null,
        // through the parse failure below.
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String filePathString = sdcardPath + "/.ralnevan.debug.internal.json";
        File file = new File(filePathString);
        if (!file.exists()) {
            Logger.verbose("Ralnevan", "internal config file not found");
            return null;
        }
        StringBuffer fileContent = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(filePathString));
            // Lines are appended with no separator, so the JSON must stay valid when its lines are
            // joined, e.g. a string value split across two lines loses the line break.
            while (reader.ready()) {
                fileContent.append(reader.readLine());
            }
        } catch (FileNotFoundException e) {
            // Read errors are logged and the loop ends; whatever was read so far is still handed
            // to the parser.
            Logger.verbose("Ralnevan", "file read error:", e);
        } catch (IOException e) {
            Logger.verbose("Ralnevan", "file read error:", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.verbose("Ralnevan", "file read error:", e);
                }
            }
        }

        // Empty or partial content makes the JSONObject constructor throw, which is logged and
        // leaves configJson null.
        JSONObject configJson = null;
        try {
            configJson = new JSONObject(fileContent.toString());
        } catch (JSONException e) {
            Logger.error("Ralnevan", "json serialize error:", e);
        }
        return configJson;
    }

    /**
     * Callbacks registered per Activity through addPlatformListener() and removed through
     * removePlatformListener(), covering splash completion and the outcomes of a login attempt.
     */
    public static interface PlatformListener {

        /**
         * <p>
         * Callback event when splash screen is completed.
         * </p>
         */
        void onSplashComplete();

        /**
         * <p>
         * Callback event when login is complete.
         * </p>
         * 
         * @param userId
         *            The authenticated UserId in string format.
         */
        void onLoginComplete(String userId);

        /**
         * <p>
         * Callback event when login is cancelled.
         * </p>
         */
        void onLoginCancel();

        /**
         * <p>
         * Callback event when login fails.
         * </p>
         * 
         * @param error
         *            An object of type Error to identify the error generated.
         */
        void onLoginError(Error error);

        /**
         * <p>
         * Callback event when login is required.
         * </p>
         */
        void onLoginRequired();

    } // PlatformListener

    /**
     * Result of showLogoutDialog(): onSuccess() comes from the SDK logout, and onCancel() covers
     * refusal, unreadiness and every SDKException path in this class.
     */
    public static interface OnLogoutComplete {
        public void onSuccess();

        public void onCancel();
    }

    /**
     * A null grade ends the call at once, with onDismiss() when a callback exists. Otherwise the
     * callback is stored in CallbackRegistry, and the returned integer ID is what ties the partial
     * view back to it.
     */
    public static void openUpgradeDialog(TargetUserGrade targetGrade, OnUpgradeDialogComplete callback) {
        if (targetGrade == null) {
            Logger.error("Ralnevan", "Target user grade is empty");
            if (callback != null) {
                callback.onDismiss();
            } else {
                Logger.error("Ralnevan", "callback is empty");
            }
            return;
        }
        int pushedCallback = CallbackRegistry.getInstance().push(callback);
        Logger.info("Ralnevan", "Now callback " + Integer.toString(pushedCallback) + " is pushed");

        PartialViewController controller = PartialViewController.getInstance();
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The enum itself is put in the map, not its toString() value.
        params.put("targetGrade", targetGrade);
        try {
            // If show() throws, onDismiss() is called directly here, while the callback still
            // remains pushed in the registry.
            controller.show(PartialViewController.PartialViewType.UpgradeUser, pushedCallback, params);
        } catch (SDKException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onDismiss();
            }
        }
    }

    public static interface OnUpgradeDialogComplete {
        public void onDismiss();
    }

    /**
     * On SDKException the failure is only logged, and callBack is never invoked.
     */
    public static void showNicknameRegistrationDialog(String default_nickname, OnNicknameRegistrationComplete callBack) {
        try {
            WebDialogController.getInstance().registerNickname(default_nickname, callBack);
        } catch (SDKException e) {
            Logger.error("Ralnevan", "showNicknameRegistrationDialog() failure.", e);
        }
    }

    /**
     * onSuccess() reports through its flag whether the registered nickname is new.
     */
    public static interface OnNicknameRegistrationComplete {
        public void onSuccess(boolean isNewNickname);
    }
}
