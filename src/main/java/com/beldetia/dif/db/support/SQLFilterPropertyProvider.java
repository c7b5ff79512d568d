package com.beldetia.dif.db.support;

import com.beldetia.dif.query.hack.spi.SqlFilterProvider;
import com.im.df.api.ddl.DFItem;

import org.openide.util.lookup.ServiceProvider;

/**
 * Gives the query engine the SQL filter that the item's registered {@link SQLFilterProperty}
 * holds, with the user's name in place of __IJC_USERNAME__.
 */
@ServiceProvider(service = SqlFilterProvider.class)
public final class SQLFilterPropertyProvider implements SqlFilterProvider {

    @Override
    public String getSqlFilter(DFItem item) {
        // All the work is delegated to SQLFilterProperty; this class only exposes it under the
        // query engine's service interface.
        return SQLFilterProperty.getFilterForItem(item);
    }
}
