/*
 * Checks that I18nString values cross the JSON-RPC boundary as an object of translations, through
 * a Jackson module that holds the custom serializer and deserializer. A proxy call sends two
 * translations, the service adds a third, and the reply must keep their order. A raw request whose
 * translation is not text must then be refused as invalid params.
 */
package org.evdevia.jackson.rpc2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.evdevia.util.aop.i18n.I18nString;
import org.junit.jupiter.api.Test;

class I18nStringTest {
	@Test
	void travelsBothWaysAsAnObjectOfTranslations() throws Exception {
		final SimpleModule module = new SimpleModule();
		module.addSerializer(new I18nStringSerializer());
		module.addDeserializer(I18nString.class, new I18nStringDeserializer());
		// The servlet's mapper needs the module to read the parameter and write the result, and
		// the client handler needs it for the opposite direction, so the same module goes to both.
		final Server server = TestSupport.start(Map.of("/rpc", new JsonRpcServlet("/rpc", TestSupport.Service.class, new TestSupport.ServiceImpl(), null,
				new ObjectMapper().registerModule(module))), null);
		try {
			final URI uri = TestSupport.uri(server, "/rpc");
			final TestSupport.Service service = (TestSupport.Service) Proxy.newProxyInstance(TestSupport.Service.class.getClassLoader(),
					new Class<?>[] { TestSupport.Service.class }, new JsonRpcInvocationHandler(HttpClient.newHttpClient(), HttpRequest.newBuilder(uri), module));
			final I18nString in = new I18nString();
			in.setTranslation("en", "hi");
			in.setTranslation("de", "hallo");
			final I18nString out = service.label(in);
			// en and de were set in that order and fr was added by the service, so this list
			// checks that the keys keep their order through the round trip.
			assertEquals(List.of("en", "de", "fr"), List.copyOf(out.getLanguages()));
			assertEquals("hallo", out.getTranslation("de"));
			assertEquals("salut", out.getTranslation("fr"));

			// The translation here is a number, not a text, so the deserializer cannot build an
			// I18nString from it.
			final String reply = TestSupport.post(uri, "application/json", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"label\",\"params\":[{\"en\":1}]}").body();
			// -32602 is JSON-RPC's invalid-params code, and it arrives in a normal reply body.
			assertEquals(-32602, new ObjectMapper().readTree(reply).get("error").get("code").asInt(), reply);
		} finally {
			server.stop();
		}
	}
}
