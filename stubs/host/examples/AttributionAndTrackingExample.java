package examples;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import jp.ad.sdk.core.tracking.send.AdController;
import jp.ad.sdk.core.tracking.send.RequestParams;
import jp.obmeno.sdk.AdSession;
import jp.obmeno.sdk.FileUtils;
import jp.obmeno.sdk.SdkConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * How an app uses the attribution start-up gate (jp.obmeno.sdk) and the ad-tracking sender
 * (jp.ad.sdk.core.tracking.send), against a small local server that stands in for their servers.
 * Run: mvn -B test -Dtest=AttributionAndTrackingExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AttributionAndTrackingExample {

    @Test
    public void run() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            System.out.println("server: " + ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " body " + body)
                    + "\n        User-Agent " + ex.getRequestHeaders().getFirst("User-Agent") + " -> 200");
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Context context = RuntimeEnvironment.getApplication();
        try {
            // the attribution session: the gate waits for the ids, then the install ping and the queued action go out
            AdSession.Config config = new AdSession.Config();
            config.appId = "11000023";
            config.pingUrl = base + "/ping?app={0}&id={1}&aid={2}&lat={3}&fb={4}";
            config.actionUrl = base + "/action?app={0}&id={1}&t={2}";
            AdSession session = new AdSession(context);
            session.sendAction("tutorial_end");
            session.start(config, 2);
            settle();
            System.out.println("gate: ping recorded as answered: "
                    + FileUtils.readLastLine(new File(context.getFilesDir(), SdkConstants.PING_FILE)));

            // the tracking sender: one record, posted in a batch after the gate
            AdController.endpointUrl = base + "/track";
            RequestParams record = new RequestParams();
            record.setAdUnitId("unit-1");
            record.setCountry("JP");
            record.setLanguage("ja");
            AdController.add(record);
            new AdController(context).send();
            settle();
            System.out.println("tracking: record sent = " + record.isSent());
        } finally {
            server.stop(0);
        }
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
