/*
 * Mutable insert-options bean holding one default value string for a new field; it stays null
 * until setDefaultValue is called.
 */
package com.beldetia.dif.db.api.field;

import com.im.df.api.dml.DFInsertOptions;

/**
 * DFInsertOptions implementation placeholder for fields.
 */
public class InsertOptionsDefaultValue implements DFInsertOptions {
    private String defaultValue;

    public final String getDefaultValue() {
        return defaultValue;
    }

    public final void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
