/*
 * Wraps a non-null field as an expression operand and sends it to visitField. Equality and hash
 * follow the field's, so two terms on the same field are equal.
 */
package com.im.df.api.dml;

import com.google.common.base.Preconditions;
import com.im.df.api.ddl.DFField;

import java.beans.ConstructorProperties;

/**
 * A term that stands for the value of a field.
 */
public final class DFTermField implements DFTerm {

    private final DFField field;

    @ConstructorProperties({"field"})
    public DFTermField(DFField field) {
        // Rejecting null here lets equals, hashCode and the getter use the field without checks.
        this.field = Preconditions.checkNotNull(field, "The field cannot be null");
    }

    public DFField getField() {
        return field;
    }

    @Override
    public void accept(DFTermVisitor visitor) {
        visitor.visitField(this);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DFTermField && field.equals(((DFTermField) obj).field);
    }

    @Override
    public int hashCode() {
        return field.hashCode();
    }

    @Override
    public String toString() {
        return "Field[" + field + "]";
    }
}
