/*
 * Keeps, per schema id, the set of data tree ids to show, and notifies listeners with a DATA_TREES
 * event carrying the schema id as new value whenever filters are added. A schema with no entry or
 * an empty set is unfiltered. The map is static, so every instance reads the same filters, and
 * getDefault returns a lazily created shared instance.
 */
package com.beldetia.dif.db.api.datatree;

import com.google.common.annotations.VisibleForTesting;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class FilterDataTree {

    public final static String DATA_TREES = "DATA_TREES";
    private static final Map<String, Set<String>> SCHEMA_ID_TO_DATA_TREES_ID = new HashMap<>();
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private static volatile FilterDataTree defaultFilter;

    public static FilterDataTree getDefault() {
        if (defaultFilter == null) {
            defaultFilter = new FilterDataTree();
        }
        return defaultFilter;
    }

    public void addPropertyChangeListener(PropertyChangeListener changeListener) {
        changeSupport.addPropertyChangeListener(changeListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener changeListener) {
        changeSupport.removePropertyChangeListener(changeListener);
    }

    public Set<String> getFilter(String schemaId) {
        Set<String> ids = SCHEMA_ID_TO_DATA_TREES_ID.get(schemaId);
        // Returns a read-only view of the stored set, so later addFilters calls show through it.
        return ids == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(ids);
    }

    public void addFilters(String schemaId, Set<String> dataTreeIds) {
        Set<String> ids = SCHEMA_ID_TO_DATA_TREES_ID.get(schemaId);
        if (ids == null) {
            ids = new HashSet<>(dataTreeIds);
            SCHEMA_ID_TO_DATA_TREES_ID.put(schemaId, ids);
        } else {
            // Ids are merged into the existing set; this method never removes any.
            ids.addAll(dataTreeIds);
        }

        changeSupport.firePropertyChange(DATA_TREES, null, schemaId);
    }

    @VisibleForTesting
    void removeFilter(String schemaId) {
        SCHEMA_ID_TO_DATA_TREES_ID.remove(schemaId);
    }
}
