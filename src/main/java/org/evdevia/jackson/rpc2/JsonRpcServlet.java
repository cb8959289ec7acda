package org.evdevia.jackson.rpc2;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.http.RequestHelper;
import org.evdevia.util.http.ResponseHelper;
import org.evdevia.util.http.UrlHelper;
import org.evdevia.util.http.sec.LoginRequiredException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet implements a JSON-RPC 2.0 servlet.<br>
 * <br>
 * Note that it is possible to generate the SMD (Service Mapping Description) 
 * for this servlet by adding the query argument "smd" to the service-URL. 
 */
public class JsonRpcServlet extends HttpServlet {
	private static final long serialVersionUID = -5275394031354277241L;

	private static final Logger log = LoggerFactory.getLogger(JsonRpcServlet.class);
	
	/**
	 * This allows to have a different {@link ObjectMapper} for this servlet.
	 */
	private ObjectMapper objectMapper;
	
	/**
	 * The service interface being exported via JSON-RPC 2.
	 */
	private Class<?> serviceInterface;
	
	/**
	 * The target implementing the interface provided in 
	 * {@link #serviceInterface}.
	 */
	private Object target;
	
	/**
	 * The URL exporting this service.
	 */
	private String serviceUrl;
	
	/**
	 * If this key is given then each request processed by this servlet
	 * is bound via {@link ThreadLocalManager} under this key for the
	 * duration of the request, so that method implementations can access
	 * the current servlet request. 
	 */
	private String requestThreadLocalKey;
	
	/**
	 * If this key is given then each response processed by this servlet
	 * is bound via {@link ThreadLocalManager} under this key, just like
	 * {@link #requestThreadLocalKey}. The difference here is that the
	 * corresponding object is the current {@link HttpServletResponse}. 
	 */
	private String responseThreadLocalKey;
	
	/**
	 * Policy for same origin.
	 */
	private CORSPolicy corsPolicy = CORSPolicy.getDefault();
	
	/**
	 * Setting to suppress sending out any exception messages.<br>
	 * If this setting is non-null and set to {@link Boolean#TRUE},
	 * an exception message is always set to "&lt;Replaced&gt;".
	 * Otherwise normal behaviour results.
	 */
	private Boolean suppressExceptionMessages;
	
	/**
	 * The mapping from method names to {@link Method} instances.
	 */
	private Map<String, Method> methodsByName;
	
	/**
	 * The mapping from simple Java types to JSON SMD type names. 
	 */
	private final static Map<Class<?>, String> jsonTypeNames;
	
	static {
		jsonTypeNames = new HashMap<>();
		jsonTypeNames.put(Integer.class, "integer");
		jsonTypeNames.put(Integer.TYPE, "integer");
		jsonTypeNames.put(Long.class, "integer");
		jsonTypeNames.put(Long.TYPE, "integer");
		jsonTypeNames.put(Double.class, "number");
		jsonTypeNames.put(Double.TYPE, "number");
		jsonTypeNames.put(Boolean.class, "boolean");
		jsonTypeNames.put(Boolean.TYPE, "boolean");
		jsonTypeNames.put(String.class, "string");
	}
	
	/**
	 * Default constructor. Make sure to call all necessary setters before using this servlet.
	 */
	public JsonRpcServlet() {
		super();
	}
	
	/**
	 * Full constructor.
	 * @param serviceUrl The URL for this service to map onto the internal implementation.
	 * @param serviceInterface The interface to implement by the target.
	 * @param target The implementation to map to the service.
	 * @param requestThreadLocalKey If this key is given then each request processed by this servlet
	 *            is bound via {@link ThreadLocalManager} under this key.
	 * @param objectMapper A specialized object mapper in case the general one should not be used.
	 */
	public JsonRpcServlet(String serviceUrl, Class<?> serviceInterface, Object target, String requestThreadLocalKey, ObjectMapper objectMapper) {
		this();
		
		// The order matters. The service URL is set first so a duplicate-name error can name it,
		// and the interface is set before the target so that setTarget does not derive one from
		// the target's class.
		setServiceUrl(serviceUrl);
		setServiceInterface(serviceInterface);
		setTarget(target);
		setRequestThreadLocalKey(requestThreadLocalKey);
		setObjectMapper(objectMapper);
	}
	
