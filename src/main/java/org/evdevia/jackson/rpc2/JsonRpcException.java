/*
 * Unchecked exception that carries a JSON-RPC error code and optional data. The client throws it
 * for HTTP and protocol failures and also rebuilds it from error objects the server returns.
 */
package org.evdevia.jackson.rpc2;

public class JsonRpcException extends RuntimeException {
	private static final long serialVersionUID = 7691896887072750604L;
	
	/**
	 * Codes follow the JSON-RPC 2.0 reserved values: -32700 and -32600 to -32603 for protocol
	 * errors, and -32000 to -32099 for server errors.
	 */
	public static int JSON_RPC_PARSE_ERROR = -32700; // Invalid JSON
	public static int JSON_RPC_INVALID_REQUEST = -32600; // JSON invalid request
	public static int JSON_RPC_METHOD_NOT_FOUND = -32601;
	public static int JSON_RPC_INVALID_PARAMS = -32602;
	public static int JSON_RPC_INTERNAL_ERROR = -32603;
	public static int JSON_RPC_SERVER_ERROR_0 = -32000;
	public static int JSON_RPC_SERVER_ERROR_1 = -32001;
	public static int JSON_RPC_SERVER_ERROR_2 = -32002;
	public static int JSON_RPC_SERVER_ERROR_3 = -32003;
	public static int JSON_RPC_SERVER_ERROR_4 = -32004;
	public static int JSON_RPC_SERVER_ERROR_5 = -32005;
	public static int JSON_RPC_SERVER_ERROR_6 = -32006;
	public static int JSON_RPC_SERVER_ERROR_7 = -32007;
	public static int JSON_RPC_SERVER_ERROR_8 = -32008;
	public static int JSON_RPC_SERVER_ERROR_9 = -32009;
	public static int JSON_RPC_SERVER_ERROR_99 = -32099;
		
	private final int code;
	private final Object data;
	
	/**
	 * Constructors without a code use JSON_RPC_INTERNAL_ERROR, and those without data leave it
	 * null.
	 */
	public JsonRpcException(String message, Throwable cause) {
		super(message, cause);
		code = JSON_RPC_INTERNAL_ERROR;
		data = null;
	}
	
	public JsonRpcException(String message) {
		super(message);
		code = JSON_RPC_INTERNAL_ERROR;
		data = null;
	}
	
	public JsonRpcException(String message, Throwable cause, int code) {
		super(message, cause);
		this.code = code;
		this.data = null;
	}
	
	public JsonRpcException(String message, int code) {
		super(message);
		this.code = code;
		this.data = null;
	}

	public JsonRpcException(String message, Throwable cause, int code, Object data) {
		super(message, cause);
		this.code = code;
		this.data = data;
	}
	
	public JsonRpcException(String message, int code, Object data) {
		super(message);
		this.code = code;
		this.data = data;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Extra payload from a server error object, decoded through Map.class by the client, or null.
	 */
	public Object getData() {
		return data;
	}	
}
