package com.beldetia.dif.pivot.api.dto;

/**
 * Represents pivot entity field's type. 
 */
public enum PivotFieldType {

    /**
     * Pivot entity field's type is unique identifier.
     */
    ID,
    /**
     * Used to determine pivot hierarchy.
     */
    ROW,
    /**
     * Used to group values into columns.
     */
    COLUMN,
    /**
     *  Values to show in groups of row and column fields.
     */
    VALUE,
    /**
     * Additional value field.
     */
    EXTRA_VALUE;

    /**
     * True only for VALUE and EXTRA_VALUE; a null type gives false.
     */
    public static boolean isValue(final PivotFieldType type) {
        return type == VALUE || type == EXTRA_VALUE;
    }
}
