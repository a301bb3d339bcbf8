/*
 * Stand-in for the game's server and the social platform's servers, which can't be had here (it
 * is not their code). One small HTTP server on 127.0.0.1 and a free port answers the web pages,
 * JSON endpoints and JSON-RPC methods that the app and the SDK call, in the forms their code
 * parses, from each request's values and the State that earlier requests left.
 *
 * Usage (tests and the start command):
 *
 *   StandInServer server = StandInServer.start();        // 127.0.0.1, a free port
 *   server.writeDebugConfig(Environment.getExternalStorageDirectory());
 *       // regions.JP.hostConfig -> this server, read by Ralnevan.initialize and BaseGameActivity
 *   ... server.getBaseUrl(), server.getHost(), server.state(), server.requests() ...
 *   server.stop();
 *
 * Game server (the app's Ffjm config points its URLs here; paths under the game prefix "/_"):
 *   GET  /_ffjm_top          tutorial page (login button -> ffjm:///login_from_tutorial), or the
 *                            game's top page once the game session cookie is set
 *   GET  /_ffjm_loading      loading page
 *   GET  /_oauth_authorize   {"oauth_token"}          (OAuthSession authorizeUrl)
 *   POST /_oauth_session     verifier, oauth_token -> {"success","session_id"} + cookie session_id
 *   GET  /_purchase_item     item_id, qty -> {"success","transactionId"} (a "new" bank debit)
 *   GET  /_purchase_close    transactionId -> {"success"} (closes the authorized debit, gives the item)
 *   GET  /_ffjm_vars         loadVariables text (user_id=..&nickname=..&coins=..)
 *   GET  /_sound_package     zip of sound files (se/NAME, bgm/NAME)
 *   GET  /swf/NAME.swf       a small SWF movie of a few frames that stops at its last
 * Platform (hostConfig spWebDomain / spWebSSLUrl / pfApiDomain / iapApiUrl):
 *   POST /social/api/jsonrpc/v2.03   JSON-RPC, see JsonRpc
 *   /_sdk_chk_and_auth, /_sdk_chk2, /_lg, /_sdk_remember_me, /_sdk_auth, /_sdk_debug_auth,
 *   /_logout, /_sdk_logout, /_sdk_nm_reg, /_sdk_out, /_sdk_chk_initialize, /_aff_app_launch,
 *   /_get_community_button_badge, /_xpromo_show_{offerwall,popup,iconlist}, dashboard, bank and
 *   community pages, /pipes/r.2/bulk_record_stats: see WebPages.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInServer {
    private final HttpServer http;
    private final State state = new State();
    private final JsonRpc rpc = new JsonRpc(state);
    private final WebPages pages;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        pages = new WebPages(this, state, rpc);
        http.createContext("/", this::serve);
    }

    /** Starts a server on 127.0.0.1 and a free port. */
    public static StandInServer start() throws IOException {
        StandInServer s = new StandInServer();
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
    }

    /** "127.0.0.1:PORT", the form the hostConfig domains take. */
    public String getHost() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT" */
    public String getBaseUrl() {
        return "http://" + getHost();
    }

    public State state() {
        return state;
    }

    /** "METHOD /path?query" of each request received, oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /**
     * Writes DIR/.ralnevan.debug.internal.json, the debug config the SDK (Ralnevan.initialize)
     * and the app (BaseGameActivity) read outside PRODUCTION, so that both point at this server.
     * DIR is the external storage directory (Environment.getExternalStorageDirectory()).
     */
    public File writeDebugConfig(File dir) throws IOException {
        Map<String, Object> host = Json.obj("spWebDomain", getHost(), "spWebSSLUrl", getBaseUrl(),
                "pfApiDomain", getHost(), "iapApiUrl", getBaseUrl(), "gameServerDomain", getHost());
        Map<String, Object> config = Json.obj("DebugLogEnabled", true, "VerboseLogEnabled", false,
                "regions", Json.obj("JP", Json.obj("hostConfig", host)));
        dir.mkdirs();
        File file = new File(dir, ".ralnevan.debug.internal.json");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(Json.write(config).getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private void serve(HttpExchange ex) throws IOException {
        Req req = new Req(ex);
        requests.add(req.method + " " + ex.getRequestURI());
        try {
            if (req.path.startsWith("/social/api/jsonrpc/")) {
                req.send(200, "application/json", rpc.handle(req.body, req.header("Authorization")));
            } else {
                pages.serve(req);
            }
        } catch (RuntimeException e) {
            req.send(500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (q == null || q.isEmpty()) return m;
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            try {
                m.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                // a malformed pair is skipped, as a web server would ignore it
            }
        }
        return m;
    }

    /** One request: its path, query and form values, cookies and body, and how to answer it. */
    static final class Req {
        final HttpExchange ex;
        final String method, path, body;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final Map<String, String> cookies = new LinkedHashMap<String, String>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                in.transferTo(buf);
            }
            body = buf.toString("UTF-8");
            params.putAll(parseQuery(ex.getRequestURI().getRawQuery()));
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) params.putAll(parseQuery(body));
            for (String h : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
                for (String c : h.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return params.get(name);
        }

        void setCookie(String name, String value) {
            ex.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
        }

        void send(int status, String type, String text) throws IOException {
            send(status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        void send(int status, String type, byte[] data) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
            }
        }

        void json(Object value) throws IOException {
            send(200, "application/json", Json.write(value));
        }

        void redirect(String location) throws IOException {
            ex.getResponseHeaders().set("Location", location);
            send(302, "text/plain", "");
        }
    }
}
