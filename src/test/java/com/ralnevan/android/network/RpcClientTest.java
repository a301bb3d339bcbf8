/*
 * Tests how the SDK signs its requests with OAuth 1.0a and how it handles JSON-RPC replies. One
 * test runs a local HTTP server that answers people.get only when verify accepts the Authorization
 * header, then calls it through the initialised SDK. Two tests rebuild the HMAC-SHA1 signature,
 * one from a RequestBuilder's query string and one from a reused OAuthSigner's header, and compare
 * it with what the SDK produced. The last test feeds reply bodies straight to a
 * JsonResponseHandler. All signing keys are csecret&tsecret, from the credentials built in
 * credentials().
 */
package com.ralnevan.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.util.Base64;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.OAuthCredentials;
import com.ralnevan.android.utils.OAuthSigner;
import com.ralnevan.android.utils.Pair;
import com.ralnevan.android.utils.RequestBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A JSON-RPC call of the initialised SDK reaches the platform API signed with OAuth 1.0a. */
@RunWith(RobolectricTestRunner.class)
public class RpcClientTest {

    @Test
    public void callJsonRpcSendsSignedRequestAndHandsOverResult() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port. It is read back here for both the expected URL
        // and the debug config.
        final int port = server.getAddress().getPort();
        final String url = "http://127.0.0.1:" + port + "/social/api/jsonrpc/v2.03";
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            String reply;
            try {
                JSONObject call = new JSONObject(body);
                // A request counts as signed only on the exact JSON-RPC path, and only with a
                // header that verify accepts against the full URL and the raw body.
                boolean signed = exchange.getRequestURI().getPath().equals("/social/api/jsonrpc/v2.03")
                        && verify(exchange.getRequestHeaders().getFirst("Authorization"), url, body);
                // A signed people.get gets a result that echoes the userId after "u1-", so params
                // {"userId":"@me"} yield nickname "u1-@me". That shows both the signature and the
                // params arrived. Anything else gets an error reply.
                reply = signed && call.getString("method").equals("people.get")
                        ? "{\"jsonrpc\":\"2.0\",\"id\":\"" + call.getString("id") + "\",\"result\":{\"nickname\":\"u1-"
                                + call.getJSONObject("params").getString("userId") + "\"}}"
                        : "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32600,\"message\":\"bad signature\"}}";
            } catch (Exception e) {
                // A body that fails to parse gets an empty object, so the exchange handler itself
                // never throws.
                reply = "{}";
            }
            byte[] out = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        try {
            // The development config points the platform API at this machine.
            try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(),
                    ".ralnevan.debug.internal.json"))) {
                // Written before initialize, so the SDK sends region JP's platform API calls to
                // this local server.
                w.write("{\"regions\":{\"JP\":{\"hostConfig\":{\"pfApiDomain\":\"127.0.0.1:" + port + "\"}}}}");
            }
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "ckey", "csecret", "12345", activity, false);
            // The token tok and secret tsecret set here are what verify expects in oauth_token and
            // in the HMAC key.
            UserManager.getInstance().setUserId("u1");
            UserManager.getInstance().setAuthToken("tok", "tsecret");

            final AtomicReference<Object> outcome = new AtomicReference<Object>();
            HtmlBuilder.createApiClient(false).callJsonRpc("people.get", new JSONObject().put("userId", "@me"),
                    new JsonResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            outcome.set(result);
                        }

                        @Override
                        public void onError(Error e, JSONObject response) {
                            // Errors become "code:description" strings, so a failed call shows up
                            // in the assertion message instead of as a timeout.
                            outcome.set(e.getCode() + ":" + e.getDescription());
                        }
                    });
            // Waits up to 600 × 25 ms, idling the main looper each round so the handler posted
            // there can run.
            for (int i = 0; i < 600 && outcome.get() == null; i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }
            // The handler receives only the result object, not the envelope with jsonrpc and id.
            assertEquals("{\"nickname\":\"u1-@me\"}", String.valueOf(outcome.get()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void signedQueryWithASpaceVerifiesAsAServerRebuildsIt() throws Exception {
        RequestBuilder builder = new RequestBuilder(credentials());
        TreeMap<String, String> query = new TreeMap<String, String>();
        query.put("nickname", "Taro Yamada");
        String url = "https://127.0.0.1/_sdk_auth";
        // The builder adds the oauth_ parameters, oauth_signature among them, to the query string
        // it returns.
        builder.setRequest("GET", url, query);
        // The server decodes the query, then percent-encodes each value again, a space as "%20".
        TreeMap<String, String> received = new TreeMap<String, String>();
        // Splits on '&' and on the first '=' of each pair, then decodes each value, the way a
        // server would read the query.
        for (String pair : builder.getQueryString().split("&")) {
            int eq = pair.indexOf('=');
            received.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        assertEquals("Taro Yamada", received.get("nickname"));
        String signature = received.remove("oauth_signature");
        StringBuilder joined = new StringBuilder();
        // TreeMap keys come out sorted, giving the ordered parameter string the signature base
        // needs. URLEncoder writes a space as '+', so "Taro Yamada" becomes "Taro+Yamada" and then
        // "Taro%20Yamada".
        for (String key : received.keySet()) {
            joined.append(joined.length() == 0 ? "" : "&").append(key).append('=')
                    .append(URLEncoder.encode(received.get(key), "UTF-8").replace("+", "%20"));
        }
        // The base string is the method, the encoded URL and the encoded parameter string, joined
        // by '&'.
        String base = "GET&" + URLEncoder.encode(url, "UTF-8") + "&" + URLEncoder.encode(joined.toString(), "UTF-8");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("csecret&tsecret".getBytes("UTF-8"), "HmacSHA1"));
        assertEquals(Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP), signature);
    }

    @Test
    public void aSignerUsedAgainSignsTheNewRequest() throws Exception {
        OAuthSigner signer = new OAuthSigner(credentials());
        String url = "https://127.0.0.1/social/api/jsonrpc/v2.03";
        // The first header is discarded. Only the second, made for a different body, must verify,
        // which catches state carried over from the first request.
        signer.getAuthorizationHeader("POST", url, new ArrayList<Pair<String, String>>(), new StringEntity("{\"id\":1}"));
        String second = signer.getAuthorizationHeader("POST", url, new ArrayList<Pair<String, String>>(),
                new StringEntity("{\"id\":2}"));
        assertTrue(second, verify(second, url, "{\"id\":2}"));
    }

    @Test
    public void errorWithTextCodeAndBareValueRepliesReachOnError() {
        final List<String> errors = new ArrayList<String>();
        JsonResponseHandler handler = new JsonResponseHandler() {
            @Override
            public void onError(Error e, JSONObject response) {
                errors.add(String.valueOf(e.getCode()));
            }
        };
        // A text error code and a bare JSON string are both replies without a usable result. Each
        // must reach onError once, making two errors in all.
        handler.onSuccessBody("{\"Error\":{\"Code\":\"E42\",\"Message\":\"x\"}}");
        handler.onSuccessBody("\"ok\"");
        assertEquals(2, errors.size());
    }

    private static OAuthCredentials credentials() {
        OAuthCredentials credentials = new OAuthCredentials();
        credentials.setConsumerKey("ckey");
        credentials.setConsumerSecret("csecret");
        credentials.setToken("tok");
        credentials.setTokenSecret("tsecret");
        return credentials;
    }

    /** Checks the OAuth header as the platform does: body hash and HMAC-SHA1 signature. */
    private static boolean verify(String header, String url, String body) throws Exception {
        TreeMap<String, String> params = new TreeMap<String, String>();
        // Splits what follows "OAuth " on commas. Each part is key="value", so the value starts
        // two places after '=' and drops the closing quote.
        for (String part : header.substring("OAuth ".length()).split(",")) {
            int eq = part.indexOf('=');
            params.put(part.substring(0, eq), part.substring(eq + 2, part.length() - 1));
        }
        // The signature is taken out so it is not part of the base string, and it is decoded from
        // its percent-encoded form.
        String signature = URLDecoder.decode(params.remove("oauth_signature"), "UTF-8");
        // oauth_body_hash must be the Base64 SHA-1 of the exact body bytes, checked together with
        // the expected token and consumer key.
        String bodyHash = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(body.getBytes("UTF-8")), Base64.NO_WRAP);
        if (!bodyHash.equals(URLDecoder.decode(params.get("oauth_body_hash"), "UTF-8"))
                || !"tok".equals(params.get("oauth_token")) || !"ckey".equals(params.get("oauth_consumer_key"))) {
            return false;
        }
        StringBuilder joined = new StringBuilder();
        for (String key : params.keySet()) {
            // Header values are already percent-encoded, so they are joined as they stand, in
            // sorted key order.
            joined.append(joined.length() == 0 ? "" : "&").append(key).append('=').append(params.get(key));
        }
        String base = "POST&" + URLEncoder.encode(url, "UTF-8") + "&" + URLEncoder.encode(joined.toString(), "UTF-8");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("csecret&tsecret".getBytes("UTF-8"), "HmacSHA1"));
        // True only when the recomputed HMAC-SHA1, Base64-encoded without line breaks, equals the
        // header's signature.
        return signature.equals(Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));
    }
}
