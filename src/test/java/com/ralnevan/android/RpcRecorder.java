package com.ralnevan.android;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test support: the platform's JSON-RPC API on 127.0.0.1 (the SDK is pointed at it), recording each call and
 * answering it with an empty result, or with an error while refuse is set.
 */
public final class RpcRecorder {
    public final List<JSONObject> calls = new CopyOnWriteArrayList<JSONObject>();
    public volatile boolean refuse;
    private final HttpServer server;

    public RpcRecorder() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String answer;
            try {
                JSONObject call = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                calls.add(call);
                answer = new JSONObject().put("jsonrpc", "2.0").put("id", call.opt("id"))
                        .put(refuse ? "error" : "result", refuse ? new JSONObject().put("code", -32603) : new JSONObject()).toString();
            } catch (Exception e) {
                answer = "{}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        ServerConfig.getInstance().loadConfigFromJson(new JSONObject().put("pfApiDomain", "127.0.0.1:" + server.getAddress().getPort()));
    }

    /** Waits for the n-th call of a method (network threads, then the main looper) and returns its params. */
    public JSONObject await(String method, int n) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            int seen = 0;
            for (JSONObject call : calls) {
                if (method.equals(call.optString("method")) && ++seen == n) {
                    return call.optJSONObject("params");
                }
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        fail("no call " + n + " of " + method + " in " + calls);
        return null;
    }

    public void stop() {
        server.stop(0);
    }
}
