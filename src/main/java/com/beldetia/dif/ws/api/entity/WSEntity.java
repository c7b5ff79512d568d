/*
 * A virtual data entity backed by a web service, giving access to its definition and to the
 * handler that supplies IDs and data access.
 */
package com.beldetia.dif.ws.api.entity;

import com.beldetia.dif.ws.api.WSDefinition;
import com.im.df.api.capabilities.VirtualEntityCapability;
import com.im.df.api.ddl.DFEntity;

public interface WSEntity extends DFEntity, VirtualEntityCapability {

	public WSDefinition getWS();
	
	public WSEntityHandler getHandler();
}
