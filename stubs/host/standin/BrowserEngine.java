/*
 * Stand-in for the WebView's browser engine (not a browser): Robolectric's WebView loads nothing,
 * so this shadow fetches each URL the app loads over HTTP, as a browser would, and hands the
 * WebView's WebViewClient the callbacks: onPageStarted, shouldOverrideUrlLoading for redirects and
 * for page-initiated navigations (so redirects to ngcore:///, ffjm:///, sphybrid://, webqroom://
 * reach the app), onLoadResource for src= resources, onPageFinished, onReceivedError. Cookies go
 * through CookieManager both ways. It runs no script: a <meta http-equiv="refresh"> is followed,
 * and press(view, label) presses a page's link/button by loading the URL its script would load.
 * Navigations run on the main looper (idle it, or call settle()). As a device's WebView does, a
 * WebView in use lets CookieSyncManager.getInstance() work without createInstance().
 *
 * Use: @Config(shadows = BrowserEngine.class) on the test or the start.
 */
package standin;

import android.graphics.Picture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class BrowserEngine extends ShadowWebView {
    private static final Pattern LINK = Pattern.compile("<a\\b[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL);
    private static final Pattern REFRESH = Pattern.compile("<meta http-equiv=\"refresh\" content=\"\\d+;url=([^\"]*)\"");
    private static final Pattern SRC = Pattern.compile("<(?:img|script|iframe)\\b[^>]*src=\"([^\"]*)\"");
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);

    @RealObject
    private WebView view;
    private String html = "";
    private String pageUrl;
    /** What getUrl() answers: the page loaded or committed last ("javascript:" loads don't change it). */
    private String currentUrl;
    private int generation;
    private WebView.PictureListener pictureListener;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Implementation
    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Implementation
    protected void loadUrl(final String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        if (url == null || url.startsWith("javascript:")) {
            return;
        }
        currentUrl = url;
        CookieSyncManager.createInstance(view.getContext());
        final int gen = ++generation;
        main.post(() -> navigate(url, false, gen));
    }

    @Implementation
    protected void loadDataWithBaseURL(final String baseUrl, final String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        currentUrl = null;
        CookieSyncManager.createInstance(view.getContext());
        final int gen = ++generation;
        main.post(() -> showData(baseUrl == null || baseUrl.isEmpty() ? "about:blank" : baseUrl, data, gen));
    }

    @Implementation
    protected void loadData(final String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        currentUrl = null;
        CookieSyncManager.createInstance(view.getContext());
        final int gen = ++generation;
        main.post(() -> showData("about:blank", data, gen));
    }

    @Implementation
    protected void stopLoading() {
        generation++;
    }

    @Implementation
    protected void reload() {
        super.reload();
        if (pageUrl != null) {
            final int gen = ++generation;
            final String url = pageUrl;
            main.post(() -> navigate(url, false, gen));
        }
    }

    @Implementation
    protected String getUrl() {
        return currentUrl != null ? currentUrl : super.getUrl();
    }

    @Implementation
    protected void setPictureListener(WebView.PictureListener listener) {
        pictureListener = listener;
    }

    /** The page the view shows: its HTML. */
    public static String html(WebView view) {
        return engine(view).html;
    }

    /** The page's visible text, tags removed. */
    public static String text(WebView view) {
        String h = engine(view).html.replaceAll("(?s)<(title|script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ");
        return decode(h).replaceAll("\\s+", " ").trim();
    }

    public static String title(WebView view) {
        Matcher m = TITLE.matcher(engine(view).html);
        return m.find() ? decode(m.group(1)) : "";
    }

    /** Label -> URL of each link/button on the page. */
    public static Map<String, String> buttons(WebView view) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        Matcher m = LINK.matcher(engine(view).html);
        while (m.find()) {
            out.put(decode(m.group(2).replaceAll("<[^>]*>", "")).trim(), decode(m.group(1)));
        }
        return out;
    }

    /** Presses the page's button with this label, as the page's script would: loads its URL. */
    public static void press(WebView view, String label) {
        if (view == null) {
            throw new AssertionError("no page shown to press \"" + label + "\" on");
        }
        String url = buttons(view).get(label);
        if (url == null) {
            throw new IllegalArgumentException("no button \"" + label + "\" on " + engine(view).pageUrl + ": " + buttons(view).keySet());
        }
        BrowserEngine e = engine(view);
        final String target = resolve(e.pageUrl, url);
        final int gen = ++e.generation;
        e.main.post(() -> e.navigate(target, true, gen));
    }

    /**
     * Lets navigations and background HTTP callbacks finish: for about millis, runs the main
     * looper and moves its clock on as much as real time passes, so delayed tasks run as on a device.
     */
    public static void settle(int millis) {
        long start = System.currentTimeMillis(), last = start;
        ShadowLooper.idleMainLooper();
        while (last - start < millis) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, java.util.concurrent.TimeUnit.MILLISECONDS);
            last = now;
        }
    }

    private static BrowserEngine engine(WebView view) {
        return (BrowserEngine) Shadow.extract(view);
    }

    private static String decode(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    private static String resolve(String base, String url) {
        try {
            return base == null || base.startsWith("about:") ? url : new java.net.URI(base).resolve(url).toString();
        } catch (java.net.URISyntaxException | IllegalArgumentException e) {
            return url;
        }
    }

    private WebViewClient client() {
        WebViewClient c = getWebViewClient();
        return c != null ? c : new WebViewClient();
    }

    /** Asks the app whether it takes over a navigation, as WebView does for page-initiated and redirected loads. */
    private boolean overridden(final String url, final boolean redirect) {
        WebResourceRequest req = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return !redirect; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return client().shouldOverrideUrlLoading(view, req);
    }

    private void navigate(String url, boolean fromPage, int gen) {
        if (gen != generation) return;
        if (fromPage && overridden(url, false)) return;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            client().onReceivedError(view, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "net::ERR_UNKNOWN_URL_SCHEME", url);
            return;
        }
        if (fromPage) pushEntryToHistory(url);
        currentUrl = url;
        client().onPageStarted(view, url, null);
        String current = url;
        for (int hops = 0; hops < 10; hops++) {
            if (gen != generation) return;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(current).openConnection();
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent", String.valueOf(view.getSettings().getUserAgentString()));
                String cookie = CookieManager.getInstance().getCookie(current);
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                int status = c.getResponseCode();
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                    if (!"Set-Cookie".equalsIgnoreCase(h.getKey())) continue;
                    for (String sc : h.getValue()) CookieManager.getInstance().setCookie(current, sc);
                }
                if (status >= 300 && status < 400 && c.getHeaderField("Location") != null) {
                    String next = resolve(current, c.getHeaderField("Location"));
                    if (overridden(next, true)) return;
                    if (!next.startsWith("http")) {
                        client().onReceivedError(view, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "net::ERR_UNKNOWN_URL_SCHEME", next);
                        return;
                    }
                    current = next;
                    continue;
                }
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (!current.equals(url)) pushEntryToHistory(current);
                currentUrl = current;
                show(current, body, gen);
                return;
            } catch (IOException e) {
                client().onReceivedError(view, WebViewClient.ERROR_CONNECT, String.valueOf(e), current);
                return;
            } finally {
                if (c != null) c.disconnect();
            }
        }
        client().onReceivedError(view, WebViewClient.ERROR_REDIRECT_LOOP, "too many redirects", url);
    }

    private void showData(String url, String data, int gen) {
        if (gen != generation) return;
        client().onPageStarted(view, url, null);
        show(url, data, gen);
    }

    /** Shows a fetched page: resources, finished callbacks, then any refresh the page asks for. */
    private void show(String url, String body, final int gen) {
        if (gen != generation) return;
        pageUrl = url;
        html = body == null ? "" : body;
        Matcher src = SRC.matcher(html);
        while (src.find()) client().onLoadResource(view, resolve(url, decode(src.group(1))));
        WebChromeClient chrome = getWebChromeClient();
        if (chrome != null) {
            chrome.onProgressChanged(view, 100);
            chrome.onReceivedTitle(view, title(view));
        }
        client().onPageFinished(view, url);
        if (pictureListener != null) pictureListener.onNewPicture(view, new Picture());
        Matcher refresh = REFRESH.matcher(html);
        if (refresh.find() && gen == generation) {
            final String next = resolve(url, decode(refresh.group(1)));
            main.post(() -> navigate(next, true, gen));
        }
    }
}
