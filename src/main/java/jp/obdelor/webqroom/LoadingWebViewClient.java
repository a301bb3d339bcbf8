/*
 * WebViewClient that shows the host's overlay when a page starts loading, forwards start and
 * finish events to registered listeners, and syncs cookies after each load. For HTTP auth it first
 * uses credentials the WebView has already stored, then the "basicAuth" array of the game JSON,
 * and otherwise cancels the challenge. URL loads are blocked when offline and left to the WebView
 * only when the game reports the URL as internal.
 */
package jp.obdelor.webqroom;

import android.graphics.Bitmap;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingWebViewClient extends WebViewClient {
    protected BaseGameActivity activity;
    protected WebViewHost gameView;
    private WebQroomHost game;

    private static final String LOG_TAG = LoadingWebViewClient.class.getSimpleName();
    /**
     * Listeners are called in registration order, and a listener added twice is called twice.
     */
    private List<PageEventListener> listeners = new ArrayList<PageEventListener>();

    public LoadingWebViewClient(BaseGameActivity activity, WebView webView) {
        super();
        this.activity = activity;
        this.game = activity.getGameConfig();
    }

    public LoadingWebViewClient(BaseGameActivity activity, WebViewHost gameView) {
        // Clients built from a bare WebView keep gameView null, and onPageStarted then skips the
        // overlay.
        this(activity, gameView.getWebView());
        this.gameView = gameView;
    }

    public void addPageListener(PageEventListener listener) {
        listeners.add(listener);
    }

    public void removePageListener(PageEventListener listener) {
        listeners.remove(listener);
    }

    public void attachCommands() {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (gameView != null) {
            gameView.showOverlay();
        }
        // Iterating over a copy lets a listener add or remove listeners during the callback
        // without a ConcurrentModificationException.
        for (PageEventListener listener : new ArrayList<PageEventListener>(listeners)) {
            listener.onPageStarted(view, url, favicon);
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        for (PageEventListener listener : new ArrayList<PageEventListener>(listeners)) {
            listener.onPageFinished(view, url);
        }

        // CookieSyncManager.createInstance must have been called earlier in the process, because
        // getInstance throws otherwise.
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // A null result means the WebView has nothing stored for this host and realm.
        String[] credential = view.getHttpAuthUsernamePassword(host, realm);
        if (credential != null) {
            // If username or password is not null, it is already set.
            handler.proceed(credential[0], credential[1]);
        } else {
            // Look for matching credentials in the "basicAuth" entries of the game config.
            JSONObject gameJson = activity.getGameJson();
            try {
                // Each entry needs host, realm, id and password, and a missing key in any entry
                // scanned before a match cancels the request. The realm must match exactly and the
                // host goes through matchesHost, so an entry with host "h" answers challenges from
                // "h" and "H:8080".
                JSONArray basicAuth = gameJson.getJSONArray("basicAuth");
                boolean providedCredential = false;
            	for (int i = 0; i < basicAuth.length(); ++i) {
            	    JSONObject auth = basicAuth.getJSONObject(i);
            		String hostCandidate = auth.getString("host");
            		String realmCandidate = auth.getString("realm");
            		String idCandidate = auth.getString("id");
            		String passwordCandidate = auth.getString("password");
            		if (matchesHost(host, hostCandidate) && realmCandidate.equals(realm)) {
            			handler.proceed(idCandidate, passwordCandidate);
                        providedCredential = true;
            			break;
            		}
            	}
                if (!providedCredential) {
                    handler.cancel();
                }
            } catch (JSONException e) {
                handler.cancel();
            }
        }
    }

    private static boolean matchesHost(String host, String hostCandidate) {
        // A match is case-insensitive equality, or the challenge host being the candidate followed
        // by ":" and a port; an empty candidate never matches.
        return host != null && hostCandidate != null && hostCandidate.length() > 0
                && (host.equalsIgnoreCase(hostCandidate)
                        || host.toLowerCase(java.util.Locale.ENGLISH).startsWith(
                                hostCandidate.toLowerCase(java.util.Locale.ENGLISH) + ":"));
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the URL itself.
        if (url == null) {
            return false;
        }
        // When offline, the dialog is shown and returning true suppresses the load.
        if (!AppUtils.checkNetworkOrPrompt(activity)) {
            return true;
        }
        // This method is final, so subclasses customise routing through shouldOpenExternally; a
        // true result keeps the URL out of this WebView.
        return shouldOpenExternally(view, url);
    }

    protected boolean shouldOpenExternally(WebView view, String url) {
        return !game.isInternalUrl(url);
    }

    public static interface PageEventListener {
        /**
         * ページの読み込みが始まったときに呼ばれるメソッドです。
         * @param view View
         * @param url ページのURL
         * @param favicon favicon
         */
        void onPageStarted(WebView view, String url, Bitmap favicon);

        /**
         * ページが読み込み終わったときに呼ばれるメソッドです。
         * @param view View
         * @param url ページのURL
         */
        void onPageFinished(WebView view, String url);
    }

    /**
     * No-op PageEventListener for subclasses that need only one of the two callbacks.
     */
    public static class PageHook implements PageEventListener {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {}

        @Override
        public void onPageFinished(WebView view, String url) {}

    }
}
