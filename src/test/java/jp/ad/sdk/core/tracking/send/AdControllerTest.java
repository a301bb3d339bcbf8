/*
 * An embedded HTTP server on a free local port records each posted body together with its
 * User-Agent. It answers with whatever status the test has set: first 500, then 200. One record is
 * queued and sent once and refused. The test then keeps calling send until the record is marked
 * sent, and finally checks that both posts carried the same body.
 */
package jp.ad.sdk.core.tracking.send;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {

    /**
     * Synchronized, because the server's handler thread adds to it while the test thread reads its
     * size.
     */
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile, so the handler thread sees the switch from 500 to 200 made on the test thread.
     */
    private volatile int status = 500;

    @Test
    public void failedBatchIsKeptAndPostedAgain() throws Exception {
        // Port 0 makes the system pick a free port, which is read back for the endpoint URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8") + " UA=" + ex.getRequestHeaders().getFirst("User-Agent"));
            // A length of -1 sends the status with no response body.
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        server.start();
        try {
            AdController.endpointUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/track";
            RequestParams record = new RequestParams();
            record.setAdUnitId("unit1");
            // The space in "a b" is encoded as "+", and both that "+" and the comma separators are
            // then percent-encoded. That is why the body below reads "a%2Bb" with "%2C" between
            // fields.
            record.setCarrier("a b");
            AdController.add(record);
            AdController controller = new AdController(RuntimeEnvironment.getApplication());
            controller.send();
            // Waits up to 100 rounds of 50 ms for the first, refused, post.
            for (int i = 0; i < 100 && bodies.size() < 1; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            status = 200;
            // the refused batch comes back to the queue, so a later send posts it again
            for (int i = 0; i < 100 && !record.isSent(); i++) {
                ShadowLooper.idleMainLooper();
                controller.send();
                Thread.sleep(50);
            }
            assertTrue(record.isSent());
            // Exactly two posts, with identical bodies: the retry sends the same batch as the
            // refused post, and nothing more is posted after the record is marked sent.
            assertEquals(2, bodies.size());
            assertEquals(bodies.get(0), bodies.get(1));
            assertTrue(bodies.get(0), bodies.get(0).startsWith("ad=unit1%2Ca%2Bb%2C%2C%2C%2C%2Cv2.14.7g%2CAndroid%2C UA="));
            // The body must hold no unfilled "{0}" placeholder.
            assertFalse(bodies.get(0), bodies.get(0).contains("{0}"));
        } finally {
            server.stop(0);
        }
    }
}
