package com.im.df.api.support;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The outcome of one row update: the values the row held before, when they were asked for.
 */
public final class DFUpdateResult {

    private final Map<String, Object> originalValues;

    /** @param originalValues the values before the update keyed by field id, or null when not read. */
    public DFUpdateResult(Map<String, Object> originalValues) {
        // Null stays null, so "not read" differs from "read, no values". Otherwise the map is
        // copied and made read-only.
        this.originalValues = originalValues == null ? null : Collections.unmodifiableMap(new HashMap<>(originalValues));
    }

    /** The values before the update, or null when they were not read. */
    public Map<String, Object> getOriginalValues() {
        return originalValues;
    }
}