	/**
	 * Get the matching JSON type name for the given Java class.
	 * @param type The Java class to get the matching JSON type for.
	 * @return The matching JSON type name.
	 */
	protected final String getJsonTypeName(Class<?> type) {
		// Explicit mappings take precedence. Unmapped enums become "string", arrays become
		// "array", and everything else becomes "object".
		String ret = jsonTypeNames.get(type);
		if (ret == null) {
			if (type.isEnum())
				ret = "string";
			else if (type.isArray())
				ret = "array";
			else
				ret = "object";
		}
		return ret;
	}
	
	/**
	 * Write the SMD describing this service to the given {@link JsonGenerator}.
	 * @param jw The JSON Generator to receive the SMD information.
	 * @throws IOException In case of problems writing to the Generator.
	 */
	public void writeSmd(JsonGenerator jw) throws IOException {
		try {
			jw.writeStartObject();
			jw.writeFieldName("SMDVersion"); jw.writeString("2.0");
			// The SMD id is the service URL with the "smd" query parameter appended, i.e. the URL
			// under which this document itself is served.
			jw.writeFieldName("id");         jw.writeString(UrlHelper.appendQueryParameterToUrl(serviceUrl, "smd", null));
			jw.writeFieldName("target");     jw.writeString(serviceUrl);
			jw.writeFieldName("transport");  jw.writeString("POST");
			jw.writeFieldName("envelope");   jw.writeString("JSON-RPC-2.0");
			jw.writeFieldName("services");   jw.writeStartObject();
				for (Method method : methodsByName.values()) {
					jw.writeFieldName(method.getName());
					jw.writeStartObject();
						jw.writeFieldName("parameters");
						jw.writeStartArray();
						Class<?>[] parameters = method.getParameterTypes();
						for (Class<?> parameter : parameters) {
							jw.writeStartObject();
								jw.writeFieldName("type");
								jw.writeString(getJsonTypeName(parameter));
								// Primitive parameters cannot receive null, so only reference
								// types are advertised as optional.
								if (!parameter.isPrimitive()) {
									jw.writeFieldName("optional");
									jw.writeBoolean(true);
								}
								if (parameter.isEnum()) {
									jw.writeFieldName("enum");
									jw.writeStartArray();
										for (Object ec : parameter.getEnumConstants())
											jw.writeString(ec.toString());
									jw.writeEndArray();
								}
							jw.writeEndObject();
						}
						jw.writeEndArray();
					jw.writeEndObject();
				}
			jw.writeEndObject();
			jw.writeEndObject();
		} finally {
			// Closing the generator also closes the target writer or stream with Jackson's default
			// settings. That close is what flushes the OutputStreamWriter used by doGet.
			jw.close();
		}		
	}
	
	/**
	 * Get the {@link String}-representation of the SMD describing the service,
	 * i.e. basically what the {@link #doGet(HttpServletRequest, HttpServletResponse)} would deliver.
	 * @return A {@link String}-representation of the SMD describing the service.
	 * @throws IOException In case of problems writing the SMD.
	 */
	public String getSmdString() throws IOException {
		StringWriter w = new StringWriter();
		JsonFactory factory = new JsonFactory();
		JsonGenerator jw = factory.createGenerator(w);
		writeSmd(jw);
		return w.toString();
	}
	
