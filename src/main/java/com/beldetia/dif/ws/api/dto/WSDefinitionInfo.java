/*
 * Gson-mapped description of a web service, with a text description, a base URL and its operation
 * descriptors, exposed through getters only.
 */
package com.beldetia.dif.ws.api.dto;

import com.google.gson.annotations.Expose;

public class WSDefinitionInfo {

	@Expose
	private String description;

	@Expose
	private String baseURL;

	@Expose
	private WSOperationInfo[] operations;

	public String getDescription() {
		return description;
	}
	
	public String getBaseURL() {
		return baseURL;
	}
	
	public WSOperationInfo[] getOperations() {
		return operations;
	}
}
