package com.im.df.api.support;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Objects;

/**
 * The default value of a field: the database default of each of its columns as text, and the
 * value they make together converted to the field's type.
 */
public final class DefaultValue {

    private final String[] stringValues;
    private final Object convertedValue;

    private DefaultValue(String[] stringValues, Object convertedValue) {
        // The array is cloned here and in getStringValues, so no caller can change the array this
        // object holds.
        this.stringValues = stringValues.clone();
        this.convertedValue = convertedValue;
    }

    /** No default on any of the given number of columns. */
    public static DefaultValue createNull(int columnCount) {
        // An array of columnCount nulls, e.g. 2 gives [null, null], for which isNull is true.
        return new DefaultValue(new String[columnCount], null);
    }

    public static DefaultValue create(String[] stringValues, Object convertedValue) {
        Preconditions.checkNotNull(stringValues, "stringValues");
        return new DefaultValue(stringValues, convertedValue);
    }

    /** True when no column has a default. */
    public boolean isNull() {
        // A default with zero columns is null too, since allMatch over no elements is true.
        return Arrays.stream(stringValues).allMatch(Objects::isNull);
    }

    /** The default of each column, in column order; null where a column has none. */
    public String[] getStringValues() {
        return stringValues.clone();
    }

    public Object getConvertedValue() {
        return convertedValue;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DefaultValue other
                && Arrays.equals(stringValues, other.stringValues)
                && Objects.equals(convertedValue, other.convertedValue);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(stringValues) + Objects.hashCode(convertedValue);
    }

    @Override
    public String toString() {
        // The converted value is left out of the text.
        return "DefaultValue" + Arrays.toString(stringValues);
    }
}
