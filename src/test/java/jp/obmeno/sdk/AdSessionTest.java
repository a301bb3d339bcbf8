/*
 * Runs AdSession against a local HTTP server that records each request's URI and User-Agent and
 * answers with a status the test sets. The tests check that the start ping fills its URL template
 * and stops once it succeeds, and that an action queued before start is reported after it. They
 * also check that FileUtils.deleteAt removes a folder's child but not the folder itself.
 * Asynchronous sends are awaited by idling the main looper between short sleeps.
 */
package jp.obmeno.sdk;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdSessionTest {

	/**
	 * The server's threads append to it while the test reads it, hence the synchronized list.
	 */
	private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * volatile because the server thread reads the value the test sets, e.g. 500 to make the ping
	 * fail.
	 */
	private volatile int status = 200;
	private HttpServer server;
	private Context context;
	private AdSession.Config config;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits.add(ex.getRequestURI() + " UA=" + ex.getRequestHeaders().getFirst("User-Agent"));
			// -1 sends the status only, with no body.
			ex.sendResponseHeaders(status, -1);
			ex.close();
		});
		server.start();
		context = RuntimeEnvironment.getApplication();
		config = new AdSession.Config();
		// The space checks URL encoding: it must appear as app+1.
		config.appId = "app 1";
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// {0} to {3} are filled with the app id, the encoded id, a non-empty aid value and lat, as
		// the first test checks.
		config.pingUrl = base + "/ping?app={0}&id={1}&aid={2}&lat={3}";
		// Uses only {1} and {2}: the same encoded id and the action name.
		config.actionUrl = base + "/action?id={1}&t={2}";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 100 rounds of 50 ms, about 5 s. The condition is then asserted once more, so a
		// timeout fails.
		for(int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void gatePingsWithTheIdsThenReportsQueuedAction() throws Exception {
		AdSession session = new AdSession(context);
		// The id arrives and an action is queued before start; both requests are expected once
		// start runs.
		new AdIdListener(session).onAdIdFetched("ad-id", true);
		session.sendAction("tutorial");
		session.start(config, 1);

		await(() -> session.idRegistry.isPinged(config.pingUrl) && hits.size() == 2);
		// The ping and the action may arrive in either order.
		String ping = hits.get(0).startsWith("/ping") ? hits.get(0) : hits.get(1);
		String id = URLEncoder.encode(SecureCodec.encode("ad-id"), "UTF-8");
		// lat=0 followed by the space before UA= pins lat as the last parameter, with a value of
		// exactly 0.
		assertTrue(ping, ping.startsWith("/ping?app=app+1&id=" + id + "&aid=") && ping.contains("&lat=0 "));
		assertFalse(ping, ping.contains("aid=&") || ping.contains("{0}"));
		// The values checked above hold no such text, so it is expected in the User-Agent part.
		assertTrue(ping, ping.contains("/robolectric/"));
		// The trailing space ends the URI, so t must be exactly tutorial.
		assertTrue(hits.toString(), String.join(" ", hits).contains("/action?id=" + id + "&t=tutorial "));
	}

	@Test
	public void failedPingIsRetriedOnNextStartThenNotRepeated() throws Exception {
		AdSession session = new AdSession(context);
		status = 500;
		// No ad id is given in this test, yet one request is expected, and it fails with 500.
		session.start(config, 1);
		await(() -> hits.size() == 1);
		// Lets the failure result arrive before checking that the URL was not marked as pinged.
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertFalse(session.idRegistry.isPinged(config.pingUrl));

		status = 200;
		session.start(config, 1);
		await(() -> session.idRegistry.isPinged(config.pingUrl));
		// A third start after a success must not ping again: no request follows over about 300 ms.
		session.start(config, 1);
		for(int i = 0; i < 6; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		// One failed ping and one successful one.
		assertEquals(2, hits.size());
	}

	@Test
	public void deleteAtKeepsTheParentFolder() throws Exception {
		File parent = new File(context.getFilesDir(), "p");
		new File(parent, "child").mkdirs();
		// The child folder holds a file, so deleteAt must remove a folder that is not empty.
		FileUtils.appendToFile(new File(parent, "child/f"), "x");
		// deleteAt takes the parent path and the child's name relative to it.
		assertTrue(FileUtils.deleteAt(parent.getPath(), "child"));
		assertFalse(new File(parent, "child").exists());
		assertTrue(parent.exists());
	}
}
