/*
 * Registered through the lookup as a CapabilityProvider, it gives each schema item a new
 * MetadataCapability and returns null for every other item, leaving those without this capability.
 */
package com.beldetia.dif.db.api.schema;

import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.spi.CapabilityProvider;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFSchema;
import com.im.df.spi.friend.MetadataCapability;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = CapabilityProvider.class)
public class MetadataCapabilityProvider implements CapabilityProvider {
	@Override
	public DFCapability create(DBItemAbstractImpl item) {
		if (item instanceof DFSchema)
			return new MetadataCapability();
		return null;
	}
}
