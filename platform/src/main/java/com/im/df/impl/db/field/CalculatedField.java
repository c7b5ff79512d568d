package com.im.df.impl.db.field;

import com.im.df.api.ddl.DFField;

/**
 * A field whose values are calculated rather than stored in a column of its entity.
 */
public interface CalculatedField extends DFField {
}
