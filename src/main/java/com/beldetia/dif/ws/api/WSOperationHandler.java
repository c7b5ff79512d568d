/*
 * Per-operation hooks that build the endpoint URL, headers and body text from a request map, then
 * turn the HTTP status and body into a WSResponse.
 */
package com.beldetia.dif.ws.api;

import java.util.Map;

public interface WSOperationHandler {

	public String formatEndpoint(String baseUrl, Map<String, Object> request);

	public Map<String, String> requestHeaders(Map<String, Object> request);

	public String requestToString(Map<String, Object> request);

	public WSResponse parseResponse(int httpStatusCode, String responseBody);

}
