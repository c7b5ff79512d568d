/*
 * Extends the standard entity for a structure table. The DTO must name a JChem property table,
 * which is kept and written back into the stored form together with the JChem table manager type.
 * The table's numeric settings are read on first use from the property table through the table
 * manager, then cached for the entity's lifetime. Two nested providers, found through the NetBeans
 * lookup, offer a new type for this entity and build structure fields of the stored model, but
 * only for this entity type.
 */
package com.beldetia.dif.db.api.entity;

import beldetia.sss.search.JChemSearchOptions;

import com.beldetia.dif.db.api.entity.newtype.DBNewJChemEntityNT;
import com.beldetia.dif.db.api.field.DBFieldImpl;
import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.field.DBJChemStructureImpl;
import com.beldetia.dif.db.api.field.newtype.DBExistingFieldNT;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.spi.entity.EntityNewTypeProvider;
import com.beldetia.dif.db.spi.field.AddFieldToModelProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.chem.ChemUtils;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.impl.ddl.JChemTableManagerImpl;

import java.util.List;
import java.util.Map;

import org.openide.util.lookup.ServiceProvider;

/**
 * A structure entity: the rows of a structure table, whose ids the database assigns and whose
 * structure column holds a structure field; structure searches run on it. The JChem property table
 * holds the table's settings.
 */
public final class DBJChemEntityImpl extends DBEntityImpl implements JChemEntityCapability {

    public static final String TYPE = "IJC_Default_Implementation_v1_DBJChemEntity";
    /** The field type of the structure field. */
    public static final String STRUCTURE_FIELD_TYPE = DBFieldImpl.TYPE_PREFIX + DBJChemStructureImpl.TYPE;

    /**
     * Parsed once from the DTO. The constructor rejects a DTO without one, so it is never null.
     */
    private final SchemaQualifiedName propertyTable;
    /**
     * Null until the first setting is read. It is only touched inside the synchronized setting
     * method.
     */
    private Map<String, String> settings;

    public DBJChemEntityImpl(DBSchemaImpl schema, EntityInfo dto, DFEnvironmentRW env) {
        super(schema, dto, env);
        // Checked after the base entity is built. A DTO without a property table fails here with
        // IllegalArgumentException.
        Preconditions.checkArgument(dto.getJChemPropertyTable() != null, "No JChem property table for %s", dto.getName());
        this.propertyTable = SchemaQualifiedName.valueOf(dto.getJChemPropertyTable());
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    protected String getTableManagerTableType() {
        return JChemTableManagerImpl.JCHEM_TABLE_TYPE;
    }

    /** The stored form keeps the table manager type and the property table. */
    @Override
    public AbstractEntityInfo getXmlBean() {
        // Each call rebuilds the base form with the JChem table type and property table set, so
        // the stored entity carries them.
        return ((EntityInfo) super.getXmlBean()).updateJChemTable(getTableManagerTableType(), propertyTable.toString());
    }

    @Override
    public SchemaQualifiedName getJChemPropertyTable() {
        return propertyTable;
    }

    @Override
    public int getJchemTableType() {
        // All four counts below come from the same cached settings map. A missing key fails
        // instead of giving a default.
        return setting("tableType");
    }

    @Override
    public int getNumberOfInts() {
        return setting("numberOfInts");
    }

    @Override
    public int getNumberOfOnes() {
        return setting("numberOfOnes");
    }

    @Override
    public int getNumberOfEdges() {
        return setting("numberOfEdges");
    }

    @Override
    public JChemSearchOptions newJChemSearchOptionsFromOld(JChemSearchOptions old, DFOperator operator) {
        // A fresh object is built for the operator's search type even when old is null, so callers
        // always get a non-null result.
        JChemSearchOptions options = new JChemSearchOptions(ChemUtils.genSearchType(operator));
        if (old != null) {
            old.clonecopyOptions(options);
        }
        return options;
    }

    /** A setting of the structure table, read from the property table once. */
    private synchronized int setting(String name) {
        // Loaded lazily and only once. Synchronization prevents concurrent first readers from
        // loading it twice. The settings are looked up by property table and by the entity's first
        // table.
        if (settings == null) {
            settings = getSchemaImpl().getDBSchemaManager().getTableManager()
                    .getJChemTableSettings(propertyTable, new SchemaQualifiedName(getFirstTableInfo()));
        }
        String value = settings.get(name);
        // A missing key means the property table holds no settings for this table and is reported
        // as IllegalStateException. A non-numeric value fails in parseInt with
        // NumberFormatException.
        Preconditions.checkState(value != null, "%s is not a structure table of %s", getTableName(), propertyTable);
        return Integer.parseInt(value);
    }

    /** Offers the structure entity on a new structure table. */
    @ServiceProvider(service = EntityNewTypeProvider.class)
    public static final class EntityProvider implements EntityNewTypeProvider {

        @Override
        public List<DFNewType<DFEntity>> getNewTypes(DBEntitiesContainer parent) {
            // Immutable single-element list.
            return ImmutableList.<DFNewType<DFEntity>>of(new DBNewJChemEntityNT(parent));
        }
    }

    /**
     * Builds the structure fields of the stored model. The structure field has no new type: a
     * structure column gets its field through {@code PromoteFieldBuilder.promoteStructureFieldBuilder}.
     */
    @ServiceProvider(service = AddFieldToModelProvider.class)
    public static final class FieldProvider implements AddFieldToModelProvider {

        @Override
        public DFField register(String type, DFNewType<?> nt, AbstractFieldInfo config, DFEntity entity,
                Map<String, DFItem> added, DFEnvironmentRW env) {
            // Only structure fields on structure entities are handled. Null is returned for any
            // other type or entity.
            if (!STRUCTURE_FIELD_TYPE.equals(type) || !(entity instanceof DBJChemEntityImpl)) {
                return null;
            }
            // The field is built as an existing-column field in the entity's fields container,
            // from the stored config cast to FieldInfo.
            DFField field = new DBExistingFieldNT((DBFieldsContainer) entity.getFields(), type)
                    .applyChangeToModel((FieldInfo) config, env);
            // Recorded under the config's id in the caller's map of added items.
            added.put(config.getId(), field);
            return field;
        }
    }
}
