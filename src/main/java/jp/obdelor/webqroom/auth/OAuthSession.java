/*
 * Runs a two-step OAuth login over the activity's async HTTP client and hands the resulting
 * session to the WebView. login fetches a token from authorizeUrl, the auth service's authorize
 * turns it into a verifier, and sendVerifier posts both to sessionUrl. On success the client's
 * cookies are copied into the WebView cookie manager, and then the listener and the completion
 * listeners are told. A state field shared with a 30-second timeout task lets the timeout act only
 * while a step is in flight.
 */
package jp.obdelor.webqroom.auth;

import android.content.DialogInterface;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.ErrorDialogs;
import jp.obdelor.webqroom.net.CookieUtils;
import jp.obdelor.webqroom.sdk.AuthFlow;
import jp.obdelor.webqroom.sdk.Callback;
import jp.obdelor.webqroom.sdk.DeviceInfo;
import jp.obdelor.webqroom.sdk.Outcome;
import jp.obdelor.webqroom.sdk.SdkError;
import jp.obdelor.webqroom.sdk.SdkFactory;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthSession extends BaseSession {

    private static final String TAG = OAuthSession.class.getSimpleName();

    protected final AsyncHttpClient client;
    protected final CookieStore cookieStore;
    protected final String authorizeUrl;
    protected final String sessionUrl;

    /**
     * Name of the JSON field and of the cookie that hold the session id; the three-argument
     * constructor uses "session_id".
     */
    private final String sessionIdKey;

    /**
     * NONE at first and after cancelPending; the other two values mark which request is in flight.
     */
    private enum State {
        NONE,
        AUTHORIZING,
        SENDING_VERIFIER,
    }

    private State state = State.NONE;

    // cancels a login step that has not answered in time
    private final Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            // cancelPending sets the state to NONE, so a timeout that fires after cancel does
            // nothing.
            if (state == State.AUTHORIZING || state == State.SENDING_VERIFIER) {
                client.cancelRequests(activity, true);
                showErrorAndFinish();
            }
        }

    };

    public OAuthSession(BaseGameActivity activity, String authorizeUrl, String sessionUrl) {
        this(activity, authorizeUrl, sessionUrl, "session_id");
    }

    public OAuthSession(BaseGameActivity activity, String authorizeUrl, String sessionUrl, String sessionIdKey) {
        super(activity);
        this.client = activity.getHttpClient();
        this.cookieStore = activity.getCookieStore();
        this.authorizeUrl = authorizeUrl;
        this.sessionUrl = sessionUrl;
        this.sessionIdKey = sessionIdKey;
    }

    @Override
    public void login(final Session.SessionListener listener) {
        // The Handler binds to the calling thread's looper, so login must be called on a thread
        // that has one, such as the main thread.
        final Handler handler = new Handler();

        // If neither HTTP callback removes the task within 30000 ms, timeoutTask calls
        // cancelRequests and shows the error dialog.
        handler.postDelayed(timeoutTask, 30000L);

        state = State.AUTHORIZING;
        client.get(null, authorizeUrl, getHeaders(), null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                handler.removeCallbacks(timeoutTask);

                try {
                    final JSONObject json = new JSONObject(content);
                    // optString does not throw when oauth_token is missing, so only a body that
                    // fails to parse reaches the catch below.
                    final String token = json.optString("oauth_token");

                    SdkFactory.getAuthService().authorize(token, new AuthFlow.ErrorCallback() {

                        @Override
                        public void onError(Outcome outcome, SdkError error, String verifier) {
                            // Only success and error are handled; any other outcome throws.
                            switch (outcome) {
                                case success:
                                    sendVerifier(verifier, token, json, listener);
                                    break;
                                case error:
                                    listener.onError(error);
                                    break;
                                default:
                                    throw new RuntimeException("Logic error!");
                            }
                        }

                    });
                }
                catch (JSONException e) {
                    // A body that is not JSON is reported the same way as a network failure, as
                    // SdkError 500.
                    onFailure(e, content);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                handler.removeCallbacks(timeoutTask);
                listener.onError(new SdkError(500, "http communication failure", error));
            }

        });
    }

    private void sendVerifier(String verifier, String token, final JSONObject json, final Session.SessionListener listener) {
        // This second request gets its own Handler and timeout; the first request's timeout was
        // removed when that request succeeded.
        final Handler handler = new Handler();
        handler.postDelayed(timeoutTask, 30000L);

        state = State.SENDING_VERIFIER;

        String sdkVersion = SdkFactory.getUserService().getUserId();
        RequestParams params = new RequestParams();
        params.put("verifier", verifier);
        params.put("device_id", DeviceInfo.getInstance().getDeviceId());
        params.put("sdk_version", sdkVersion);
        params.put("oauth_token", token);

        client.post(null, sessionUrl, getHeaders(), params, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                handler.removeCallbacks(timeoutTask);

                try {
                    JSONObject json2 = new JSONObject(content);
                    // A missing success field reads as false and is reported as a server error.
                    if (json2.optBoolean("success")) {
                        // The id field becomes the activity's pending URL before the
                        // onSessionCreated hook runs.
                        activity.setPendingUrl(json2.optString("id"));
                        onSessionCreated(json2);

                        String sessionId = json2.optString(sessionIdKey);
                        List<Cookie> cookies = cookieStore.getCookies();
                        // Each client cookie is written for the API domain plus a trailing slash
                        // and then synced, so the WebView holds the cookies before the listener
                        // hears of success.
                        if (!cookies.isEmpty()) {
                            String configPath = activity.getGameConfig().getApiDomain() + "/";
                            for (Cookie cookie : cookies) {
                                CookieManager.getInstance().setCookie(configPath, CookieUtils.toHeaderString(cookie));
                            }
                            CookieSyncManager.getInstance().sync();
                        }
                        // Completion listeners run only on this path, after the session listener.
                        listener.onSuccess(sessionId);
                        notifyCompletion();
                    }
                    else {
                        listener.onError(new SdkError(500, "server responded error status"));
                    }
                }
                catch (JSONException e) {
                    onFailure(e, content);
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                handler.removeCallbacks(timeoutTask);
                listener.onError(new SdkError(500, "http communication failure", error));
            }

        });

    }

    /**
     * Hook called with the session response after the pending URL is set and before the cookies
     * are copied; the default does nothing.
     */
    protected void onSessionCreated(JSONObject content) {
        // do nothing
    }

    @Override
    public void cancel() {
        cancelPending();
    }

    protected void cancelPending() {
        client.cancelRequests(activity, true);
        state = State.NONE;
    }

    /**
     * Shows an info dialog whose button finishes the activity; the timeout task calls this.
     */
    protected void showErrorAndFinish() {
        ErrorDialogs.showInfoDialog(activity, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }

        });

    }

    @Override
    public void logout(final Callback callback) {
        // The callback receives the share service's outcome and error unchanged, whether or not it
        // succeeded.
        SdkFactory.getShareService().shareAsync(activity, new Callback() {

            @Override
            public void onResult(Outcome outcome, SdkError error) {
                if (outcome == Outcome.success) {
                    syncSessionCookies();
                }
                callback.onResult(outcome, error);
            }

        });
    }

    /**
     * Removes the sessionIdKey cookie for the API domain through CookieUtils, passing both the
     * WebView cookie manager and the activity's cookie store, then syncs.
     */
    private void syncSessionCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        String apiDomain = activity.getGameConfig().getApiDomain() + "/";
        CookieUtils.clearCookie(cookieManager, activity.getCookieStore(), apiDomain, sessionIdKey);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * null means no extra headers; subclasses can override this to add headers to both requests.
     */
    protected Header[] getHeaders() {
        return null;
    }

}
