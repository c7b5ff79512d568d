/*
 * Describes a web service and looks up its callable operations by identifier.
 */
package com.beldetia.dif.ws.api;

import com.beldetia.dif.ws.api.dto.WSDefinitionInfo;

public interface WSDefinition {

	public WSDefinitionInfo getInfo();

	public WSOperation getOperation(String id);
}
