/*
 * Service declares one method for each case the tests cover: primitives, an enum, a nested object,
 * a list, void, thrown failures, thread-local access and I18nString. ServiceImpl answers them.
 * start, uri and post run Jetty on a free localhost port and send raw POSTs to it. Callers start a
 * server per test class and stop it themselves.
 */
package org.evdevia.jackson.rpc2;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.aop.i18n.I18nString;
import org.evdevia.util.http.sec.LoginRequiredException;

/**
 * The service the tests export, and Jetty on localhost to export it in.
 */
final class TestSupport {
	/**
	 * One client shared by every raw POST and SMD request the tests send.
	 */
	static final HttpClient client = HttpClient.newHttpClient();

	public interface Service {
		enum Color { RED, GREEN }

		class Pt {
			public int x, y;
		}

		int add(int a, int b);
		double half(double d);
		boolean not(boolean b);
		String echo(String s);
		Color next(Color c);
		Pt move(Pt p, int dx);
		List<Pt> line(int n);
		void ping();
		String fail(String kind);
		String requestUri();
		I18nString label(I18nString in);
	}

	public static class ServiceImpl implements Service {
		public int add(int a, int b) { return a + b; }
		public double half(double d) { return d / 2; }
		public boolean not(boolean b) { return !b; }
		public String echo(String s) { return s; }
		/**
		 * The modulus 2 matches the two constants: RED (0) gives 1, GREEN; GREEN (1) gives 2 % 2 =
		 * 0, RED.
		 */
		public Color next(Color c) { return Color.values()[(c.ordinal() + 1) % 2]; }
		/**
		 * Changes and returns the point it was given. Over RPC that point is the server's decoded
		 * copy.
		 */
		public Pt move(Pt p, int dx) { p.x += dx; return p; }
		public List<Pt> line(int n) {
			final Pt a = new Pt(), b = new Pt();
			// Returns two points, (0,0) and (n,n).
			b.x = b.y = n;
			return List.of(a, b);
		}
		public void ping() { }
		public String fail(String kind) {
			// Each kind throws a different exception so the tests can see how each is mapped. Any
			// other kind, such as "state", throws IllegalStateException, and a null kind makes the
			// string switch throw NullPointerException.
			switch (kind) {
			case "security": throw new SecurityException("denied");
			case "login": throw new LoginRequiredException("https://login.example/x");
			// Carries its own code and the data map {k: v}.
			case "rpc": throw new JsonRpcException("own", JsonRpcException.JSON_RPC_SERVER_ERROR_5, Map.of("k", "v"));
			default: throw new IllegalStateException("broken");
			}
		}
		public String requestUri() {
			((HttpServletResponse) ThreadLocalManager.getResource("resp")).setHeader("X-Bound", "yes");
			return ((HttpServletRequest) ThreadLocalManager.getResource("req")).getRequestURI();
		}
		public I18nString label(I18nString in) {
			// Adds fr to the received object and returns it, so the reply holds the sent
			// translations plus this one.
			in.setTranslation("fr", "salut");
			return in;
		}
	}

	private TestSupport() {
	}

	/**
	 * Starts Jetty on a free port of localhost with the servlets under their paths, behind the filter.
	 */
	static Server start(final Map<String, HttpServlet> servlets, final Filter filter) throws Exception {
		// Port 0 lets the system choose a free port, which uri() reads after start.
		final Server server = new Server(new InetSocketAddress("localhost", 0));
		final ServletContextHandler ctx = new ServletContextHandler();
		// Each servlet is mapped at its exact path.
		servlets.forEach((path, servlet) -> ctx.addServlet(new ServletHolder(servlet), path));
		// The filter is optional. When given, it wraps every path, for REQUEST dispatches only.
		if (filter != null)
			ctx.addFilter(new FilterHolder(filter), "/*", EnumSet.of(jakarta.servlet.DispatcherType.REQUEST));
		server.setHandler(ctx);
		server.start();
		return server;
	}

	static URI uri(final Server server, final String path) {
		// The first connector is the one the Server(InetSocketAddress) constructor made, and its
		// local port is known only once the server has started.
		return URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
	}

	/**
	 * POSTs the body with the given content type and further header name/value pairs.
	 */
	static HttpResponse<String> post(final URI uri, final String contentType, final String body, final String... headers) throws Exception {
		final HttpRequest.Builder b = HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", contentType);
		// Headers come as alternating name and value. An odd count makes the last name's value
		// index fall outside the array and throw.
		for (int i = 0; i < headers.length; i += 2)
			b.header(headers[i], headers[i + 1]);
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}
}
