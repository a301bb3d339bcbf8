/*
 * Passes Android activity lifecycle events to a list of billing plugins chosen by market code, and
 * opens the dashboard web activity for dialog, overlay and any-URL requests. The constructor
 * builds and initializes the plugin list before it creates the community button controller, which
 * the overlay's badge check reads later. Each lifecycle callback finds a method of the same name
 * on each plugin by reflection, and tries a version taking an Activity before a no-argument one.
 * Each dashboard launch is tagged with a random response id and gets a receiver that reports
 * dismissal only for broadcasts carrying that id.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanSdk;
import com.ralnevan.android.Platform;
import com.ralnevan.android.PlatformPlugin;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.korean.KRTStoreController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Japanese {@link Platform} layer.
 */
public final class JPPlatform implements Platform.Delegate
{
    /**
     * Filled once in initPlugins; it stays empty when the market code matches none of the handled
     * cases, and then the lifecycle loops do nothing.
     */
    private List<PlatformPlugin> plugins;

    public JPPlatform(Activity activity) {
        Logger.debug("JPPlatform", "constructor of JPPlatform called");
        initPlugins(activity);
        CommunityButtonController.create(activity);
    }

    private void initPlugins(Activity activity) {
        plugins = new ArrayList<PlatformPlugin>();
        // DAUM and GOOGLE_ANDROID_MARKET both add the Google billing singleton, SK_TSTORE adds the
        // T Store singleton, and any other market code adds nothing.
        switch (Ralnevan.getMarketCode()) {
        case DAUM:
            plugins.add(GoogleInAppBillingV3Controller.getInstance());
            break;
        case GOOGLE_ANDROID_MARKET:
            plugins.add(GoogleInAppBillingV3Controller.getInstance());
            break;
        case SK_TSTORE:
            plugins.add(KRTStoreController.getInstance());
            break;
        default:
            break;
        }

        // Every plugin is initialized with the activity here, before any lifecycle call can reach
        // it.
        for (PlatformPlugin plugin : plugins) {
            plugin.initialize(activity);
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included, whose parameter types match
     * exactly; a missing or inaccessible method gives null and a log line instead of an exception.
     */
    private static Method findMethod(Object o, String method, Class<?> ... params) {
        try {
            return o.getClass().getMethod(method, params);
        } catch (SecurityException e) {
            Logger.info("JPPlatform", "cannot find " + method);
        } catch (NoSuchMethodException e) {
            Logger.info("JPPlatform", "cannot find " + method);
        }
        return null;
    }

    /**
     * The Activity overload wins; for example, a plugin with both onPause(Activity) and onPause()
     * gets only the first. An exception thrown inside the plugin method arrives wrapped as
     * InvocationTargetException and is only logged, so the caller's loop goes on to the next
     * plugin.
     */
    private static void invokeLifecycle(Activity activity, PlatformPlugin plugin, String method) {
        try {
            Method m = findMethod(plugin, method, Activity.class);
            if (m != null) {
                m.invoke(plugin, activity);
            } else {
                m = findMethod(plugin, method);
                if (m != null) {
                    m.invoke(plugin);
                }
            }
        } catch (SecurityException e) {
            Logger.info("JPPlatform", "cannot invoke " + method);
        } catch (IllegalAccessException e) {
            Logger.info("JPPlatform", "cannot invoke " + method);
        } catch (InvocationTargetException e) {
            Logger.info("JPPlatform", "cannot invoke " + method);
        }
    }

    @Override
    public final void onCreate(Activity activity) {
        // call onCreate() in PlatformPlugins
        for (PlatformPlugin plugin : plugins) {
            invokeLifecycle(activity, plugin, "onCreate");
        }
    }

    @Override
    public final void onStart(Activity activity) {
        // call onStart() in PlatformPlugins
        for (PlatformPlugin plugin : plugins) {
            invokeLifecycle(activity, plugin, "onStart");
        }
    }

    @Override
    public final void onResume(Activity activity) {
        // call onResume() in PlatformPlugins
        for (PlatformPlugin plugin : plugins) {
            invokeLifecycle(activity, plugin, "onResume");
        }
    }

    @Override
    public final void onPause(Activity activity) {
        // call onPause() in PlatformPlugins
        for (PlatformPlugin plugin : plugins) {
            invokeLifecycle(activity, plugin, "onPause");
        }
    }

    @Override
    public final void onStop(Activity activity) {
        // call onStop() in PlatformPlugins
        for (PlatformPlugin plugin : plugins) {
            invokeLifecycle(activity, plugin, "onStop");
        }

        // onStop is the only callback that also reaches the SDK singleton, after the plugins; an
        // SDKException here is logged and ignored.
        try {
            RalnevanSdk.getInstance().onStop();
        } catch (SDKException e) {
            Logger.error("JPPlatform", "LoginController is not ready.");
        }
    }

    @Override
    public final void onRestart(Activity activity) {
        // call onRestart() in PlatformPlugins
        for (PlatformPlugin plugin : plugins) {
            invokeLifecycle(activity, plugin, "onRestart");
        }
    }

    @Override
    public final void onDestroy(Activity activity) {
        // call onDestroy() in PlatformPlugins
        for (PlatformPlugin plugin : plugins) {
            invokeLifecycle(activity, plugin, "onDestroy");
        }
    }

    @Override
    public final void showDialog(final Service.OnDialogComplete complete) throws SDKException {
        // The plain dialog passes overlay false, so showDashboard starts the activity with a null
        // URL.
        this.showDashboard(complete, false);
    }

    @Override
    public final void showOverlay(final Service.OnDialogComplete complete) throws SDKException {
        // The overlay passes true, so showDashboard builds a /_dashboard URL carrying the badge
        // flag.
        this.showDashboard(complete, true);
    }

    private void showDashboard(final Service.OnDialogComplete complete,
            boolean overlay) {
        // start observing dashboard dismiss event
        final String responseId = UUID.randomUUID().toString();

        // A missing response_id extra gives null, which never equals the UUID, so such broadcasts
        // and those from other launches never call onDismiss.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // check responseId to ensure the event is about the current loading.
                String currentResponseId = intent.getStringExtra("response_id");
                if (responseId.equals(currentResponseId)) {
                    if (complete != null) {
                        complete.onDismiss();
                    }
                }
            }
        };

        // url stays null for the plain dialog, and for the overlay when ServerConfig throws.
        String url = null;
        if (overlay) {
            // The badge is "1" only when the community button is VISIBLE; a visible button gives
            // base URL + "/_dashboard?badge=1".
            String badge = (CommunityButtonController.getInstance().getVisibility() == View.VISIBLE) ? "1" :
                "0";
            try {
                ServerConfig config = ServerConfig.getInstance();
                url = config.getSpWebBaseUrl() + "/_dashboard?badge=" + badge;
            } catch (SDKException e) {
                e.printStackTrace();
            }
        }

        RalnevanDashboardActivity.start(responseId, url, receiver);
    }

    @Override
    public final void showDialogFor(String url, final Service.OnDialogComplete complete) throws SDKException {
        // start observing dashboard dismiss event
        final String responseId = UUID.randomUUID().toString();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // check responseId to ensure the event is about the current loading.
                String currentResponseId = intent.getStringExtra("response_id");
                if (responseId.equals(currentResponseId)) {
                    if (complete != null) {
                        complete.onDismiss();
                    }
                }
            }
        };

        // Unlike showDashboard, this method does not catch an SDKException from the config lookup;
        // it passes it to the caller.
        ServerConfig config = ServerConfig.getInstance();
        url = config.getSpWebBaseUrl() + "/_u?u=" + Uri.encode(url);

        RalnevanDashboardActivity.start(responseId, url, receiver);
    }
}
