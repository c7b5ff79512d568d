/*
 * Supplies the filtered-data-trees capability for a database schema by building a
 * FilteredDataTreesCapabilityImpl bound to the given DBSchemaImpl.
 */
package com.beldetia.dif.db.api.datatree;

import com.beldetia.dif.db.accessor.DataTreeAccessor;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.df.api.friend.capabilities.FilteredDataTreesCapability;

final class DataTreeAccessorImpl extends DataTreeAccessor {

    @Override
    public FilteredDataTreesCapability createFilteredDataTreesCapability(DBSchemaImpl dbSchema) {
        return new FilteredDataTreesCapabilityImpl(dbSchema);
    }

}
