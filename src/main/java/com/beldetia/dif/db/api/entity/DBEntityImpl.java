/*
 * Defines the standard entity. Construction resolves the table set the entity reads. Edits to the
 * name, description and extended attributes go through an Updater, which turns them into at most
 * one update operation applied by the schema. The type id and table manager type are fixed here,
 * and DBJChemEntityImpl overrides both.
 */
package com.beldetia.dif.db.api.entity;

import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.google.common.base.Objects;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;

/**
 * A standard entity: the rows of one table or view of the database, with a value generator for
 * the ids of new rows.
 */
public class DBEntityImpl extends DBEntityAbstractImpl {

    public static final String TYPE = "IJC_Default_Implementation_v1_DBEntity";
    public static final String TABLE_MANAGER_TYPE = "std";

    /** The table set comes from the DTO, else from the schema's catalogue, else from the table manager. */
    public DBEntityImpl(DBSchemaImpl schema, EntityInfo dto, DFEnvironmentRW env) {
        super(schema, dto, tableSet(schema, dto), env);
    }

    private static TableSetInfo tableSet(DBSchemaImpl schema, EntityInfo dto) {
        // Example: a DTO without a table set for schema S and table T first tries the cached
        // catalogue entry for S.T. Only if that entry is null does it ask the table manager for
        // S.T as a std table.
        TableSetInfo tsi = dto.getTableSet() != null ? dto.getTableSet()
                : schema.getDBItemsCache().getTableSetInfo(dto.getSchemaName(), dto.getTableName());
        return tsi != null ? tsi
                : schema.getTableManager().getTableSetInfo(dto.getSchemaName(), dto.getTableName(), TABLE_MANAGER_TYPE);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    protected String getTableManagerTableType() {
        return TABLE_MANAGER_TYPE;
    }

    @Override
    protected DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new Updater();
    }

    /** Sends the changed name, description and xattrs as one entity update. */
    private final class Updater extends DBItemAbstractImpl.AbstractUpdater {

        @Override
        public void execute(DFEnvironmentRW env) {
            // Starts from the current stored form. Each applicable change replaces newInfo with an
            // updated copy, so the changes accumulate.
            AbstractEntityInfo<?, ?> oldInfo = getXmlBean();
            AbstractEntityInfo<?, ?> newInfo = oldInfo;
            // A name is applied only when it was marked as updated and differs from the current
            // one, so setting the same name sends nothing. The description follows the same rule.
            if (updatedProps.contains("name") && !Objects.equal(getName(), newName)) {
                newInfo = newInfo.updateName(newName);
            }
            if (updatedProps.contains("description") && !Objects.equal(getDescription(), newDescription)) {
                newInfo = newInfo.updateDescription(newDescription);
            }
            // An xattr is added or replaced only when both its name and value are set. The
            // deletion is applied after it, so if both name the same attribute, that attribute
            // ends up removed.
            if (newXAttrName != null && newXAttrValue != null) {
                newInfo = newInfo.updateProps(PropInfo.addOrUpdateProperty(newInfo.getXAttributes(), newXAttrName, newXAttrValue));
            }
            if (deletedXAttrName != null) {
                newInfo = newInfo.updateProps(PropInfo.removeProperty(newInfo.getXAttributes(), deletedXAttrName));
            }
            // If no branch ran, newInfo is still oldInfo and no operation is sent.
            if (newInfo != oldInfo) {
                getSchemaImpl().applyOperation(OperationDefinitionFactory.updateEntity(getSchema().getId(), oldInfo, newInfo), env);
            }
        }
    }
}
