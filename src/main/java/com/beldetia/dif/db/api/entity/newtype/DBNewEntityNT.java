/*
 * Builds the operations that create a table and a standard entity on it. These are a table
 * creation operation, the entity with its value generator, and an id field on the ID column tied
 * to that table operation. The id field's type follows the value generator. Options hold the new
 * table's name and generator, and renaming the table renames the generator's base name.
 */
package com.beldetia.dif.db.api.entity.newtype;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.entity.DBEntityImpl;
import com.beldetia.dif.db.api.field.DBFieldImpl;
import com.beldetia.dif.db.support.field.PromoteFieldBuilder;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * The new type of a standard entity on a new table, with an id field on the table's id column.
 */
public final class DBNewEntityNT extends DBNewEntityAbstractNT<DBNewEntityNT.Options> {

    public DBNewEntityNT(DBEntitiesContainer container) {
        super(container);
    }

    public String getName() {
        return NbBundle.getMessage(DBNewEntityNT.class, "NAME_newEntity");
    }

    public String getType() {
        return DBEntityImpl.TYPE;
    }

    @Override
    protected Options createOptions() {
        return new Options(getContainer());
    }

    @Override
    protected DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env) {
        return new DBEntityImpl(getSchemaImpl(), (EntityInfo) dto, env);
    }

    /**
     * Creates the value generator's database objects first (a sequence), then in one batch the
     * table, the entity and its id field: integer, or text for a generator of text ids.
     */
    @Override
    protected String createOperations(List<OperationDefinition> ops) {
        Options opts = getOptions();
        String entityId = Utils.createGuid();
        String idFieldId = Utils.createGuid();
        // Keeps the table operation's id so that the id field can be tied to the table it is
        // created with.
        String tableOperationId = addCreateStdTableOperation(ops, null);
        SchemaQualifiedName table = opts.getTableName();
        // A null generator gives a null DTO, leaving the entity without a generator.
        DFValueGenerator generator = createValueGenerator(null, opts.getValueGeneratorOptions(), null);
        ops.add(OperationDefinitionFactory.addEntity(getSchemaImpl().getId(), new EntityInfo(entityId,
                opts.getNewDFItemName(), getType(), table.getSchema(), table.getTable(),
                new AbstractEntityInfo.PrimaryKeyColumnDTO(idFieldId, null, null, null), valueGeneratorDTO(generator),
                null, opts.getDescription(), DBEntityImpl.TABLE_MANAGER_TYPE, null, null, null,
                Collections.<FieldInfo>emptyList(), null, null)));
        DFValueGenerator.Options generatorOptions = opts.getValueGeneratorOptions();
        // Text is chosen only when the factory fits VARCHAR but not INTEGER. A factory fitting
        // both, or no generator at all, gives an integer id. Example: a factory suitable only for
        // VARCHAR yields DBTextImpl.
        String idType = generatorOptions != null
                && generatorOptions.getFactory().isSuitableForColumn(DBDatabaseInfo.ColumnSQLType.VARCHAR)
                && !generatorOptions.getFactory().isSuitableForColumn(DBDatabaseInfo.ColumnSQLType.INTEGER)
                ? "IJC_Default_Implementation_v1_DBTextImpl" : "IJC_Default_Implementation_v1_DBIntegerImpl";
        // The field's name and its column are both the id column name.
        ops.add(PromoteFieldBuilder.promoteFieldBuilder(getSchemaImpl(), entityId, opts.getIdColumnName(),
                opts.getIdColumnName(), DBFieldImpl.TYPE_PREFIX + idType, 0)
                .setFieldID(idFieldId).setTableCreationOperationId(tableOperationId)
                .setRequired(AbstractFieldInfo.Required.AUTO).build());
        return entityId;
    }

    static EntityInfo.ValueGeneratorDTO valueGeneratorDTO(DFValueGenerator generator) {
        if (generator == null) {
            return null;
        }
        // The definition is cast unchecked to a string map. Its entries become props stored beside
        // the generator's type.
        @SuppressWarnings({"unchecked", "rawtypes"})
        Map<String, String> definition = (Map) generator.getDefinition();
        return new EntityInfo.ValueGeneratorDTO(InfoUtils.mapToProps(definition), generator.getType());
    }

    /** Options of a new standard entity: its name, table and value generator; the id column is ID. */
    public static final class Options extends DBNewEntityAbstractNTO {

        Options(DBEntitiesContainer container) {
            super(container, NbBundle.getMessage(DBNewEntityNT.class, "DBNewEntityNT.defaultName"),
                    container.getSchemaImpl().getDBInfo().getMaxTableNameLength());
        }

        @Override
        public String getIdColumnName() {
            // Fixed, so every entity made by this type gets its id field on a column named ID.
            return "ID";
        }

        /** The value generator's database objects are named after the table. */
        @Override
        protected void notifyTableNameChanged(SchemaQualifiedName old, SchemaQualifiedName newName) {
            // Null when no generator was chosen, in which case there is nothing to rename.
            if (getValueGeneratorOptions() != null) {
                getValueGeneratorOptions().setBaseName(newName);
            }
        }
    }
}
