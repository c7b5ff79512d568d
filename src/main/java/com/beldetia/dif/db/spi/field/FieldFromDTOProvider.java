/*
 * Contract that builds a DFField for the named owner and entity from a field transfer object, with
 * a read-write environment passed along.
 */
package com.beldetia.dif.db.spi.field;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

/**
 * Creates field instance from data transfer object.
 */
public interface FieldFromDTOProvider {
    DFField createField(String owner, DFEntity ety, AbstractFieldInfo fieldDTO, DFEnvironmentRW env);
}
