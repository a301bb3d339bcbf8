/*
 * Static helpers that the rest of the package calls for device state, app metadata and view setup.
 * Network and ringer checks read Android system services, and manifest lookups go through
 * PackageManager. checkNetworkOrPrompt combines isNetworkAvailable with the info dialog in
 * ErrorDialogs. createGame builds the WebQroomHost named in the manifest's "game_class" metadata
 * by reflection, and the WebView and View helpers tear down or reconfigure views. The class holds
 * no state, and its private constructor leaves only the static methods to call.
 */
package jp.obdelor.webqroom;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;

public class AppUtils {
    private static final String LOG_TAG = AppUtils.class.getSimpleName();

    private AppUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that case yields false
        // instead of dereferencing null.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null ? ni.isConnected() : false;
    }

    public static boolean checkNetworkOrPrompt(Context context) {
        final boolean result;
        // When offline, the info dialog is shown and false is returned so the caller can stop what
        // it was doing. The listener is empty, so the dialog's only button just dismisses it.
        if (!isNetworkAvailable(context)) {
            ErrorDialogs.showInfoDialog(context, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int w) {
                }
            });
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    public static boolean isRingerNormal(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final int rm = audio.getRingerMode();
        return rm == AudioManager.RINGER_MODE_NORMAL;
    }

    public static String getAppName(Context context) {
        String mainActivity;
        try {
            PackageManager manager = context.getPackageManager();
            mainActivity = manager.getApplicationLabel(
                    manager.getApplicationInfo(context.getPackageName(), 0)).toString();
        } catch (PackageManager.NameNotFoundException nnfe) {
            // An unknown package yields an empty string rather than null, so callers can use the
            // result without a null check.
            mainActivity = "";
        }
        return mainActivity;
    }

    public static ComponentName getMainActivity(Context context) {
        String thisClassName = context.getPackageName();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(thisClassName,
                    PackageManager.GET_ACTIVITIES);
            String mainActivity = null;
            // The first declared activity is the fallback. Any activity whose class loads and
            // extends BaseGameActivity replaces it and ends the scan. For example, activities
            // [Splash, Game] where only Game extends BaseGameActivity yield Game; if neither does,
            // Splash is returned. Classes that fail to load are skipped, but one can still be the
            // fallback if it is listed first.
            for (ActivityInfo ai : pi.activities) {
                if (mainActivity == null) {
                    mainActivity = ai.name;
                }
                Class<?> cls;
                try {
                    cls = Class.forName(ai.name);
                } catch (ClassNotFoundException e) {
                    continue;
                }
                if (BaseGameActivity.class.isAssignableFrom(cls)) {
                    mainActivity = ai.name;
                    break;
                }
            }
            // mainActivity stays null only when the manifest lists no activities.
            if (mainActivity != null) {
                return new ComponentName(thisClassName, mainActivity);
            } else {
                return null;
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            return null;
        }
    }

    /**
     * マニフェストのメタデータ "game_class" に書かれたクラスを生成します。生成できなければ null を返します。
     */
    public static WebQroomHost createGame(Context context) {
        String gameClass;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The metadata value must be a fully qualified class name with an accessible
            // no-argument constructor, because newInstance calls that constructor. Access,
            // instantiation and class-lookup failures, and a missing package, all fall through to
            // the null return.
            gameClass = app.metaData.getString("game_class");
            try {
                Class<?> clz = Class.forName(gameClass);
                return (WebQroomHost) clz.newInstance();
            } catch (IllegalAccessException e) {
            } catch (InstantiationException e) {
            } catch (ClassNotFoundException e) {
            }
        } catch (PackageManager.NameNotFoundException nne) {
        }
        return null;
    }

    public static void destroyWebView(WebView webView) {
        if (webView != null) {
            // Loading is stopped and both clients are detached before destroy, so the old client
            // objects are no longer attached when the view is torn down.
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
        }
    }

    public static void enableSoftwareLayer(View view) {
        // setLayerType is looked up by reflection and called only on API 11 or later; the null
        // Paint argument means the default paint. Reflection failures are ignored and leave the
        // view unchanged, while an IllegalArgumentException is rethrown as a programming error.
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                View.class.getMethod("setLayerType", int.class, Paint.class).invoke(view, View.LAYER_TYPE_SOFTWARE, null);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("Logic error", e);
            } catch (SecurityException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }
    }

    public static int getRawResourceId(Context context, String name) {
        // The last extension is stripped so a file name maps to a raw resource name: "bgm.ogg"
        // becomes "bgm" and "a.b.mp3" becomes "a.b". A name without a dot, or with only a leading
        // dot, is unchanged. getIdentifier returns 0 when no raw resource has that name.
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }
}