	/*
	 * @see jakarta.servlet.http.HttpServlet#doGet(jakarta.servlet.http.HttpServletRequest, jakarta.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		String smd = req.getParameter("smd");
		if (smd != null) {
			if (log.isDebugEnabled())
				log.debug("Writing SMD for [{}] to servlet response...", serviceInterface);
				
			ResponseHelper.setNoCacheHeaders(resp);
			resp.setContentType("application/json");
			OutputStreamWriter w = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
			JsonFactory factory = new JsonFactory();
			JsonGenerator jw = factory.createGenerator(w);
			writeSmd(jw);
			
			if (log.isDebugEnabled())
				log.debug("Sucessfully wrote SMD for [{}] to servlet response.", serviceInterface);
		} else {
			// GET without "smd" falls back to the default HttpServlet behaviour.
			super.doGet(req, resp);
		}
	}

	/*
	 * @see jakarta.servlet.http.HttpServlet#doPost(jakarta.servlet.http.HttpServletRequest, jakarta.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		// The MIME type is compared exactly, so a content type with parameters, e.g.
		// "application/json; charset=utf-8", is rejected with 400.
		if (!"application/json".equals(req.getContentType())) {
			log.error("Request to [{}] from [{}] with invalid MIME type [{}].", serviceUrl, RequestHelper.getRealRemoteIP(req), req.getContentType());
			
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid MIME type in request.");
			return;
		}
		
		if (corsPolicy != null) {
			String sfs = req.getHeader("Sec-Fetch-Site");
			String sfm = req.getHeader("Sec-Fetch-Mode");
			
			if (log.isDebugEnabled())
				log.debug("Request to [{}] from [{}] has SFS [{}] and SFM [{}].", serviceUrl, RequestHelper.getRealRemoteIP(req), sfs, sfm);
			
			String corsError;
			String userAgent = req.getHeader("User-Agent");
			// Both Sec-Fetch headers must be absent for this exemption, and it applies only under
			// SAME_ORIGIN_MSIE11 with a Trident 7.0 user agent. Every other request must present
			// the headers.
			if (sfs == null && sfm == null && corsPolicy == CORSPolicy.SAME_ORIGIN_MSIE11 && userAgent != null && userAgent.contains("Trident/7.0")) {
				if (log.isDebugEnabled())
					log.debug("Request to [{}] from [{}] is MSIE11 as of UA [{}].", serviceUrl, RequestHelper.getRealRemoteIP(req), userAgent);
				
				// MSIE11 sends no Sec-Fetch headers, so it is accepted based on its user agent.
				corsError = null;
			} else if (!"cors".equals(sfm)) {
				// A missing Sec-Fetch-Mode header fails here, because null never equals "cors".
				corsError = "Sec-Fetch-Mode != cors";
			} else if (corsPolicy == CORSPolicy.SAME_SITE) {
				corsError = !"same-site".equals(sfs) && !"same-origin".equals(sfs) ? "Sec-Fetch-Site not in (same-site|same-origin)" : null;
			} else {
				corsError = !"same-origin".equals(sfs) ? "Sec-Fetch-Site != same-origin" : null;
			}
			
			if (corsError != null) {
				log.error("Request to [{}] from [{}] denied by CORS error [{}].", serviceUrl, RequestHelper.getRealRemoteIP(req), corsError);
				
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden by CORS policy.");
				return;
			}
		}
		
		// Use the given ObjectMapper (if available), otherwise create one.
		ObjectMapper effectiveObjectMapper = objectMapper != null ? objectMapper : new ObjectMapper();
		// Without a configured mapper, a fresh ObjectMapper is built for every request.
		JacksonContext jc = new JacksonContext(effectiveObjectMapper);
		
		Number id = null;
		// Binding happens before the try, and unbinding happens in its finally, so the request and
		// response never stay attached to a pooled thread after this call.
		if (requestThreadLocalKey != null)
			ThreadLocalManager.bindResource(requestThreadLocalKey, req);
		if (responseThreadLocalKey != null)
			ThreadLocalManager.bindResource(responseThreadLocalKey, resp);
		try {
			if (log.isDebugEnabled())
				log.debug("Parsing invocation for [{}] from servlet request...", serviceInterface);
				
			JsonFactory factory = new JsonFactory();
			JsonParser jr = factory.createParser(req.getInputStream());
			
			Method method = null;
			Object[] params = null;
			
			Object ret;
			
			try {
				String version = null;
				
				if (jr.nextToken() != JsonToken.START_OBJECT)
					throw new JsonRpcException("No Object in start of JSON RPC call", JsonRpcException.JSON_RPC_INVALID_REQUEST);
				while (jr.nextToken() != JsonToken.END_OBJECT) {
					final String name = jr.currentName();
					// Only an integer id is kept. Any other token, such as a string id, is read as
					// -1 and echoed back as -1.
					if ("id".equals(name))
						id = jr.nextLongValue(-1L);
					else if ("method".equals(name))
						method = methodsByName.get(jr.nextTextValue());
					else if ("jsonrpc".equals(name))
						version = jr.nextTextValue();
					else if ("params".equals(name)) {
						if (jr.nextToken() != JsonToken.START_ARRAY)
							throw new JsonRpcException("No Array in JSON RPC parameters", JsonRpcException.JSON_RPC_INVALID_REQUEST);
						if (method == null)
							throw new JsonRpcException("Method not found", JsonRpcException.JSON_RPC_METHOD_NOT_FOUND);
						Type[] gpts = method.getGenericParameterTypes();
						params = new Object[gpts.length];
						int iparam = 0;
						while (jr.nextToken() != JsonToken.END_ARRAY) {
							// Extra arguments are rejected, while fewer arguments leave the
							// remaining slots null. A null for a primitive parameter then fails in
							// Method.invoke with IllegalArgumentException, which is reported as
							// invalid params.
							if (iparam >= params.length)
								throw new JsonRpcException("Too many arguments", JsonRpcException.JSON_RPC_INVALID_PARAMS);
							
							params[iparam] = jc.decodeParameter(gpts[iparam], jr);
							iparam++;
						}							
					} else
						throw new JsonRpcException("Illegal key [" + name + "] in JSON request", JsonRpcException.JSON_RPC_INVALID_REQUEST);
				}
				
				if (log.isDebugEnabled())
					log.debug("Sucessfully parsed invocation for [{}] from servlet request.", serviceInterface);
				
				if (method == null)
					throw new JsonRpcException("Method not found", JsonRpcException.JSON_RPC_METHOD_NOT_FOUND);
				// These checks run after the whole object is read, so the keys may appear in any
				// order, except that params must follow method. Without params, an unknown method
				// name is only reported once parsing has finished.
				if (!"2.0".equals(version))
					throw new JsonRpcException("Illegal version JSON request", JsonRpcException.JSON_RPC_INVALID_REQUEST);
				if (id == null)
					throw new JsonRpcException("No Id in JSON-RPC request", JsonRpcException.JSON_RPC_INVALID_REQUEST);
				
				if (log.isTraceEnabled())
					log.trace("Invoking method [{}] with parameters [{}]...", method, params);
				else if (log.isDebugEnabled())
					log.debug("Invoking method [{}]...", method);
				
				ret = method.invoke(target, params);
				
				if (log.isTraceEnabled())
					log.trace("Method [{}] returned [{}].", method, ret);
				else if (log.isDebugEnabled()) {
					if (ret == null)
						log.debug("Method [{}] returned [null].", method);
					else
						log.debug("Method [{}] returned an object of type [{}].", method, ret.getClass());
				}
			} catch (IllegalStateException | JsonParseException e) {
				log.error("Invalid JSON request for method [" + method + "]", e);
				throw new JsonRpcException("Invalid JSON request", e, JsonRpcException.JSON_RPC_PARSE_ERROR);
			} catch (IllegalArgumentException e) {
				log.error("Invalid arguments for method [" + method + "]", e);
				throw new JsonRpcException("Illegal argument to target", e, JsonRpcException.JSON_RPC_INVALID_PARAMS);
			} catch (IllegalAccessException e) {
				log.error("Illegal access for method [" + method + "]", e);
				throw new JsonRpcException("Illegal access to method", e, JsonRpcException.JSON_RPC_METHOD_NOT_FOUND);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				
				// A JsonRpcException thrown by the target is passed through unchanged so that its
				// own code and data reach the client.
				if (cause instanceof JsonRpcException) {
					log.error("JSON-RPC Exception invoking method [" + method + "]", cause);
					throw (JsonRpcException)cause;
				}
				
				if (cause instanceof LoginRequiredException) {
					String loginUrl = ((LoginRequiredException)cause).getLoginUrl();

					JsonNodeFactory jnf = new JsonNodeFactory(false);
					ObjectNode obj = new ObjectNode(jnf);
					obj.put("loginUrl", loginUrl);
					
					if (log.isDebugEnabled())
						log.debug("Invocation of method [" + method + "] requires a login from URL [" + loginUrl + "]", cause);
					else
						log.warn("Invocation of method [{}] requires a login from URL [{}]", method, loginUrl);
					
					// The login URL travels in the error's data member as {"loginUrl": ...} under
					// server error code 99, so clients can redirect without parsing the message.
					throw new JsonRpcException("Login required", cause, JsonRpcException.JSON_RPC_SERVER_ERROR_99, obj);
				}
				
				log.error("Exception invoking method [" + method + "]", cause);
				// SecurityException gets its own server error code. Any other exception uses code
				// 0, and the message is the cause's toString, class name included.
				throw new JsonRpcException(cause.toString(), cause, cause instanceof SecurityException ? JsonRpcException.JSON_RPC_SERVER_ERROR_1 : JsonRpcException.JSON_RPC_SERVER_ERROR_0);
			} finally {
				// The parser is closed on both the success and error paths before any output is
				// written.
				jr.close();
			}

			if (log.isDebugEnabled())
				log.debug("Serializing result of method [{}] to servlet response...", method);
				
			ResponseHelper.setNoCacheHeaders(resp);
			resp.setContentType("application/json");

			// The factory that created the parser is reused for the response. The generator writes
			// straight to the response stream, whose encoding is the factory's default UTF-8.
			JsonGenerator jw = factory.createGenerator(resp.getOutputStream());
			try {
				jw.writeStartObject();
				jw.writeFieldName("jsonrpc");
				jw.writeString("2.0");
				jw.writeFieldName("id");
				// id cannot be null at this point, because a missing id was rejected before
				// invocation.
				jw.writeNumber(id.longValue());
				jw.writeFieldName("result");
				
				
				// The declared generic return type drives serialization, so generic collections
				// keep their element types.
				jc.encodeParameter(ret, method.getGenericReturnType(), jw);				
				
				jw.writeEndObject();
				
				if (log.isDebugEnabled())
					log.debug("Successfully serialized result of method [{}] to servlet response.", method);
			} finally {
				try {
					jw.close();
				} catch (IOException e) {
					log.warn("Error closing JSON Writer for result of method [" + method + "]", e);
				}
			}
			
		} catch (JsonRpcException e) {
			if (log.isDebugEnabled())
				log.debug("Serializing JSON-RPC exception with code [{}] and message [{}] to servlet response...", e.getCode(), e.getLocalizedMessage());

			ResponseHelper.setNoCacheHeaders(resp);
			resp.setContentType("application/json");
					
			JsonFactory factory = new JsonFactory();
			JsonGenerator jw = factory.createGenerator(resp.getOutputStream());
			try {
				jw.writeStartObject();
				jw.writeFieldName("jsonrpc");
				jw.writeString("2.0");
				jw.writeFieldName("id");
				// the id may be missing if the request failed before it was parsed
				if (id == null)
					jw.writeNull();
				else
					jw.writeNumber(id.longValue());
				jw.writeFieldName("error");
				jw.writeStartObject();
				jw.writeFieldName("code");
				jw.writeNumber(e.getCode());
				// A null setting counts as false, so messages are only replaced when the flag is
				// explicitly TRUE.
				if (suppressExceptionMessages != null && suppressExceptionMessages == true) {
					jw.writeFieldName("message");
					jw.writeString("<Replaced>");
				} else {
					jw.writeFieldName("message");
					jw.writeString(e.getLocalizedMessage());
				}
				if (e.getData() != null) {
					jw.writeFieldName("data");
					// Error data has no declared type, so its runtime class is used for encoding.
					jc.encodeParameter(e.getData(), e.getData().getClass(), jw);
				}
				jw.writeEndObject();
				jw.writeEndObject();
				
				if (log.isDebugEnabled())
					log.debug("Successfully serialized JSON-RPC exception with code [{}] and message [{}] to servlet response.", e.getCode(), e.getLocalizedMessage());
			} finally {
				try {
					jw.close();
				} catch (IOException e1) {
					log.warn("Error closing JSON Writer for JSON-RPC exception with code [" + e.getCode() + "] and message [" + e.getLocalizedMessage() + "]", e1);
				}
			}
		} finally {
			// Unbinding mirrors the conditional binding above and uses the same keys.
			if (requestThreadLocalKey != null)
				ThreadLocalManager.unbindResource(requestThreadLocalKey);
			if (responseThreadLocalKey != null)
				ThreadLocalManager.unbindResource(responseThreadLocalKey);
		}
	}
	
	/*
	 * @see jakarta.servlet.Servlet#getServletInfo()
	 */
	public String getServletInfo() {
		return JsonRpcServlet.class.getSimpleName() + "[" + serviceInterface + "]";
	}
	
