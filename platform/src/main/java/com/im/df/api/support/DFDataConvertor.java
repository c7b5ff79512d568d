package com.im.df.api.support;

/**
 * Converts values to the type of a field.
 */
public interface DFDataConvertor {

    /**
     * @param options the convertor's own options, or null for the defaults.
     * @throws IllegalArgumentException when the value cannot be converted.
     */
    Object convert(Object value, Object options) throws IllegalArgumentException;

    /** True when {@link #convert} would take the value. */
    boolean checkDataAcceptance(Object value, Object options);
}
