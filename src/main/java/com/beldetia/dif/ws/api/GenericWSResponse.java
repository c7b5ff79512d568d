/*
 * Immutable WSResponse that returns exactly the type, HTTP status code and payload it was given at
 * construction.
 */
package com.beldetia.dif.ws.api;

public class GenericWSResponse implements WSResponse {

	private final Type type;
	private final int statusCode;
	private final Object data;

	public GenericWSResponse(Type type, int statusCode, Object data) {
		this.type = type;
		this.statusCode = statusCode;
		this.data = data;
	}
	
	/**
	 * Error shortcut that sets the type to PROCESSING_ERROR, the status code to -1 and the message
	 * itself as the payload.
	 */
	public GenericWSResponse(String errorMessage) {
		type = Type.PROCESSING_ERROR;
		statusCode = -1;
		data = errorMessage;
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public int getHTTPStatusCode() {
		return statusCode;
	}

	@Override
	public Object getData() {
		return data;
	}

}
