/*
 * Builds the operations that add a standard entity over a table or view already in the database.
 * One operation adds the entity with fresh ids and its value generator. The other promotes the
 * chosen column to the entity's id field. createEntity turns a stored EntityInfo into a
 * DBEntityImpl.
 */
package com.beldetia.dif.db.api.entity.newtype;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.entity.DBEntityImpl;
import com.beldetia.dif.db.support.field.PromoteFieldBuilder;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.Collections;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * The new type of a standard entity over an existing table or view, with an id field on the
 * chosen id column; it also builds the entities of the stored model.
 */
public final class DBExistingEntityNT extends DBExistingEntityAbstractNT<DBExistingEntityNTO> {

    public DBExistingEntityNT(DBEntitiesContainer container) {
        super(container);
    }

    public String getName() {
        return NbBundle.getMessage(DBExistingEntityNT.class, "NAME_existingEntity");
    }

    public String getType() {
        return DBEntityImpl.TYPE;
    }

    @Override
    protected DBExistingEntityNTO createOptions() {
        // The default name uses the new-table type's bundle key. init runs before the options are
        // handed out.
        DBExistingEntityNTO options = new DBExistingEntityNTO(getContainer(),
                NbBundle.getMessage(DBNewEntityNT.class, "DBNewEntityNT.defaultName"), getType());
        options.init();
        return options;
    }

    @Override
    protected String getTableManagerTableType() {
        return DBEntityImpl.TABLE_MANAGER_TYPE;
    }

    @Override
    protected DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env) {
        return new DBEntityImpl(getSchemaImpl(), (EntityInfo) dto, env);
    }

    @Override
    protected String createOperations(List<OperationDefinition> ops) {
        DBExistingEntityNTO opts = getOptions();
        // The id field's id is generated here so that the entity's primary key DTO can refer to
        // the field before the field's operation exists.
        String entityId = Utils.createGuid();
        String idFieldId = Utils.createGuid();
        TableSetInfo tableSet = getTableSetInfo();
        // Only the first table of the table set becomes the entity's table.
        SchemaQualifiedName table = tableSet.getTableNames()[0];
        // The entity is added with an empty field list. Its id field comes from the next
        // operation, which refers to this entity's id.
        ops.add(OperationDefinitionFactory.addEntity(getSchemaImpl().getId(), new EntityInfo(entityId,
                opts.getNewDFItemName(), getType(), table.getSchema(), table.getTable(),
                new AbstractEntityInfo.PrimaryKeyColumnDTO(idFieldId, null, null, null),
                DBNewEntityNT.valueGeneratorDTO(createValueGenerator(null, opts.getValueGeneratorOptions(), null)),
                null, opts.getDescription(), DBEntityImpl.TABLE_MANAGER_TYPE, null, null, null,
                Collections.<FieldInfo>emptyList(), null, null)));
        // The id column is promoted alone, with -1 and null as its per-column values, the column
        // name as the field name, and required set to AUTO.
        ops.add(PromoteFieldBuilder.promoteFieldBuilder(getSchemaImpl(), tableSet, entityId,
                Collections.singletonList(opts.getIdFieldColumn()), Collections.singletonList(-1),
                Collections.<String>singletonList(null), opts.getIdFieldColumn(), opts.getIdFieldType(), 0)
                .setFieldID(idFieldId).setRequired(AbstractFieldInfo.Required.AUTO).build());
        return entityId;
    }
}
