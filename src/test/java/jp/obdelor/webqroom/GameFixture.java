package jp.obdelor.webqroom;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jp.obdelor.webqroom.v1.V1WebqroomActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * A game server on 127.0.0.1 that the debug config (regions.JP.hostConfig) points the game at,
 * and the game screen of the app on it.
 */
public final class GameFixture implements Closeable {
    /**
     * Written into the debug config as developmentUserID.
     */
    public static final String DEV_USER = "dev-user-1";

    private final HttpServer server;
    /**
     * Response bodies are keyed by URI path alone, so the query string plays no part in the
     * lookup. A later answer for the same path replaces the earlier one.
     */
    private final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    /** "METHOD path?query | Cookie header" of each request. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * Static, so it outlives a single fixture: closing any fixture ends every game screen started
     * since the last close, whichever fixture was open.
     */
    private static final List<ActivityController<?>> started = new CopyOnWriteArrayList<>();

    public GameFixture() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::respond);
        server.start();
        String host = "127.0.0.1:" + server.getAddress().getPort();
        String json = "{\"developmentUserID\":\"" + DEV_USER + "\",\"regions\":{\"JP\":{\"hostConfig\":"
                + "{\"gameServerDomain\":\"" + host + "\",\"spWebDomain\":\"" + host + "\"}}}}";
        // FileOutputStream truncates the file, so each new fixture replaces the previous fixture's
        // config with its own port.
        try (FileOutputStream out = new FileOutputStream(
                new File(Environment.getExternalStorageDirectory(), ".ralnevan.debug.internal.json"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void respond(HttpExchange exchange) throws IOException {
        // Recorded before the answer is sent, so a waiting test sees the request even if the reply
        // fails. A request with no Cookie header is recorded with the text null after the bar.
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " | "
                + exchange.getRequestHeaders().getFirst("Cookie"));
        byte[] body = answers.get(exchange.getRequestURI().getPath());
        // A length of -1 sends a 404 with no body. An empty answer gets length 0, which HttpServer
        // treats as a chunked body that ends at once.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    public void answer(String path, byte[] body) {
        answers.put(path, body);
    }

    public void answer(String path, String body) {
        answer(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The same origin as written into the config, without a trailing slash, so paths such as
     * /_ffjm_top are appended directly.
     */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Returns the earliest recorded request that starts with the prefix, e.g. "GET /swf", or null
     * when none has arrived yet.
     */
    public String request(String prefix) {
        for (String request : requests) {
            if (request.startsWith(prefix)) {
                return request;
            }
        }
        return null;
    }

    /** The game activity as the platform's login completion leaves it: its game views are set up. */
    public static V1WebqroomActivity startGame() {
        // setup runs create, start and resume. The controller is kept so that close can end the
        // screen.
        ActivityController<V1WebqroomActivity> game = Robolectric.buildActivity(V1WebqroomActivity.class).setup();
        started.add(game);
        V1WebqroomActivity activity = game.get();
        // Called directly, so tests get the views the login completion sets up without running a
        // login.
        activity.setupGameViews();
        return activity;
    }

    public static WebViewClient client(BaseGameActivity activity) {
        // Reads the client from the Robolectric shadow, so this is the client the activity
        // installed on that web view.
        return shadowOf(activity.getGameView().getWebView()).getWebViewClient();
    }

    /** A URL the game page navigates to, as the game view's web client gets it. */
    public static boolean open(BaseGameActivity activity, String url) {
        WebView webView = activity.getGameView().getWebView();
        // Returns the client's verdict; the tests treat true as the URL being taken by the app
        // instead of loaded.
        return client(activity).shouldOverrideUrlLoading(webView, url);
    }

    public static void loadPage(BaseGameActivity activity, String url) {
        WebView webView = activity.getGameView().getWebView();
        // Only the two callbacks run, start then finish, with no favicon and no real fetch, so a
        // test controls when the page counts as loaded.
        client(activity).onPageStarted(webView, url, null);
        client(activity).onPageFinished(webView, url);
    }

    public static String lastLoadedUrl(BaseGameActivity activity) {
        // Under Robolectric nothing is fetched. This is the last URL string passed to the web
        // view, including script URLs the app loads into the page, which is how tests see
        // callbacks.
        return shadowOf(activity.getGameView().getWebView()).getLastLoadedUrl();
    }

    public static void waitFor(BooleanSupplier done) {
        // Gives the condition 10 seconds of wall time. Between checks it runs pending main-looper
        // tasks and sleeps 20 ms so that background threads, such as the HTTP server's, can
        // progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    @Override
    /** Stops the server and ends the game screens a test started, so that none of them hears the next test's SDK. */
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
        for (ActivityController<?> game : started) {
            // Each screen goes through pause, stop and destroy in that order.
            game.pause().stop().destroy();
        }
        // Cleared so that the next close does not end these screens twice.
        started.clear();
    }
}
