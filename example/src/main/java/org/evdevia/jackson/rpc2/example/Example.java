/*
 * Starts embedded Jetty on localhost and mounts a JsonRpcServlet at /rpc that exports a
 * FriendlyGreeter through the Greeter interface. It then builds a dynamic Greeter proxy whose
 * calls JsonRpcInvocationHandler sends as HTTP requests to that same URI, prints one greeting and
 * the SMD address, and blocks. The server must be started before the proxy is called, because the
 * call is a real request to it.
 */
package org.evdevia.jackson.rpc2.example;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.evdevia.jackson.rpc2.JsonRpcInvocationHandler;
import org.evdevia.jackson.rpc2.JsonRpcServlet;

/**
 * Exports {@link Greeter} at /rpc in embedded Jetty on localhost (port 8080 or the first
 * argument), calls it once through a proxy and keeps serving until stopped.
 */
public class Example {
	public interface Greeter {
		String greet(String name);
	}

	public static class FriendlyGreeter implements Greeter {
		@Override
		public String greet(final String name) {
			return "Hello, " + name + "!";
		}
	}

	public static void main(final String[] args) throws Exception {
		// A first argument that is not a number makes parseInt throw before anything starts.
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		final URI uri = URI.create("http://localhost:" + port + "/rpc");

		final Server server = new Server(new InetSocketAddress("localhost", port));
		final ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new JsonRpcServlet(uri.toString(), Greeter.class, new FriendlyGreeter(), null, null)), "/rpc");
		server.setHandler(context);
		server.start();

		final Greeter greeter = (Greeter) Proxy.newProxyInstance(Greeter.class.getClassLoader(), new Class<?>[] { Greeter.class },
				new JsonRpcInvocationHandler(HttpClient.newHttpClient(), HttpRequest.newBuilder(uri)));
		System.out.println(greeter.greet("world"));
		System.out.println("SMD: " + uri + "?smd");
		// join keeps main blocked until the server is stopped.
		server.join();
	}
}
