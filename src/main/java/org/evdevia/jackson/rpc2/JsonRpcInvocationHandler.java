/*
 * Serves as a dynamic-proxy handler that turns each interface method call into a JSON-RPC 2.0
 * request sent over HTTP POST. Arguments are encoded in order under the method's name, the
 * response is parsed member by member, and the version and id are checked before the decoded
 * result is returned or the server's error is thrown. The handler shares only the id counter and
 * the request builder template between calls.
 */
package org.evdevia.jackson.rpc2;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonRpcInvocationHandler implements InvocationHandler {
	private static final Logger log = LoggerFactory.getLogger(JsonRpcInvocationHandler.class);
	private final HttpClient httpClient;
	private final HttpRequest.Builder builder;
	private final com.fasterxml.jackson.databind.Module jacksonModule;

	/**
	 * Shared across all calls through this handler; incrementAndGet hands out 1, 2, 3 and so on,
	 * one id per call, even when calls run concurrently.
	 */
	private final AtomicLong requestId = new AtomicLong();
	
	public JsonRpcInvocationHandler(HttpClient httpClient, HttpRequest.Builder builder, com.fasterxml.jackson.databind.Module jacksonModule) {
		this.httpClient = httpClient;
		this.builder = builder;
		this.jacksonModule = jacksonModule;
	}
	
	public JsonRpcInvocationHandler(HttpClient httpClient, HttpRequest.Builder builder) {
		this(httpClient, builder, null);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// The whole body is buffered so it can be logged and posted as a byte array.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		JsonFactory jf = new JsonFactory();
		
		// A new mapper is built for each call, with the optional module registered so custom types
		// can be mapped.
		ObjectMapper objectMapper = new ObjectMapper();
		if (jacksonModule != null)
			objectMapper.registerModule(jacksonModule);
		JacksonContext jc = new JacksonContext(objectMapper);
		
		long myId = requestId.incrementAndGet();
		
		try (JsonGenerator jw = jf.createGenerator(bos)) {
			jw.writeStartObject();
			jw.writeFieldName("jsonrpc");
			jw.writeString("2.0");
			
			jw.writeFieldName("id");
			jw.writeNumber(myId);

			jw.writeFieldName("method");
			jw.writeString(method.getName());
			
			jw.writeFieldName("params");
			jw.writeStartArray();
			// Generic types keep element types, e.g. List<Foo>; for a method with no parameters
			// args is null, but gpts is then empty and the loop never indexes it.
			Type[] gpts = method.getGenericParameterTypes();
			for (int i = 0; i < gpts.length; ++i) {
				jc.encodeParameter(args[i], gpts[i], jw);
			}
			jw.writeEndArray();
			jw.writeEndObject();
		}
		
		// copy() keeps the shared template unchanged, so POST and the headers apply only to this
		// request.
		HttpRequest req = builder.copy()
				.POST(HttpRequest.BodyPublishers.ofByteArray(bos.toByteArray()))
				.header("Content-Type", "application/json")
				.header("Accept", "application/json")
				.build();
		
		if (log.isTraceEnabled())
			log.trace("Calling [{}] with JSON RPC payload [{}].", req.uri(), bos.toString(StandardCharsets.UTF_8));
		else if (log.isDebugEnabled())
			log.debug("Calling [{}] with method [{}].", req.uri(), method);
		
		HttpResponse<InputStream> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofInputStream());
		if (resp.statusCode() != 200) {
			try (InputStream is = resp.body(); InputStreamReader reader = new InputStreamReader(is, "UTF-8")) {
				// Holds at most 253 characters of the body plus 3 slots for an ellipsis, e.g. a
				// 300-character body is shown as its first 253 characters followed by "...".
				char buf[] = new char[256];
				int n = reader.read(buf, 0, buf.length - 3);
				// One read may return only the first part that arrived, so read on up to 253 chars.
				while (n >= 0 && n < buf.length - 3) {
					final int r = reader.read(buf, n, buf.length - 3 - n);
					if (r < 0)
						break;
					n += r;
				}
				final String answer;
				// n is negative only when the first read hit end of stream, i.e. the body was
				// empty.
				if (n < 0)
					answer = "--empty--";
				else {
					// Mark a truncated error body with an ellipsis.
					if (n == buf.length - 3 && is.available() > 0) {
						buf[n++] = '.';
						buf[n++] = '.';
						buf[n++] = '.';
					}
					answer = new String(buf, 0, n);
				}
				throw new JsonRpcException(
						"JSON RPC request failed with code [" + resp.statusCode() + "] and message [" + answer + "].", 
						JsonRpcException.JSON_RPC_INTERNAL_ERROR); 
			}
		}

		try (JsonParser jr = jf.createParser(resp.body())) {
			String version = null;
			Object result = null;
			JsonRpcException error = null;
			Long theirId = null;
			if (jr.nextToken() != JsonToken.START_OBJECT)
				throw new JsonRpcException("No Object in start of JSON RPC response", JsonRpcException.JSON_RPC_INVALID_REQUEST);
			while (jr.nextToken() != JsonToken.END_OBJECT) {
				String name = jr.currentName();
				if ("id".equals(name))
					theirId = jr.nextLongValue(-1);
				else if ("jsonrpc".equals(name))
					version = jr.nextTextValue();
				else if ("result".equals(name)) {
					// Moves onto the value's first token, where decodeParameter expects the parser
					// to sit, and decodes it with the generic return type.
					jr.nextToken();
					result = jc.decodeParameter(method.getGenericReturnType(), jr);
				} else if ("error".equals(name)) {
					if (jr.nextToken() != JsonToken.START_OBJECT)
						throw new JsonRpcException("No Object in error  of JSON RPC response", JsonRpcException.JSON_RPC_INVALID_REQUEST);
					// These defaults apply when the error object lacks a code or a message.
					int code = JsonRpcException.JSON_RPC_PARSE_ERROR; 
					String message = "<no message in JSON-RPC error response>";
					Object data = null;
					while (jr.nextToken() != JsonToken.END_OBJECT) {
						String ename = jr.currentName();
						if ("code".equals(ename)) 
							code = jr.nextIntValue(JsonRpcException.JSON_RPC_PARSE_ERROR); 
						else if ("message".equals(ename)) 
							message = jr.nextTextValue();
						else if ("data".equals(ename)) {
							jr.nextToken();
							data = jc.decodeParameter(Map.class, jr);
						} else
							throw new JsonRpcException("Illegal key [" + ename + "] in JSON RPC error response", JsonRpcException.JSON_RPC_INVALID_REQUEST);
						// The exception is rebuilt after each member so it reflects all members
						// read so far; an empty {} leaves error null.
						error = new JsonRpcException(message, code, data);
					}
				} else
					throw new JsonRpcException("Illegal key [" + name + "] in JSON response", JsonRpcException.JSON_RPC_INVALID_REQUEST);
			}
			if (log.isDebugEnabled())
				log.debug("Sucessfully parsed invocation for [{}] from HTTP response.", req.uri());
			
			// The checks run only after the whole object has been read, so member order in the
			// response does not matter.
			if (!"2.0".equals(version))
				throw new JsonRpcException("Illegal version JSON response", JsonRpcException.JSON_RPC_INVALID_REQUEST);
			
			if (theirId == null)
				throw new JsonRpcException("No Id in JSON-RPC response", JsonRpcException.JSON_RPC_INVALID_REQUEST);
			// theirId is unboxed here, so the values are compared as numbers and not as object
			// references.
			if (theirId != myId)
				throw new JsonRpcException("Id mismatch in JSON-RPC request", JsonRpcException.JSON_RPC_INVALID_REQUEST);
			// A null result next to an error is accepted, because "result": null decodes to null.
			if (result != null && error != null)
				throw new JsonRpcException("Both error and result in JSON-RPC request", JsonRpcException.JSON_RPC_INVALID_REQUEST);
			
			if (log.isTraceEnabled())
				log.trace("Method [{}] returned [{}].", method, result);
			else if (log.isDebugEnabled()) {
				if (result == null)
					log.debug("Method [{}] returned [null].", method);
				else
					log.debug("Method [{}] returned an object of type [{}].", method, result.getClass());
			}
			
			// The server error is thrown only after validation, so an error arriving with a wrong
			// id is reported as an id mismatch instead.
			if (error != null)
				throw error;
			return result;
		}
	}
}
