/*
 * Implements DFDataConvertor as a stateless identity conversion shared through one instance: every
 * value is accepted and returned unchanged, options are ignored, and createOptions yields null.
 */
package com.beldetia.dif.db.api;

import com.im.df.api.support.DFDataConvertor;

import java.util.List;

/**
 * Simple dataconvertor that does not do any conversion.
 */
public final class NoConvertor implements DFDataConvertor {

    private static final NoConvertor INSTANCE = new NoConvertor();

    public static NoConvertor getInstance() {
        return INSTANCE;
    }

    private NoConvertor() {
    }

    public Object convert(Object value, Object options, List<String> messages) {
        return value;
    }

    @Override
    public boolean checkDataAcceptance(Object value, Object options) {
        return true;
    }

    @Override
    public Object convert(Object value, Object options) throws IllegalArgumentException {
        // Passes null messages; the three-argument form never reads them.
        return convert(value, options, null);
    }

    public Object createOptions() {
        return null;
    }
}