	/**
	 * Inspect the service interface and add the methods to {@link #methodsByName}.
	 */
	private void inspectServiceInterface() {
		// The map is rebuilt from scratch each time, so changing the interface drops the previous
		// method set.
		methodsByName = new HashMap<String, Method>();
		for (Method method : serviceInterface.getMethods()) {
			// Method names are the JSON-RPC dispatch keys, so two interface methods sharing a
			// name, overloads included, make the interface unusable and fail at configuration
			// time.
			Method om = methodsByName.put(method.getName(), method);
			if (om != null) {
				throw new IllegalArgumentException("Method with name [" + method.getName() 
						+ "] is duplicate in interface [" + serviceUrl + "], overloading is not support by JSON-RPC.");
			}
		}
	}
	
	/**
	 * A specialized object mapper to be used by this servlet.
	 * @param objectMapper Set the {@link ObjectMapper} to use for this servlet specifically.
	 */
	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}
	
	public Class<?> getServiceInterface() {
		return serviceInterface;
	}

	public void setServiceInterface(Class<?> serviceInterface) {
		this.serviceInterface = serviceInterface;
		// Changing the interface re-inspects it immediately, so a duplicate method name throws
		// here rather than at request time.
		inspectServiceInterface();
	}

	public Object getTarget() {
		return target;
	}

	public void setTarget(Object target) {
		this.target = target;
		if (serviceInterface == null) {
			Class<?>[] ifaces = this.target.getClass().getInterfaces();
			// Without an explicit service interface, the first interface the target's class
			// directly declares is exported. Interfaces inherited from superclasses are not
			// considered, and a target without interfaces leaves the service unconfigured.
			if (ifaces != null && ifaces.length > 0) {
				this.serviceInterface = ifaces[0];
				inspectServiceInterface();
			}
		}
	}
	
	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
	
	public String getRequestThreadLocalKey() {
		return requestThreadLocalKey;
	}

	public void setRequestThreadLocalKey(String requestThreadLocalKey) {
		this.requestThreadLocalKey = requestThreadLocalKey;
	}

	public String getResponseThreadLocalKey() {
		return responseThreadLocalKey;
	}

	public void setResponseThreadLocalKey(String responseThreadLocalKey) {
		this.responseThreadLocalKey = responseThreadLocalKey;
	}

	/**
	 * Setter for the flag whether any Exception messages should NOT be send via this servlet
	 * @param suppressExceptionMessages Receives the flag whether any Exception messages should NOT be send via this servlet
	 */
	public void setSuppressExceptionMessages(Boolean suppressExceptionMessages) {
		this.suppressExceptionMessages = suppressExceptionMessages;
	}

}
