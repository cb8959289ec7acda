package org.evdevia.jackson.rpc2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JsonRpcInvocationHandlerTest {
	private static Server server;

	@BeforeAll
	static void start() throws Exception {
		server = TestSupport.start(Map.of("/rpc", new JsonRpcServlet("/rpc", TestSupport.Service.class, new TestSupport.ServiceImpl(), null, null)), null);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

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
		assertEquals(4, line.get(1).x);
		assertEquals(TestSupport.Service.Color.GREEN, service.next(TestSupport.Service.Color.RED));
		// Each call builds its request anew, so a long-used proxy sends no piled-up headers.
		for (int i = 0; i < 200; i++)
			service.ping();
	}

	@Test
	void turnsFailuresIntoJsonRpcExceptions() {
		final TestSupport.Service service = proxy(TestSupport.uri(server, "/rpc"));
		final JsonRpcException login = assertThrows(JsonRpcException.class, () -> service.fail("login"));
		assertEquals(-32099, login.getCode());
		assertEquals("Login required", login.getMessage());
		assertEquals(Map.of("loginUrl", "https://login.example/x"), login.getData());

		final JsonRpcException missing = assertThrows(JsonRpcException.class, () -> proxy(TestSupport.uri(server, "/none")).ping());
		assertTrue(missing.getMessage().startsWith("JSON RPC request failed with code [405]"), missing.getMessage());
		assertTrue(missing.getMessage().contains("not supported"), missing.getMessage());
	}
}
