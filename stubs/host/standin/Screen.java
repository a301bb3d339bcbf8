/*
 * Stand-in for a device screen (not app code), for the start and the example under Robolectric:
 * lists the windows on screen (activities, dialogs, panels) with their visible views, texts and
 * the page in each WebView (as BrowserEngine fetched it), finds a WebView by its URL, and saves a
 * screenshot of the windows drawn on one bitmap.
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class Screen {
    private Screen() {
    }

    /** The root views of the windows on screen, bottom first. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        List<View> out = new ArrayList<View>();
        try {
            Class<?> wmg = Class.forName("android.view.WindowManagerGlobal");
            Object global = wmg.getMethod("getInstance").invoke(null);
            Field views = wmg.getDeclaredField("mViews");
            views.setAccessible(true);
            for (View v : new ArrayList<View>((List<View>) views.get(global))) {
                if (v.getVisibility() == View.VISIBLE) out.add(v);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** What the screen shows: each window, its visible views and texts, and the page in each WebView. */
    public static String describe() {
        return describe(null);
    }

    /** Like describe(), for the windows of one activity (its own window, its dialogs and panels) only. */
    public static String describe(Activity activity) {
        StringBuilder b = new StringBuilder();
        for (View root : windows()) {
            Activity owner = activityOf(root);
            if (activity != null && owner != null && owner != activity) continue;
            Object title = root.getLayoutParams() instanceof WindowManager.LayoutParams
                    ? ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle() : "";
            b.append("  window ").append(title).append('\n');
            describe(root, "    ", b);
        }
        return b.toString();
    }

    /** The activity a window belongs to, found from the contexts of its first views; null if none. */
    public static Activity activityOf(View root) {
        for (View v = root; v != null; v = v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 ? ((ViewGroup) v).getChildAt(0) : null) {
            for (Context c = v.getContext(); c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext()) {
                if (c instanceof Activity) return (Activity) c;
            }
        }
        return null;
    }

    private static void describe(View v, String indent, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        String line = null;
        if (v instanceof WebView) {
            WebView w = (WebView) v;
            line = "WebView" + id + " url=" + w.getUrl() + "\n" + indent + "  page \"" + BrowserEngine.title(w) + "\": "
                    + clip(BrowserEngine.text(w)) + "\n" + indent + "  buttons " + BrowserEngine.buttons(w).keySet();
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line = v.getClass().getSimpleName() + id + " \"" + ((TextView) v).getText() + "\"";
        } else if (!id.isEmpty()) {
            line = v.getClass().getSimpleName() + id;
        }
        if (line != null) b.append(indent).append(line).append('\n');
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            ViewGroup g = (ViewGroup) v;
            for (int k = 0; k < g.getChildCount(); k++) describe(g.getChildAt(k), line == null ? indent : indent + "  ", b);
        }
    }

    private static String clip(String s) {
        return s.length() > 200 ? s.substring(0, 200) + "..." : s;
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) return "";
        try {
            return "#" + v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return "#" + v.getId();
        }
    }

    /** The shown WebView, topmost window first, whose URL matches the regex urlPart; null if none. */
    public static WebView webView(String urlPart) {
        List<View> roots = windows();
        for (int k = roots.size() - 1; k >= 0; k--) {
            WebView w = webView(roots.get(k), java.util.regex.Pattern.compile(urlPart));
            if (w != null) return w;
        }
        return null;
    }

    private static WebView webView(View v, java.util.regex.Pattern urlPart) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof WebView) {
            String url = ((WebView) v).getUrl();
            return url != null && urlPart.matcher(url).find() ? (WebView) v : null;
        }
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                WebView w = webView(((ViewGroup) v).getChildAt(k), urlPart);
                if (w != null) return w;
            }
        }
        return null;
    }

    /** Waits (idling the main looper) up to millis for a WebView whose URL matches urlPart. */
    public static WebView waitForWebView(String urlPart, int millis) {
        for (int waited = 0; waited <= millis; waited += 100) {
            WebView w = webView(urlPart);
            if (w != null && BrowserEngine.html(w).length() > 0) return w;
            BrowserEngine.settle(100);
        }
        return null;
    }

    /** Taps the middle of a view as a finger would: a down and an up event sent to its window. */
    public static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Draws the windows on screen, bottom first, into a PNG file. */
    public static File screenshot(File file) throws IOException {
        List<View> roots = windows();
        View base = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
