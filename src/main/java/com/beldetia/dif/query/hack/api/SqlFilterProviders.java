/*
 * Asks each SqlFilterProvider registered in the default Lookup for a filter on the item; the first
 * non-null filter wins, and null means no provider supplied one.
 */
package com.beldetia.dif.query.hack.api;

import com.beldetia.dif.query.hack.spi.SqlFilterProvider;
import com.im.df.api.ddl.DFItem;

import org.openide.util.Lookup;

public final class SqlFilterProviders {
    private SqlFilterProviders() {
    }

    public static String getSqlFilter(DFItem item) {

        for (SqlFilterProvider provider : Lookup.getDefault().lookupAll(SqlFilterProvider.class)) {
            String filter = provider.getSqlFilter(item);
            if (filter != null) {
                return filter;
            }
        }

        return null;
    }
}
