/*
 * Drives JsonRpcServlet over real HTTP through one shared Jetty server with four mounts. /rpc has
 * the thread-local keys "req" and "resp". /suppressed hides exception messages. /same-origin and
 * /same-site take their CORS policy from a system property. A filter wraps every mount and, after
 * a call, records what is still bound under those keys. The tests cover results of each parameter
 * type, JSON-RPC error codes, content-type and CORS gating, the SMD description served on GET, and
 * the thread-local binding during a call.
 */
package org.evdevia.jackson.rpc2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.evdevia.util.aop.ThreadLocalManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JsonRpcServletTest {
	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Filled by the filter only for requests that carry X-Check. The blocking queue lets the test
	 * wait up to ten seconds for that late entry.
	 */
	private static final BlockingQueue<List<Object>> leftBound = new LinkedBlockingQueue<>();
	private static Server server;
	private static JsonRpcServlet rpc;

	@BeforeAll
	static void start() throws Exception {
		// "req" is the request key given to the constructor. The response key is set on the next
		// line, and ServiceImpl.requestUri reads both.
		rpc = new JsonRpcServlet("/rpc", TestSupport.Service.class, new TestSupport.ServiceImpl(), "req", null);
		rpc.setResponseThreadLocalKey("resp");
		final JsonRpcServlet suppressed = new JsonRpcServlet();
		suppressed.setTarget(new TestSupport.ServiceImpl());
		suppressed.setSuppressExceptionMessages(true);
		// The property changes between the two constructions and is cleared before the server
		// starts. The test therefore relies on each servlet reading the property when it is built.
		// Clearing it also keeps it from reaching other tests in the same JVM.
		System.setProperty(CORSPolicy.DEFAULT_CORS_POLICY_PROP, "same-origin-msie11");
		final JsonRpcServlet sameOrigin = new JsonRpcServlet();
		System.setProperty(CORSPolicy.DEFAULT_CORS_POLICY_PROP, "same-site");
		final JsonRpcServlet sameSite = new JsonRpcServlet();
		System.clearProperty(CORSPolicy.DEFAULT_CORS_POLICY_PROP);
		sameOrigin.setTarget(new TestSupport.ServiceImpl());
		sameSite.setTarget(new TestSupport.ServiceImpl());
		server = TestSupport.start(Map.of("/rpc", rpc, "/suppressed", suppressed, "/same-origin", sameOrigin, "/same-site", sameSite),
				(req, resp, chain) -> {
					chain.doFilter(req, resp);
					// Runs on the thread that served the call, after the servlet returned, and may
					// do so after the client has its reply.
					if (((HttpServletRequest) req).getHeader("X-Check") != null)
						leftBound.add(Arrays.asList(ThreadLocalManager.getResource("req"), ThreadLocalManager.getResource("resp")));
				});
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Error replies still come with HTTP 200, so any other status fails here, with the body shown
	 * as the assertion message.
	 */
	private static JsonNode call(final String path, final String body) throws Exception {
		final HttpResponse<String> resp = TestSupport.post(TestSupport.uri(server, path), "application/json", body);
		assertEquals(200, resp.statusCode(), resp.body());
		return mapper.readTree(resp.body());
	}

	/**
	 * Sends params with id 7 and requires the reply to echo 7 and to hold a result member, even
	 * when that result is null.
	 */
	private static JsonNode result(final String method, final String params) throws Exception {
		final JsonNode reply = call("/rpc", "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"" + method + "\",\"params\":" + params + "}");
		assertEquals(7, reply.get("id").asInt());
		assertTrue(reply.has("result"), reply.toString());
		return reply.get("result");
	}

	/**
	 * Requires that the reply has no result. Returns the error object, or null if the reply has
	 * none.
	 */
	private static JsonNode error(final String path, final String body) throws Exception {
		final JsonNode reply = call(path, body);
		assertFalse(reply.has("result"), reply.toString());
		return reply.get("error");
	}

	@Test
	void answersWithTheTargetsResult() throws Exception {
		assertEquals(5, result("add", "[2,3]").asInt());
		assertEquals(2.5, result("half", "[5.0]").asDouble());
		assertFalse(result("not", "[true]").asBoolean());
		assertEquals("hi", result("echo", "[\"hi\"]").asText());
		assertEquals("GREEN", result("next", "[\"RED\"]").asText());
		// move adds dx 2 to x 1, giving x 3, and leaves y at 2.
		assertEquals("{\"x\":3,\"y\":2}", result("move", "[{\"x\":1,\"y\":2},2]").toString());
		assertEquals("[{\"x\":0,\"y\":0},{\"x\":4,\"y\":4}]", result("line", "[4]").toString());
		// A void method answers with a JSON null result.
		assertTrue(result("ping", "[]").isNull());
	}

	@Test
	void answersFaultsWithErrorObjects() throws Exception {
		assertEquals(-32601, error("/rpc", "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"nope\",\"params\":[1]}").get("code").asInt());
		// An unknown method gives -32601 whether params are present or left out.
		assertEquals(-32601, error("/rpc", "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"nope\"}").get("code").asInt());
		// A request is refused with -32600 when the version is not "2.0", when id is missing, or
		// when it has an extra member such as "x".
		assertEquals(-32600, error("/rpc", "{\"jsonrpc\":\"1.0\",\"id\":1,\"method\":\"ping\"}").get("code").asInt());
		assertEquals(-32600, error("/rpc", "{\"jsonrpc\":\"2.0\",\"method\":\"ping\"}").get("code").asInt());
		assertEquals(-32600, error("/rpc", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\",\"x\":1}").get("code").asInt());
		// add takes two ints, so three arguments, a null for a primitive int, or a single argument
		// all give -32602.
		assertEquals(-32602, error("/rpc", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"add\",\"params\":[1,2,3]}").get("code").asInt());
		assertEquals(-32602, error("/rpc", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"add\",\"params\":[1,null]}").get("code").asInt());
		assertEquals(-32602, error("/rpc", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"add\",\"params\":[1]}").get("code").asInt());
		// A body that is not JSON gives the parse-error code -32700, still inside an HTTP 200
		// reply.
		assertEquals(-32700, error("/rpc", "garbage").get("code").asInt());

		final String fail = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"fail\",\"params\":[\"%s\"]}";
		final JsonNode broken = error("/rpc", String.format(fail, "state"));
		assertEquals(-32000, broken.get("code").asInt());
		// An unexpected exception becomes -32000, and its message is the exception's class name
		// and text.
		assertEquals("java.lang.IllegalStateException: broken", broken.get("message").asText());
		assertEquals(-32001, error("/rpc", String.format(fail, "security")).get("code").asInt());
		final JsonNode own = error("/rpc", String.format(fail, "rpc"));
		// A JsonRpcException thrown by the service keeps its own code (JSON_RPC_SERVER_ERROR_5
		// arrives as -32005) and its data map.
		assertEquals(-32005, own.get("code").asInt());
		assertEquals("v", own.get("data").get("k").asText());
		final JsonNode login = error("/rpc", String.format(fail, "login"));
		assertEquals(-32099, login.get("code").asInt());
		assertEquals("https://login.example/x", login.get("data").get("loginUrl").asText());

		// The same failure through /suppressed keeps its error object but shows the message
		// "<Replaced>".
		assertEquals("<Replaced>", error("/suppressed", String.format(fail, "state")).get("message").asText());
	}

	@Test
	void gatesByContentTypeAndCorsPolicy() throws Exception {
		final String ping = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}";
		// A text/plain body is refused with HTTP 400 before any JSON-RPC handling.
		assertEquals(400, TestSupport.post(TestSupport.uri(server, "/rpc"), "text/plain", ping).statusCode());

		final URI sameOrigin = TestSupport.uri(server, "/same-origin");
		// Under same-origin-msie11 a request with no Sec-Fetch headers gets 403 unless its
		// User-Agent carries the IE11 Trident token. Sec-Fetch-Site is admitted only when it is
		// same-origin.
		assertEquals(403, TestSupport.post(sameOrigin, "application/json", ping).statusCode());
		assertEquals(200, TestSupport.post(sameOrigin, "application/json", ping, "User-Agent", "Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0)").statusCode());
		assertEquals(200, TestSupport.post(sameOrigin, "application/json", ping, "Sec-Fetch-Mode", "cors", "Sec-Fetch-Site", "same-origin").statusCode());
		assertEquals(403, TestSupport.post(sameOrigin, "application/json", ping, "Sec-Fetch-Mode", "cors", "Sec-Fetch-Site", "same-site").statusCode());

		final URI sameSite = TestSupport.uri(server, "/same-site");
		// same-site admits same-site and refuses cross-site. Unlike the msie11 policy, it refuses
		// the IE11 user agent when no Sec-Fetch headers are sent.
		assertEquals(200, TestSupport.post(sameSite, "application/json", ping, "Sec-Fetch-Mode", "cors", "Sec-Fetch-Site", "same-site").statusCode());
		assertEquals(403, TestSupport.post(sameSite, "application/json", ping, "Sec-Fetch-Mode", "cors", "Sec-Fetch-Site", "cross-site").statusCode());
		assertEquals(403, TestSupport.post(sameSite, "application/json", ping, "User-Agent", "Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0)").statusCode());
	}

	@Test
	void describesTheServiceOnGetSmd() throws Exception {
		// A GET with the smd query returns the service description instead of calling the target.
		final HttpResponse<String> resp = TestSupport.client.send(HttpRequest.newBuilder(TestSupport.uri(server, "/rpc?smd")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, resp.statusCode());
		final JsonNode smd = mapper.readTree(resp.body());
		// The SMD id is the address including its query, and target is the address given to the
		// constructor.
		assertEquals("/rpc?smd", smd.get("id").asText());
		assertEquals("/rpc", smd.get("target").asText());
		final JsonNode add = smd.get("services").get("add").get("parameters").get(0);
		assertEquals("integer", add.get("type").asText());
		// A primitive int parameter is "integer" and has no optional flag.
		assertFalse(add.has("optional"));
		final JsonNode next = smd.get("services").get("next").get("parameters").get(0);
		assertEquals("string", next.get("type").asText());
		// The enum reference parameter is marked optional, typed "string", and lists its constant
		// names in declaration order.
		assertTrue(next.get("optional").asBoolean());
		assertEquals("[\"RED\",\"GREEN\"]", next.get("enum").toString());
		assertEquals("object", smd.get("services").get("move").get("parameters").get(0).get("type").asText());
		// getSmdString gives the same JSON that GET serves.
		assertEquals(smd, mapper.readTree(rpc.getSmdString()));

		// A GET without the smd query is refused with 405.
		assertEquals(405, TestSupport.client.send(HttpRequest.newBuilder(TestSupport.uri(server, "/rpc")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
	}

	@Test
	void bindsRequestAndResponseDuringTheCall() throws Exception {
		// X-Check makes the filter record the bindings once the servlet has returned.
		final HttpResponse<String> resp = TestSupport.post(TestSupport.uri(server, "/rpc"), "application/json", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"requestUri\"}", "X-Check", "1");
		assertEquals("/rpc", mapper.readTree(resp.body()).get("result").asText());
		// requestUri set X-Bound through the response bound under "resp", which shows the response
		// was reachable during the call.
		assertEquals("yes", resp.headers().firstValue("X-Bound").orElse(null));
		// Once the servlet returns, both keys must be unbound on that thread. If nothing arrives
		// within ten seconds, poll returns null and the assertion fails.
		assertEquals(Arrays.asList(null, null), leftBound.poll(10, TimeUnit.SECONDS));
	}
}
