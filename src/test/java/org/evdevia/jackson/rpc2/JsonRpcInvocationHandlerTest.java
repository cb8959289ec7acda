/*
 * Exercises JsonRpcInvocationHandler against one Jetty server shared by all tests. The server
 * mounts a real JsonRpcServlet at /rpc and a recording servlet at /ids. Proxies built by proxy()
 * turn each interface call into a JSON-RPC POST. The tests check decoded return types, distinct
 * request ids under concurrent use, and how error replies and plain HTTP failures become
 * JsonRpcException.
 */
package org.evdevia.jackson.rpc2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JsonRpcInvocationHandlerTest {
	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * A concurrent set, because Jetty's worker threads add to it in parallel. A repeated id
	 * collapses into one entry, which lowers the count that givesConcurrentCallsDistinctIds
	 * checks.
	 */
	private static final Set<Long> ids = ConcurrentHashMap.newKeySet();
	private static Server server;

	@BeforeAll
	static void start() throws Exception {
		// /ids answers every call with a null result and keeps the ids it was sent.
		final HttpServlet idServlet = new HttpServlet() {
			@Override
			protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
				// Keeps only the id of each call and answers every call with a null result,
				// whatever method was named.
				final long id = mapper.readTree(req.getInputStream()).get("id").asLong();
				ids.add(id);
				resp.setContentType("application/json");
				resp.getWriter().write("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":null}");
			}
		};
		server = TestSupport.start(Map.of("/rpc", new JsonRpcServlet("/rpc", TestSupport.Service.class, new TestSupport.ServiceImpl(), null, null), "/ids", idServlet), null);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Each proxy gets its own HttpClient and a request builder aimed at the given URI.
	 */
	private static TestSupport.Service proxy(final URI uri) {
		return (TestSupport.Service) Proxy.newProxyInstance(TestSupport.Service.class.getClassLoader(), new Class<?>[] { TestSupport.Service.class },
				new JsonRpcInvocationHandler(HttpClient.newHttpClient(), HttpRequest.newBuilder(uri)));
	}

	@Test
	void callsTheServiceThroughAProxy() {
		final TestSupport.Service service = proxy(TestSupport.uri(server, "/rpc"));
		assertEquals(5, service.add(2, 3));
		assertEquals(2.5, service.half(5.0));
		final List<TestSupport.Service.Pt> line = service.line(4);
		// line(4) returns (0,0) and (4,4). Reading the field x only works if the elements were
		// decoded as Pt, not as maps.
		assertEquals(4, line.get(1).x);
		// The enum travels as its constant name, and RED's successor is GREEN.
		assertEquals(TestSupport.Service.Color.GREEN, service.next(TestSupport.Service.Color.RED));
		// Each call builds its request anew, so a long-used proxy sends no piled-up headers.
		for (int i = 0; i < 200; i++)
			service.ping();
	}

	@Test
	void givesConcurrentCallsDistinctIds() throws Exception {
		final TestSupport.Service service = proxy(TestSupport.uri(server, "/ids"));
		final ExecutorService pool = Executors.newFixedThreadPool(16);
		final List<Future<?>> calls = new ArrayList<>();
		// 16 threads times 300 calls makes 4800 requests through one proxy, so the set must end
		// with 4800 different ids.
		for (int t = 0; t < 16; t++)
			calls.add(pool.submit(() -> {
				for (int i = 0; i < 300; i++)
					service.ping();
			}));
		for (final Future<?> call : calls)
			call.get();
		pool.shutdown();
		assertEquals(16 * 300, ids.size());
	}

	@Test
	void turnsFailuresIntoJsonRpcExceptions() {
		final TestSupport.Service service = proxy(TestSupport.uri(server, "/rpc"));
		// The service throws LoginRequiredException, and the proxy must rethrow it as a
		// JsonRpcException with code -32099 and the login URL in data under loginUrl.
		final JsonRpcException login = assertThrows(JsonRpcException.class, () -> service.fail("login"));
		assertEquals(-32099, login.getCode());
		assertEquals("Login required", login.getMessage());
		assertEquals(Map.of("loginUrl", "https://login.example/x"), login.getData());

		// Nothing that answers JSON-RPC is mounted at /none, so the reply is HTTP 405. The
		// exception message must start with that status and also carry text from the reply body.
		final JsonRpcException missing = assertThrows(JsonRpcException.class, () -> proxy(TestSupport.uri(server, "/none")).ping());
		assertTrue(missing.getMessage().startsWith("JSON RPC request failed with code [405]"), missing.getMessage());
		assertTrue(missing.getMessage().contains("not supported"), missing.getMessage());
	}
}
