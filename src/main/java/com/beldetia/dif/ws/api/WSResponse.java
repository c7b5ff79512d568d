package com.beldetia.dif.ws.api;

public interface WSResponse {

	public static enum Type {
		/**
		 * Web service call succeeded and returned data in expected format.
		 */
		OK,
		/**
		 * Web service call succeeded but returned an error.
		 */
		ERROR,
		/**
		 * An internal error occurred during processing the request or response.
		 */
		PROCESSING_ERROR
	}
	
	/**
	 * Tells callers how to read getData: result data, service error, or processing error.
	 */
	public Type getType();

	/**
	 * Holds -1 when no HTTP exchange produced a status.
	 */
	public int getHTTPStatusCode();

	public Object getData();
}
