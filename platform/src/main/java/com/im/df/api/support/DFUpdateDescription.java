package com.im.df.api.support;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The new values, keyed by field id, for the row with one id.
 */
public final class DFUpdateDescription {

    private final Comparable<?> id;
    private final Map<String, Object> values;

    public DFUpdateDescription(Comparable<?> id, Map<String, Object> values) {
        this.id = Preconditions.checkNotNull(id, "id");
        this.values = ImmutableMap.copyOf(values);
    }

    public Comparable<?> getId() {
        return id;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
