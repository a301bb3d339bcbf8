/*
 * Tests UrlCache against a loopback HTTP server: fetch, decode and delivery through a Consumer,
 * cache hits that skip the network, eviction past the capacity, null for a failed fetch, and
 * cancel dropping a pending delivery. The server records each request URI and replies with "body
 * of" plus the URI, or with 404 under /missing. Deliveries are awaited by polling while idling the
 * main looper.
 */
package jp.telravan.cache;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UrlCacheTest {
    private HttpServer server;
    private String base;
    private final List<String> requests = new ArrayList<String>();
    private final List<String> delivered = new ArrayList<String>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            // The handler runs on the server's threads, so appends are synchronized.
            synchronized (requests) {
                requests.add(uri);
            }
            byte[] body = ("body of " + uri).getBytes("UTF-8");
            exchange.sendResponseHeaders(uri.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Records path=value, with the value looked up by the first URL through the Lookup passed to
     * deliver.
     */
    private final UrlCache.Consumer<String> consumer = new UrlCache.Consumer<String>() {
        @Override
        public void deliver(Object[] args, String[] urls, UrlCache.Lookup<String> lookup) {
            delivered.add(args[0] + "=" + lookup.lookup(urls[0]));
        }
    };

    /**
     * Polls up to 500 times at 10 ms (5 s) for one more delivery; idling the main looper lets
     * deliveries queued on it run.
     */
    private void load(UrlCache<String> cache, String path) throws InterruptedException {
        int before = delivered.size();
        cache.load(consumer, new Object[] {path}, base + path);
        for (int i = 0; i < 500 && delivered.size() == before; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void fetchesDecodesAndKeepsTheLatestEntries() throws Exception {
        // Capacity 1 keeps one entry; the decoder upper-cases the body, so the delivered text
        // shows it was decoded.
        UrlCache<String> cache = new UrlCache<String>(1, new UrlCache.Decoder<String>() {
            @Override
            public String decode(String url, byte[] bytes) {
                return new String(bytes).toUpperCase();
            }
        });
        load(cache, "/a.swf?x=1");
        load(cache, "/a.swf?x=1");
        load(cache, "/b.swf");
        load(cache, "/a.swf?x=1");
        // The 404 still counts as a request, but its lookup yields null.
        load(cache, "/missing.swf");

        assertEquals("[/a.swf?x=1=BODY OF /A.SWF?X=1, /a.swf?x=1=BODY OF /A.SWF?X=1, /b.swf=BODY OF /B.SWF,"
                + " /a.swf?x=1=BODY OF /A.SWF?X=1, /missing.swf=null]", delivered.toString());
        // the second load was served from the cache; the capacity of 1 dropped /a for /b
        assertEquals("[/a.swf?x=1, /b.swf, /a.swf?x=1, /missing.swf]", requests.toString());
    }

    @Test
    public void cancelDropsTheDeliveryAndStartsTheNextLoad() throws Exception {
        UrlCache<String> cache = new UrlCache<String>(4, new UrlCache.Decoder<String>() {
            @Override
            public String decode(String url, byte[] bytes) {
                return new String(bytes);
            }
        });
        // cancel comes before the first fetch is awaited, so its delivery is dropped, while the
        // later load still completes and is the only one delivered.
        cache.load(consumer, new Object[] {"first"}, base + "/first.swf");
        cache.cancel();
        load(cache, "/second.swf");

        assertEquals("[/second.swf=body of /second.swf]", delivered.toString());
    }
}
