/*
 * Contract that creates a DFCapability for a given DB item.
 */
package com.beldetia.dif.db.spi;

import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.im.df.api.ddl.DFCapability;

public interface CapabilityProvider {
    DFCapability create(DBItemAbstractImpl item);
}
