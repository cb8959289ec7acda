/*
 * Converts single values between Java objects and streaming JSON. Numbers, booleans, strings and
 * enums are handled directly on the generator or parser, and all other values go through the
 * ObjectMapper with full generic type information. The invocation handler uses encodeParameter for
 * each argument and decodeParameter for the result and for error data.
 */
package org.evdevia.jackson.rpc2;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JacksonContext {
	private static final Logger log = LoggerFactory.getLogger(JacksonContext.class);
	private final ObjectMapper objectMapper;
	
	public JacksonContext(final ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	public void encodeParameter(Object obj, Type pt, final JsonGenerator jw) throws IOException {
		// Number and boolean wrappers are written natively; a String declared as String, or any
		// enum, is written as its toString text; anything else, such as a Short or a String
		// declared as Object, goes to the ObjectMapper.
		if (obj == null)
			jw.writeNull();
		
		else if (obj instanceof Float flt)
			jw.writeNumber(flt.floatValue());
		else if (obj instanceof Double dbl)
			jw.writeNumber(dbl.doubleValue());
		else if (obj instanceof Integer i)
			jw.writeNumber(i.intValue());
		else if (obj instanceof Long l)
			jw.writeNumber(l.longValue());
		else if (obj instanceof Boolean b)
			jw.writeBoolean(b);

		else if (pt != String.class && !Enum.class.isInstance(obj)) {
			// Complex object?
			try {
				objectMapper.writeValue(jw, obj);
			} catch (JacksonException e) {
				// The class name goes into the log, and the exception is then rethrown unchanged
				// so the caller still sees the failure.
				log.error("Caught JacksonException serializing complex object of class [" + obj.getClass().getName() + "]", e);
				throw e;
			}
		}

		else
			jw.writeString(obj.toString());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object decodeParameter(Type pt, final JsonParser jr) throws IOException {
		Class<?> cls = null;
		if (pt instanceof Class<?> c)
			cls = c;

		// A null for a primitive is rejected with JSON_RPC_INVALID_PARAMS, e.g. null for an int;
		// void.class is exempt, so a void method's null result passes.
		if (jr.currentToken() == JsonToken.VALUE_NULL) {
			if (cls != null && cls.isPrimitive() && cls != void.class)
				throw new JsonRpcException("Null value set for primitive value.", JsonRpcException.JSON_RPC_INVALID_PARAMS);
			return null;
		}
		
		// The parser must already sit on the value's token, and these getters read it without
		// advancing; float has no branch here and falls through to the ObjectMapper.
		if (pt == Integer.class || pt == int.class)
			return jr.getIntValue();
		else if (pt == Long.class || pt == long.class)
			return jr.getLongValue();
		else if (pt == Double.class || pt == double.class)
			return jr.getDoubleValue();
		else if (pt == Boolean.class || pt == boolean.class)
			return jr.getBooleanValue();
		else if (pt == String.class)
			return jr.getText();

		else if (cls != null && cls.isEnum())
			return Enum.valueOf((Class) pt, jr.getText());

		// Complex object
		try {
			// A plain class is read directly, but a parameterized type such as List<Foo> is not a
			// Class, so it becomes a JavaType that keeps the element type.
			if (cls != null)
				return objectMapper.readValue(jr, cls);

			JavaType jt = objectMapper.getTypeFactory().constructType(pt);
			return objectMapper.readValue(jr, jt);
		} catch (JacksonException e) {
			log.error("Caught JacksonException deserializing complex object of type [" + pt + "]", e);
			throw e;
		}

	}

}
