/*
 * Contract that builds a DB entity inside a schema from an entity transfer object and its table
 * set info, with a read-write environment passed along.
 */
package com.beldetia.dif.db.spi.entity;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;

/**
 * Creates entity instance from data transfer object.
 */
public interface EntityFromDTOProvider {
    DBEntityAbstractImpl createEntity(DBSchemaImpl schema, AbstractEntityInfo entityDTO, TableSetInfo tableSet, DFEnvironmentRW environment);
}
