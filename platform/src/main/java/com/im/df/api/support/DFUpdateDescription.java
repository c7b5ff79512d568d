/*
 * Holds one row's id and its new field values as an immutable pair, as passed to DFDao.update.
 */
package com.im.df.api.support;

import com.google.common.base.Preconditions;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The new values, keyed by field id, for the row with one id.
 */
public final class DFUpdateDescription {

    private final Comparable<?> id;
    private final Map<String, Object> values;

    public DFUpdateDescription(Comparable<?> id, Map<String, Object> values) {
        this.id = Preconditions.checkNotNull(id, "id");
        // The copy keeps the caller's key order and is unaffected by later changes to the caller's
        // map.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(values));
    }

    public Comparable<?> getId() {
        return id;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
