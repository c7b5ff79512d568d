/*
 * Gson-mapped descriptor of one web service operation: its identifier, description, HTTP method,
 * endpoint and handler class name, all read through getters with no setters.
 */
package com.beldetia.dif.ws.api.dto;

import com.google.gson.annotations.Expose;

public class WSOperationInfo {

	/**
	 * Limits the httpMethod field to these four verbs.
	 */
	public enum HttpMethod {
		GET, POST, PUT, DELETE
	}

	@Expose
	private String id;

	@Expose
	private String description;

	@Expose
	private HttpMethod httpMethod;

	@Expose
	private String endpoint;

	/**
	 * Handler class for invoking the operation. 
	 * Needs to implement {@link com.beldetia.dif.ws.api.WSOperationHandler}. 
	 */
	@Expose
	private String handlerClass;

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public String getHandlerClass() {
		return handlerClass;
	}
}
