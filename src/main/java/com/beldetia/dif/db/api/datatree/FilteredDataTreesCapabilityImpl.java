/*
 * Exposes the DataTreesContainer filter to callers: it reports which trees are hidden, lists all
 * trees regardless of the filter, and widens the filter to show a given tree.
 */
package com.beldetia.dif.db.api.datatree;

import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.friend.capabilities.FilteredDataTreesCapability;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class FilteredDataTreesCapabilityImpl implements FilteredDataTreesCapability {

    private final DBSchemaImpl schema;

    private final DataTreesContainer dataTrees;

    public FilteredDataTreesCapabilityImpl(DBSchemaImpl schema) {
        this.schema = schema;
        // The schema's data tree container must be a DataTreesContainer, which supplies the
        // unfiltered list.
        this.dataTrees = (DataTreesContainer) schema.getDataTrees();

    }

    @Override
    public boolean isFiltered(String dataTreeId) {
        boolean exists = false;
        for (DFDataTree dataTree : dataTrees.getItemsWithFiltered()) {
            if(dataTree.getId().equals(dataTreeId)){
                exists = true;
                break;
            }
        }
        // A tree is filtered when it exists in the full list but the filtered containsId rejects
        // it; an unknown id gives false.
        return exists && !dataTrees.containsId(dataTreeId);
    }

    @Override
    public boolean makeDataTreeVisible(String dataTreeId) {
        FilterDataTree filterDataTree = FilterDataTree.getDefault();

        // An empty filter already shows all trees, so it is left as it is.
        Set<String> filters = new HashSet<>(filterDataTree.getFilter(schema.getId()));
        if (!filters.isEmpty()) {
            filters.add(dataTreeId);
            // addFilters merges into the stored set and fires the event that refreshes the
            // container.
            filterDataTree.addFilters(schema.getId(), filters);
        }

        return dataTrees.findItemById(dataTreeId) != null;
    }

    @Override
    public List<DFDataTree> getAllDataTrees() {
        return dataTrees.getItemsWithFiltered();
    }
}
