package com.im.df.api.support;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The row written by an insert: its id and its values keyed by field id.
 */
public final class DFUpdateInfo {

    private final Comparable<?> id;
    private final Map<String, Object> values;

    public DFUpdateInfo(Comparable<?> id, Map<String, Object> values) {
        // The id may be null here, unlike in DFUpdateDescription. The values are copied, and their
        // order is not kept.
        this.id = id;
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public Comparable<?> getId() {
        return id;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
