/*
 * Builds the operations for a new structure entity. These are a JChem table set creation in the
 * chosen property table, the entity itself, then an integer id field and a structure field, both
 * tied to the table operation. Options choose the table name and property table and allow only the
 * JChemBase value generator. They stay invalid when the database lists no property table.
 */
package com.beldetia.dif.db.api.entity.newtype;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.entity.DBJChemEntityImpl;
import com.beldetia.dif.db.api.field.DBFieldImpl;
import com.beldetia.dif.db.support.field.PromoteFieldBuilder;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.impl.ddl.JChemTableManagerImpl;

import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.openide.util.NbBundle;

/**
 * The new type of a structure entity on a new structure table of molecules, registered in a JChem
 * property table, with an id field (CD_ID) and a structure field (CD_STRUCTURE).
 */
public final class DBNewJChemEntityNT extends DBNewEntityAbstractNT<DBNewJChemEntityNT.Options> {

    public DBNewJChemEntityNT(DBEntitiesContainer container) {
        super(container);
    }

    public String getName() {
        return NbBundle.getMessage(DBNewJChemEntityNT.class, "NAME_newJChemEntity");
    }

    public String getType() {
        return DBJChemEntityImpl.TYPE;
    }

    @Override
    protected Options createOptions() {
        return new Options(getContainer());
    }

    @Override
    protected DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env) {
        return new DBJChemEntityImpl(getSchemaImpl(), (EntityInfo) dto, env);
    }

    @Override
    protected String createOperations(List<OperationDefinition> ops) {
        Options opts = getOptions();
        String entityId = Utils.createGuid();
        String idFieldId = Utils.createGuid();
        SchemaQualifiedName table = opts.getTableName();
        // The returned operation's id links both field operations to the table they are created
        // with.
        OperationDefinition createTable = OperationDefinitionFactory.addTableSetJChem(getSchemaImpl().getId(),
                table.getSchema(), table.getTable(), opts.getPropertyTable(), 0);
        // Added first, ahead of the entity and fields that depend on it.
        ops.add(createTable);
        DFValueGenerator generator = createValueGenerator(null, opts.getValueGeneratorOptions(), null);
        // The entity records the JChem table type and property table. DBJChemEntityImpl's
        // constructor rejects a DTO without the property table.
        ops.add(OperationDefinitionFactory.addEntity(getSchemaImpl().getId(), new EntityInfo(entityId,
                opts.getNewDFItemName(), getType(), table.getSchema(), table.getTable(),
                new AbstractEntityInfo.PrimaryKeyColumnDTO(idFieldId, null, null, null),
                DBNewEntityNT.valueGeneratorDTO(generator), null, opts.getDescription(),
                JChemTableManagerImpl.JCHEM_TABLE_TYPE, null, opts.getPropertyTable().toString(), null,
                Collections.<FieldInfo>emptyList(), null, null)));
        // The id field is always integer here, unlike the standard entity, where the generator
        // decides its type.
        ops.add(PromoteFieldBuilder.promoteFieldBuilder(getSchemaImpl(), entityId, opts.getIdColumnName(),
                opts.getIdColumnName(), DBFieldImpl.TYPE_PREFIX + "IJC_Default_Implementation_v1_DBIntegerImpl", 0)
                .setFieldID(idFieldId).setTableCreationOperationId(createTable.getID())
                .setRequired(AbstractFieldInfo.Required.AUTO).build());
        // The structure field has a fixed column and a name from the bundle, gets no explicit
        // field id, and is not required.
        ops.add(PromoteFieldBuilder.promoteStructureFieldBuilder(getSchemaImpl(), entityId, "CD_STRUCTURE",
                NbBundle.getMessage(DBNewJChemEntityNT.class, "DBNewJChemEntityNT.structureField"), 0)
                .setTableCreationOperationId(createTable.getID()).setRequired(AbstractFieldInfo.Required.FALSE).build());
        return entityId;
    }

    /**
     * Options of a new structure entity: its name, table and property table (at first the first
     * of the database's property tables); the database assigns the ids.
     */
    public static final class Options extends DBNewEntityAbstractNTO {

        /**
         * Null when the database lists no property tables, which keeps the options invalid.
         */
        private SchemaQualifiedName propertyTable;

        Options(DBEntitiesContainer container) {
            super(container, NbBundle.getMessage(DBNewJChemEntityNT.class, "DBNewJChemEntityNT.defaultName"),
                    container.getSchemaImpl().getDBInfo().getMaxTableNameLength());
            // Sorting the names in a TreeSet makes the default the lexicographically first one,
            // whatever order the platform returns. Example: B.PROPS and A.PROPS give A.PROPS.
            TreeSet<String> tables = new TreeSet<>(container.getSchemaImpl().getDatabasePlatform().buildJChemPropertyTableNames());
            propertyTable = tables.isEmpty() ? null : SchemaQualifiedName.valueOf(tables.first());
            // Validated after the property table is set, so its absence is reported from the
            // start.
            updateStatus();
        }

        @Override
        public String getIdColumnName() {
            return "CD_ID";
        }

        @Override
        public DFValueGenerator.Factory[] getValueGeneratorFactories() {
            // JChemBase is the only factory offered.
            return new DFValueGenerator.Factory[]{getSchemaImpl().getValueGeneratorFactory("JChemBase")};
        }

        public SchemaQualifiedName getPropertyTable() {
            return propertyTable;
        }

        @Override
        protected void updateStatus() {
            super.updateStatus();
            // Reported only if the base checks passed, so an earlier message is not overwritten.
            if (isValid() && propertyTable == null) {
                setErrorMessage(NbBundle.getMessage(DBNewJChemEntityNT.class, "MSG_NoJChemPropertyTable"));
                setValid(false);
            }
        }
    }
}
