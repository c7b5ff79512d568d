/*
 * Gson-mapped entity configuration that names a handler class and embeds the web service
 * definition it uses.
 */
package com.beldetia.dif.ws.api.dto;

import com.google.gson.annotations.Expose;

public class WSEntityConfigInfo {

	@Expose
	private String handlerClass;

	@Expose
	private WSDefinitionInfo webService;

	public String getHandlerClass() {
		return handlerClass;
	}
	
	public WSDefinitionInfo getWebService() {
		return webService;
	}
}
