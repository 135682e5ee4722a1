package com.eldetia.robospice;

import static com.eldetia.robospice.RoboSpiceExample.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RoboSpiceExample.NativeShadow.class, instrumentedPackages = "com.eldetia.jni")
public class RoboSpiceManagerTest {
	/** A fixed port, so that the API token of a URL can be worked out beforehand. */
	private static final String HOST = "http://127.0.0.1:38080";
	private static HttpServer server = null;
	private static final AtomicInteger hits = new AtomicInteger();
	/** The server answers this status with "hit N: METHOD x-meet-...=... BODY" after this delay. */
	private static volatile int status;
	private static volatile int delay;

	@Before
	public void setUp() throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 38080), 0);
			server.setExecutor(Executors.newCachedThreadPool());
			server.createContext("/", exchange -> {
				StringBuilder got = new StringBuilder("hit " + hits.incrementAndGet() + ": " + exchange.getRequestMethod());
				for (String name : new TreeSet<String>(exchange.getRequestHeaders().keySet())) {
					if (name.toLowerCase().startsWith("x-meet-")) {
						got.append(' ').append(name.toLowerCase()).append('=').append(exchange.getRequestHeaders().getFirst(name));
					}
				}
				got.append(' ').append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				byte[] body = got.toString().getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(status, status == 304 ? -1 : body.length);
				if (status != 304) {
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			});
			server.start();
		}
		hits.set(0);
		status = 200;
		delay = 0;
		RoboSpiceExample.startApp();
	}

	private static int get(String path, int storage, int cacheTimeout) {
		return RoboSpiceManager.getInstance().startGetRequest(HOST + path, true, storage, "tag", "", "", "", "", cacheTimeout, "addr");
	}

	private static String success(String content, String path) {
		return content + " | " + HOST + path + " | addr | tag";
	}

	private static String failed(String path) {
		return HOST + path + " | addr | tag";
	}

	@Test
	public void getHandsOnTheReplyAndCachesItUnderTheUrl() throws Exception {
		int id = get("/a/b", 1, 0);
		assertEquals(success("hit 1: GET ", "/a/b"), await("onRequestSuccess", id));
		String[] cached = RoboSpiceManager.spiceManager.getDataFromCache(String[].class, HOST.replace("/", "|") + "|a|b").get();
		assertEquals("hit 1: GET ", cached[0]);
		// needCache false never reads the cache
		id = RoboSpiceManager.getInstance().startGetRequest(HOST + "/a/b", false, 4, "tag", "", "", "", "", 60, "addr");
		assertEquals(success("hit 2: GET ", "/a/b"), await("onRequestSuccess", id));
	}

	@Test
	public void postSendsTheBodyAndHandsOnTheReply() throws Exception {
		int id = RoboSpiceManager.getInstance().startPostRequest(HOST + "/post", "{\"a\":1}", "tag", "", "", "", "", "addr");
		assertEquals(success("hit 1: POST {\"a\":1}", "/post"), await("onRequestSuccess", id));
	}

	@Test
	public void freshCacheIsHandedOnWithoutTheNetworkUntilItExpires() throws Exception {
		int id = get("/fresh", 4, 1);
		assertEquals(success("hit 1: GET ", "/fresh"), await("onRequestSuccess", id));
		id = get("/fresh", 8, 1);
		assertEquals(success("hit 1: GET ", "/fresh"), await("onRequestSuccess", id));
		Thread.sleep(1100);
		id = get("/fresh", 4, 1);
		assertEquals(success("hit 2: GET ", "/fresh"), await("onRequestSuccess", id));
	}

	@Test
	public void cachePolicyOverloadReadsTheCache() throws Exception {
		await("onRequestSuccess", get("/policy", 1, 0));
		int id = RoboSpiceManager.getInstance().startGetRequest(HOST + "/policy", 4, 0, "tag", "", "", "", "", 60, "addr");
		assertEquals(success("hit 1: GET ", "/policy"), await("onRequestSuccess", id));
		assertEquals(1, hits.get());
	}

	@Test
	public void failedGetFallsBackToTheCache() throws Exception {
		await("onRequestSuccess", get("/kept", 1, 0));
		status = 500;
		int id = get("/kept", 0x41, 0);
		assertEquals(success("hit 1: GET ", "/kept"), await("onRequestSuccess", id));
		id = get("/none", 0x41, 0);
		assertEquals(failed("/none"), await("onRequestFailed", id));
		// 304 uses the cached copy without bit 0x40
		status = 304;
		id = get("/kept", 1, 0);
		assertEquals(success("hit 1: GET ", "/kept"), await("onRequestSuccess", id));
		// the fallback bit alone asks the server
		status = 200;
		assertEquals(success("hit 5: GET ", "/alone"), await("onRequestSuccess", get("/alone", 0x40, 0)));
	}

	@Test
	public void failuresReachOnRequestFailed() throws Exception {
		status = 500;
		int id = get("/fail", 1, 0);
		assertEquals(failed("/fail"), await("onRequestFailed", id));
		id = RoboSpiceManager.getInstance().startPostRequest(HOST + "/fail", "{}", "tag", "", "", "", "", "addr");
		assertEquals(failed("/fail"), await("onRequestFailed", id));
		// the POST is sent once more
		assertEquals(3, hits.get());
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String down = "http://127.0.0.1:" + port + "/down";
		id = RoboSpiceManager.getInstance().startGetRequest(down, true, 1, "tag", "", "", "", "", 0, "addr");
		assertEquals(down + " | addr | tag", await("onRequestFailed", id));
	}

	@Test
	public void headersAreSentOnlyWhenSet() throws Exception {
		String all = " x-meet-api-token=0db63780b25fda9981c9eac70cbb09f1 x-meet-api-version=2 x-meet-app-id=game"
				+ " x-meet-user-id=u1 x-meet-user-token=t1 ";
		RoboSpiceManager manager = RoboSpiceManager.getInstance();
		int id = manager.startGetRequest(HOST + "/headers", true, 1, "tag", "u1", "t1", "2", "game", 0, "addr");
		assertEquals(success("hit 1: GET" + all, "/headers"), await("onRequestSuccess", id));
		id = manager.startPostRequest(HOST + "/headers", "{}", "tag", "u1", "t1", "2", "game", "addr");
		assertEquals(success("hit 2: POST" + all + "{}", "/headers"), await("onRequestSuccess", id));
		// no API token without a user token
		id = manager.startGetRequest(HOST + "/headers", true, 1, "tag", "u1", "", "", "", 0, "addr");
		assertEquals(success("hit 3: GET x-meet-user-id=u1 ", "/headers"), await("onRequestSuccess", id));
		id = manager.startGetRequest(HOST + "/headers", true, 1, "tag", "", "", "", "", 0, "addr");
		assertEquals(success("hit 4: GET ", "/headers"), await("onRequestSuccess", id));
	}

	@Test
	public void cancelStopsARequestInFlight() throws Exception {
		delay = 3000;
		RoboSpiceManager.getInstance();
		RoboSpiceInstance instance = new RoboSpiceInstance(HOST + "/slow", true, 1, "tag", "", "", "", "", 0, "addr");
		while (hits.get() == 0) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		instance.cancel();
		assertEquals(failed("/slow"), await("onRequestFailed", instance.curtime));
	}
}
