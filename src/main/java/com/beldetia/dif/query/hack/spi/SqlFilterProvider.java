package com.beldetia.dif.query.hack.spi;

import com.im.df.api.ddl.DFItem;

/**
 * Hook for adding an extra SQL filter condition for a data item.
 */
public interface SqlFilterProvider {

    /**
     * Returns null if not interested, returns a filter condition otherwise.
     */
    String getSqlFilter(DFItem item);
}
