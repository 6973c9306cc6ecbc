/*
 * Starts a local com.sun HttpServer on a free port before each test and drives JsonRestClient and
 * RestClient against it. Each callback result lands in done under the request's tag, and each
 * status report lands in heard. await alternates short sleeps with idling the main looper until
 * the expected number of tags have results. The first test covers successful GET and POST,
 * including the counters in the shared ResponseCache. The second maps each kind of failure to its
 * error code and status reports.
 */
package com.cyridor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** HttpManager, RestClient and JsonRestClient against a JSON service on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpStackTest {
	HttpServer server;
	String base;
	/**
	 * Keyed by tag, so a tag seen twice keeps only its last result; each request here uses its own
	 * tag.
	 */
	final Map<Object, String> done = new ConcurrentHashMap<>();
	final List<String> heard = new ArrayList<>();

	// /text: 200 that is not JSON; /gone: 404; /live: {"status", "result"} from the request's
	// method and data (status taken from the data); else the path, query and body echoed.
	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			// The raw query keeps its percent-encoding; only the data parameter is decoded below.
			String path = x.getRequestURI().getPath(), q = x.getRequestURI().getRawQuery();
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			int code = path.contains("/gone") ? 404 : 200;
			String reply;
			try {
				if (path.contains("/text"))
					reply = "not json";
				else if (path.endsWith("/live")) {
					JSONObject req = body.isEmpty() ? new JSONObject() : new JSONObject(body);
					// A GET carries get=<method>&data=<encoded JSON>. The method ends at the first
					// &, and substring(5) drops "data=" from the second parameter.
					if (q.startsWith("get="))
						req.put("method", q.substring(4, q.indexOf('&')))
								.put("data", new JSONObject(URLDecoder.decode(q.split("&")[1].substring(5), "UTF-8")));
					// status is read from the request data, 0 when absent, which lets a test ask
					// for a chosen status code.
					reply = new JSONObject().put("status", req.getJSONObject("data").optInt("status"))
							.put("result", req).toString();
				} else
					reply = new JSONObject().put("path", path).put("query", q).put("body", body).toString();
			} catch (Exception e) {
				// A parse failure still answers, with the exception text as a body that is not
				// JSON.
				reply = e.toString();
			}
			byte[] b = reply.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(code, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	JsonCallback callback = new JsonCallback() {
		public void onResult(String method, Object tag, JSONObject data) {
			done.put(tag, method + " " + data);
		}

		public int onError(String method, Object tag, int code) {
			done.put(tag, method + " error " + code);
			// Code 2 is answered with 4, and the failures test hears response 4, so the returned
			// value is what gets reported.
			return code == 2 ? 4 : code;
		}
	};

	HttpErrorListener listener = new HttpErrorListener() {
		public void onRequestStatus(int code) {
			heard.add("request " + code);
		}

		public void onResponseStatus(int code) {
			heard.add("response " + code);
		}
	};

	JsonRestClient json(String path) {
		return new JsonRestClient(listener) {
			protected String getUrl() {
				// Absolute URLs pass through unchanged, which the refused-port and https cases
				// use.
				return path.startsWith("http") ? path : base + path;
			}
		};
	}

	void await(int n) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds. The exact assert also fails if more
		// results came in than expected.
		for (int i = 0; i < 1000 && done.size() < n; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(n, done.size());
	}

	@Test
	public void getAndPostThroughTheQueue() throws Exception {
		// The cache is static and survives between tests, so counters are compared as differences
		// from this snapshot.
		ResponseCache.Entry before = JsonRestClient.getCache().get("get_x");
		JsonRestClient c = json("/live");
		RestClient r = new RestClient(base + "/rest/", listener);
		for (int i = 0; i < 3; i++)
			c.get("get_x", new JSONObject().put("i", i), callback, i);
		c.post("put_y", new JSONObject().put("b", "ü"), callback, "post");
		r.get("echo", "a=1", callback, "rest get");
		r.post(new JSONObject().put("c", 3), callback, "rest post");
		// Six tags: three GETs, the POST, and the two RestClient calls.
		await(6);
		for (int i = 0; i < 3; i++)
			assertEquals("get_x {\"method\":\"get_x\",\"data\":{\"i\":" + i + "}}", done.get(i));
		assertEquals("put_y {\"method\":\"put_y\",\"data\":{\"b\":\"ü\"}}", done.get("post"));
		assertEquals("echo {\"path\":\"\\/rest\\/echo\",\"query\":\"a=1\",\"body\":\"\"}", done.get("rest get"));
		String rp = done.get("rest post");
		// The POST has no method name, so its result starts with an empty string and a space. The
		// query carries a tcs_ value that varies, so only the two ends are checked.
		assertTrue(rp, rp.startsWith(" {\"path\":\"\\/rest\\/\",\"query\":\"tcs_=") && rp.endsWith("\"body\":\"{\\\"c\\\":3}\"}"));
		ResponseCache.Entry get = JsonRestClient.getCache().get("get_x"), post = JsonRestClient.getCache().get("put_y");
		assertEquals(3, get.sent - before.sent);
		assertEquals(3, get.received - before.received);
		assertEquals(get.failed, before.failed);
		// Bytes, not characters: the ü takes two bytes in UTF-8.
		assertEquals("{\"method\":\"put_y\",\"data\":{\"b\":\"ü\"}}".getBytes(StandardCharsets.UTF_8).length, post.bytesSent);
		// The reply wraps the request body in status and result. The literal's single quotes only
		// supply the wrapper's length, which is the same with double quotes.
		assertEquals(post.bytesSent + "{'status':0,'result':}".length(), post.bytesReceived);
		// Successful calls report nothing to the listener.
		assertEquals(0, heard.size());
	}

	@Test
	public void failuresEndInOnError() throws Exception {
		int refused;
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so
		// connections to it are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			refused = s.getLocalPort();
		}
		// Baseline for the shared failure count of method m.
		int failed = JsonRestClient.getCache().get("m").failed;
		json("/gone").get("m", new JSONObject(), callback, "404");
		json("/text").post("m", new JSONObject(), callback, "text");
		json("http://127.0.0.1:" + refused + "/live").get("m", new JSONObject(), callback, "refused");
		json("/live").get("m", new JSONObject().put("status", 2), callback, "status");
		// TLS against a plain server fails in httpclient 4.5.14's own SSL socket factory.
		json(base.replace("http:", "https:") + "/live").get("m", new JSONObject(), callback, "tls");
		new RestClient(base + "/gone/", listener).get("", "", callback, "rest 404");
		new RestClient(base + "/text/", listener).post(new JSONObject(), callback, "rest text");
		new RestClient("http://127.0.0.1:" + refused + "/", listener).get("x", "", callback, "rest refused");
		await(8);
		// A 404, a refused connection and a failed TLS handshake all end in 32768.
		assertEquals("m error 32768", done.get("404"));
		// The reply's malformed bit stays beside the failure report's network bit.
		assertEquals("m error 49152", done.get("text"));
		assertEquals("m error 32768", done.get("refused"));
		// A reply whose status is 2 reaches onError with 2 unchanged.
		assertEquals("m error 2", done.get("status"));
		assertEquals("m error 32768", done.get("tls"));
		// RestClient reports its 404 as 0.
		assertEquals(" error 0", done.get("rest 404"));
		assertEquals(" error 49152", done.get("rest text"));
		assertEquals("x error 32768", done.get("rest refused"));
		// The 404 fails on both GET attempts, the text on its one POST attempt, each in the report too.
		assertEquals(3 + 2 + 1 + 1, JsonRestClient.getCache().get("m").failed - failed);
		// Reports arrive from several requests in no fixed order, so they are sorted before the
		// comparison.
		heard.sort(null);
		assertEquals("[request 0, request 2, request 32768, request 32768, request 32768, request 32768, request 49152, "
				+ "request 49152, response 32768, response 32768, response 32768, response 4, response 49152]", heard.toString());
	}
}
