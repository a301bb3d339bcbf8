/*
 * Loads variables into a movie clip over HTTP, or hands a URL to the host. execute pops a target
 * path and a URL; for GET it appends the frame clip's variables to the query string. When
 * loadFromFlash is set, the clipState handler from the options may supply the response text;
 * otherwise fetchVariables makes the request itself. The returned name=value pairs are decoded and
 * stored on the resolved target clip. Without loadFromFlash, the URL goes to the frame handler and
 * the dirty flag is cleared.
 */
package jp.norvetra.action;

import android.os.Build;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import jp.telravan.Logger;
import jp.telravan.player.script.ActionFrame;
import jp.b.a.render.MovieClip;
import jp.b.a.render.RenderContext;
import jp.telravan.value.Value;
import jp.telravan.value.ValueStack;

public class ActionLoadVariables extends BaseAction {
    private static final Logger LOG = new Logger();

    static {
        // On API levels below 8, HTTP keep-alive is switched off for the whole process, once, when
        // the class loads.
        if (Build.VERSION.SDK_INT < 8) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Request methods. None adds no query string and is sent as GET by fetchVariables.
     */
    public enum HttpMethod {
        None, GET, POST
    }

    public final HttpMethod method;
    public final boolean loadFromFlash;
    public final boolean toTarget;
    /**
     * 2048-byte chunk buffer reused by every fetch made through this instance.
     */
    private byte[] buffer = new byte[2048];

    public ActionLoadVariables(final HttpMethod method, final boolean loadFromFlash, final boolean toTarget) {
        this.method = method;
        this.loadFromFlash = loadFromFlash;
        this.toTarget = toTarget;
    }

    @Override
    public void execute(final RenderContext context, final ActionFrame frame, final ValueStack stack) {
        // The target is popped before the URL, so the URL must sit just below the target on the
        // stack.
        final String target = stack.popText(context);
        String url = stack.popText(context);
        // A null URL skips everything, including the dirty flag update.
        if (url != null) {
            switch (method) {
                case POST:
                    // 変数はリクエストボディで送る(fetchVariables)
                    break;
                case GET:
                    // GETでかつ、変数を持っているときだけパラメータ追加
                    if (!frame.target.variables.isEmpty()) {
                        final StringBuilder sb = new StringBuilder();
                        sb.append(url);
                        char divider = '?';
                        if (url.indexOf('?') >= 0) {
                            divider = '&';
                        }
                        for (Entry<String, Value> entry : frame.target.variables.entries()) {
                            String value = entry.getValue().toText(context);
                            if (value == null) {
                                value = "";
                            }
                            sb.append(divider);
                            try {
                                // Only the value is URL-encoded; keys are appended as they stand.
                                sb.append(entry.getKey() + "=" + URLEncoder.encode(value, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                // Every Java platform must support UTF-8, so this branch is not
                                // expected to run.
                                throw new RuntimeException("Can't happen!", e);
                            }
                            divider = '&';
                        }
                        url = sb.toString();
                    }
                    break;
                case None:
                    // 処理なし
                    break;
            }

            if (loadFromFlash) {
                // ハンドラを呼び出す。ハンドラで実際のフェッチが行われた場合はその結果が返る
                String fetchedVariables = null;
                // A handler that returns null did not fetch anything, which falls through to the
                // built-in request.
                if (context.options.clipState != null) {
                    fetchedVariables = context.options.clipState.resolve(frame.target, url, method);
                }

                // ハンドラでロードしなかった場合は自力で読み込む
                if (fetchedVariables == null) {
                    fetchedVariables = fetchVariables(context, frame, url);
                }

                // 読み込み結果をtargetに反映
                MovieClip movieClip = context.engine.actionRunner.resolveTarget(context, frame.target, target);
                if (movieClip == null) {
                    // 一応ログだけ出しておく
                    LOG.logError("[getURL2] Not found targetMC from targetSyntax[" + target + "]");
                    movieClip = frame.target;
                }
                // Example: "a=1&b&c=x%20y" stores a="1", b="" and c="x y". Blank segments are
                // skipped, and only the first '=' splits, so "k=a=b" stores k="a=b".
                String params[] = fetchedVariables.split("&");
                for (int i = 0; i < params.length; i++) {
                    String line = params[i].trim();
                    if (line.length() != 0) {
                        String pair[] = line.split("=", 2);
                        if (pair.length == 1) {
                            pair = new String[]{pair[0], ""};
                        }
                        try {
                            movieClip.variables.putString(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException("Can't happen!", e);
                        }
                    }
                }
            } else {
                // Non-Flash loads go to the host frame handler with the chosen method. The dirty
                // flag is cleared even when no handler exists.
                if (context.options.frame != null) {
                    context.options.frame.handle(frame.target, url, method);
                }
                context.dirty = false;
            }
        }
    }

    /**
     * Makes the HTTP request and returns the response body decoded as UTF-8, or an empty string
     * after an I/O error. Every variable of the frame's clip is encoded into a map, but only POST
     * sends it, as a form body; for GET the values are already in the URL. A malformed URL throws
     * a RuntimeException instead of returning empty.
     */
    private String fetchVariables(RenderContext context, ActionFrame frame, String url) {
        Map<String, String> parameterMap = new HashMap<String, String>();
        for (Entry<String, Value> entry : frame.target.variables.entries()) {
            try {
                final String value = entry.getValue().toText(context);
                // Variables whose text is null are sent as empty strings.
                parameterMap.put(entry.getKey(), URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Can't happen!", e);
            }
        }

        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException("LoadVariables: malformed URL: " + url, e);
        }

        HttpURLConnection conn = null;
        InputStream is = null;
        String paramText = "";
        try {
            conn = (HttpURLConnection) u.openConnection();
            // Cookies and the method must be set before getOutputStream or connect, because the
            // connection accepts no more headers once it is connected.
            applyCookies(conn);
            // 今はGETかPOSTしか設定できない(何もなければGETメソッドが選択される)
            HttpMethod m = method == HttpMethod.POST ? HttpMethod.POST : HttpMethod.GET;
            conn.setRequestMethod(m.name());

            if (m == HttpMethod.POST) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setDoOutput(true);
                final StringBuilder body = new StringBuilder();
                // HashMap order is unspecified, so body parameters may not follow the variable
                // order. Example body: "a=1&b=2".
                for (Entry<String, String> param : parameterMap.entrySet()) {
                    body.append(body.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
                }
                final OutputStream os = conn.getOutputStream();
                // The body is written and closed before the response is read.
                os.write(body.toString().getBytes("UTF-8"));
                os.close();
            }
            conn.connect();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();

            is = conn.getInputStream();

            final BufferedInputStream in = new BufferedInputStream(is);
            int read = -1;
            // Copies the response in 2048-byte chunks until end of stream.
            while ((read = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, read);
            }

            paramText = out.toString("UTF-8");
        } catch (IOException e) {
            // Failures, including HTTP error statuses that make getInputStream throw, are logged
            // and leave paramText empty, so the caller stores no variables.
            if (LOG.isEnabled()) {
                LOG.logErrorWithCause("LoadVariable failed: I/O Exception: URL: " + url, e);
            }
        } finally {
            // A failure while closing is ignored, so text already read is still returned.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return paramText;
    }

    /**
     * Copies the cookies held by Android's WebView CookieManager for this URL into the request
     * header. Nothing is set when no cookie exists.
     */
    private void applyCookies(HttpURLConnection conn) {
        String cookie = CookieManager.getInstance().getCookie(conn.getURL().toExternalForm());
        if (cookie != null && cookie.length() > 0) {
            conn.setRequestProperty("Cookie", cookie);
        }
    }
}
