/*
 * A web service operation with its info, invoked with a request map of named parameters.
 */
package com.beldetia.dif.ws.api;

import com.beldetia.dif.ws.api.dto.WSOperationInfo;

import java.util.Map;

public interface WSOperation {

	public WSOperationInfo getInfo();
	
	public WSResponse call(Map<String, Object> request);
}
