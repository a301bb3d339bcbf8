package com.ralnevan.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.provider.Settings;

import com.ralnevan.android.Ralnevan;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The session heartbeat is batched and sent to the analytics server when the game pauses. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    @Test
    public void pauseSendsHeartbeatBatch() throws Exception {
        final BlockingQueue<String> batches = new LinkedBlockingQueue<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pipes/r.2/bulk_record_stats", exchange -> {
            batches.add(exchange.getRequestHeaders().getFirst("X-Ngpipes-Api") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
            Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "ckey", "csecret", "12345", activity, false);
            EventReporter.initialize(activity.getApplicationContext(), "http://127.0.0.1:" + server.getAddress().getPort());
            // An earlier test in this sandbox may leave the heartbeat marked running with its tick dropped by the
            // looper reset; the game's pause stops it, so the resume below starts a fresh one.
            AnalyticsManager.pauseSession();
            Ralnevan.onResume(activity);
            ShadowLooper.idleMainLooper();  // the first heartbeat tick

            // The event reaches the batch on the reporter's own thread; until then a pause sends nothing.
            String batch = null;
            for (int i = 0; i < 300 && batch == null; i++) {
                Ralnevan.onPause(activity);
                batch = batches.poll(50, TimeUnit.MILLISECONDS);
            }
            assertNotNull(batch);
            JSONObject event = new JSONObject(batch.substring(4).trim());
            assertEquals("1.0 SHB 12345 JP a1b2c3", batch.substring(0, 3) + " " + event.getString("evid") + " "
                    + event.getString("asku") + " " + event.getString("srvc") + " " + event.getString("a_id"));
        } finally {
            server.stop(0);
        }
    }
}
