/*
 * Holds a constant operand, null allowed, and sends it to visitValue.
 */
package com.im.df.api.dml;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.Objects;

/**
 * A constant operand of an expression; the value may be null.
 */
public final class DFTermValue implements DFTerm {

    private final Object value;

    @ConstructorProperties({"value"})
    public DFTermValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public void accept(DFTermVisitor visitor) {
        visitor.visitValue(this);
    }

    @Override
    public boolean equals(Object obj) {
        // deepEquals compares arrays by content, so two terms holding equal arrays are equal. Null
        // equals only null.
        return obj instanceof DFTermValue && Objects.deepEquals(value, ((DFTermValue) obj).value);
    }

    @Override
    public int hashCode() {
        // Wrapping the value in an array makes deepHashCode accept null and hash arrays by
        // content, matching equals.
        return Arrays.deepHashCode(new Object[] {value});
    }

    @Override
    public String toString() {
        return "Value[" + value + "]";
    }
}
