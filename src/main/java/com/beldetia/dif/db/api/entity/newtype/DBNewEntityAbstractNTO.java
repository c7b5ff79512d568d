package com.beldetia.dif.db.api.entity.newtype;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.util.DBNameUtils;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.im.commons.Pair;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import org.openide.util.NbBundle;

/**
 * Base of new DB entity NTOs. Provides schema info (table name) and methods to
 * perform checking of DB entity naming.
 */
public abstract class DBNewEntityAbstractNTO extends DBEntityAbstractNTO implements DFNewTypeWellKnownOptions.NewDBEntity, PropertyChangeListener {

    public static final String PROP_VALUE_GENERATOR_OPTIONS = "valueGeneratorOptions";
    private SchemaQualifiedName tableName;
    private DFValueGenerator.Options valueGeneratorOptions;
    private final int maxLen;
    /**
     * This flag indicates that entity was created during data import.
     */
    private volatile boolean createdByImport = false;

    /**
     * Create new instance.
     *
     * @param parent parental DB entity-container instance (schema, entity item).
     * @param defaultEntityName default pre-filled name of new entity.
     * @param maxTableNameLen Max allowed length of table name for given implementation of DBMS
     */
    protected DBNewEntityAbstractNTO(DBEntitiesContainer parent, String defaultEntityName, int maxTableNameLen) {
        super(parent, defaultEntityName);
        this.maxLen = maxTableNameLen;
        DBSchemaImpl schemaImpl = parent.getSchemaImpl();
        DBNameUtils.Validator v = getDBNameValidator(schemaImpl.getDefaultDBSchemaName());
        // The default name is upper-cased before normalizing, so a name "compounds" yields a table
        // name starting "COMPOUNDS", adjusted by the validator against existing tables of the
        // default schema and the maximum length.
        String tbl = v.normalizeName(getNewDFItemName().toUpperCase());
        tableName = new SchemaQualifiedName(parent.getSchemaImpl().getDefaultDBSchemaName(), tbl);
        // Runs after tableName is set, because the generator options take the table name as their
        // base name.
        assignDefaultValueGenerator(parent.getSchemaImpl().getDefaultDBSchemaName());
    }

    @Override
    public DFValueGenerator.Factory[] getValueGeneratorFactories() {
        return getSchemaImpl().getStandardValueGeneratorFactories(DBTableInfo.Type.TABLE);
    }

    @Override
    protected void updateStatus() {
        super.updateStatus();
        String msg = null;

        // Schema and table checks run only when the superclass left the entity valid, so an
        // earlier error message is kept rather than overwritten.
        if (isValid()) {
            Pair<String, Boolean> pair = normalizeDbSchemaName(tableName.getSchema());
            if (!pair.second) {
                msg = NbBundle.getMessage(DBNewEntityAbstractNTO.class, "DBNewEntityAbstractNTO.invalidSchema",
                        tableName.getSchema());
            }
            if (msg == null) {
                // The table name is validated against the tables of the normalized schema, so a
                // case-differing spelling of an extra schema is checked against the right table
                // list.
                msg = getDBNameValidator(pair.first).validate(tableName.getTable());
            }
            setErrorMessage(msg);
            setValid(msg == null);
        }
    }

    /**
     * Returns a pair : normalized (first) name with bool flag signs that.
     * Normalized schema name is from allowed schema names:
     * If given schema name is not null, and it is valid , then returns the schema, Pair(schema,true);
     * e.g. Pair("myschema", true) .
     * If given schema name is not null, and it is not valid , then returns the given schema, Pair(schema,false);
     * e.g. Pair("unknown", false)
     * If given schema name is null, then returns the default, Pair(default,true);
     * e.g. Pair("default", true)
     * @param schema one from available or null
     * @return pair of the normalized schema name and the flag whether the schema exists
     */
    private Pair<String, Boolean> normalizeDbSchemaName(String schema) {
        // A null schema means the default schema and always counts as existing.
        if (schema == null) {
            return Pair.of(getDBSchema().getDefaultDBSchemaName(), true);
        }
        boolean existsSchema = false;
        // Schema names compare ignoring case; on a match the stored spelling replaces the given
        // one, e.g. "myschema" becomes "MySchema" when that is the listed extra schema.
        if (!schema.equalsIgnoreCase(getDBSchema().getDefaultDBSchemaName())) {
            for (String sch : getDBSchema().getExtraSchemas()) {
                if (schema.equalsIgnoreCase(sch)) {
                    // for some system, schemas are case-sensitive
                    schema = sch;
                    existsSchema = true;
                    break;
                }
            }
        } else {
            schema = getDBSchema().getDefaultDBSchemaName();
            existsSchema = true;
        }
        return Pair.of(schema, existsSchema);
    }

    /**
     * @return the tableName
     */
    public final SchemaQualifiedName getTableName() {
        return tableName;
    }

    /**
     * @param tableName the tableName to set
     */
    public final void setTableName(SchemaQualifiedName tableName) {
        // Equal names return early, so no event fires and no status update runs for a no-op set.
        if (!this.tableName.equals(tableName)) {
            SchemaQualifiedName old = this.tableName;
            Pair<String, Boolean> pair = normalizeDbSchemaName(tableName.getSchema());
            // Only a known schema is rewritten to its canonical spelling; an unknown one is kept
            // as given so updateStatus can report it.
            if (pair.second) {
                tableName = new SchemaQualifiedName(pair.first, tableName.getTable());
            }
            this.tableName = tableName;
            DFValueGenerator.Options valueGenerator = getValueGeneratorOptions();
            // A sequence generator must follow the table into its schema, otherwise the sequence
            // would be created in the old schema.
            if (valueGenerator instanceof DFValueGenerator.Sequence) {
                ((DFValueGenerator.Sequence) valueGenerator).setSchemaName(tableName.getSchema());
            }
            firePropertyChange("tableName", old, tableName);
            notifyTableNameChanged(old, tableName);
            updateStatus();
        }
    }

    public abstract String getIdColumnName();

    /**
     * Hook for subclasses; called with old null when generator options are assigned.
     */
    protected void notifyTableNameChanged(SchemaQualifiedName old, SchemaQualifiedName newName) {

    }

    @Override
    protected final void notifyNewDFItemNameChanged(String oldName, String newName) {
        SchemaQualifiedName table = getTableName();

        // Falls back to the parent's default schema when no table name exists yet.
        String schema = table != null ? table.getSchema() : ((DBEntitiesContainer) getParentContainer()).getSchemaImpl().getDefaultDBSchemaName();
        String newTableName = getDBNameValidator(schema).normalizeName(newName.toUpperCase());

        // Runs before the schema is pushed to the generator; setTableName already does this when
        // the name changes, the later call covers an unchanged table name.
        setTableName(new SchemaQualifiedName(schema, newTableName));
        DFValueGenerator.Options valueGenerator = getValueGeneratorOptions();
        if (valueGenerator instanceof DFValueGenerator.Sequence) {
            ((DFValueGenerator.Sequence) valueGenerator).setSchemaName(schema);
        }
    }

    /**
     * The first factory supplies the default; with no factories no generator is assigned and the
     * options stay null.
     */
    protected final void assignDefaultValueGenerator(String schemaName) {
        DFValueGenerator.Factory[] factories = getValueGeneratorFactories();
        if (factories == null || 0 == factories.length) {
            return;
        }
        Properties props = new Properties();
        if (schemaName != null) {
            props.put("SCHEMA_NAME_OPTION", schemaName);
        }
        DFValueGenerator.Options options = factories[0].createOptions(props);
        options.setCreateNew(true);
        options.setBaseName(getTableName());
        setValueGeneratorOptions(options);
    }
    
    /**
     * Returns the value of the property {@link #PROP_VALUE_GENERATOR_OPTIONS}.
     * @return {@code Options}
     */
    public final DFValueGenerator.Options getValueGeneratorOptions() {
        return valueGeneratorOptions;
    }
    
    /**
     * Sets the value of the property {@link #PROP_VALUE_GENERATOR_OPTIONS} and fire a notification.
     * @param incrementer the incrementer to set
     */
    public final void setValueGeneratorOptions(final DFValueGenerator.Options incrementer) {
        // The listener is moved from old to new options, so only the current options can trigger
        // updateStatus.
        final DFValueGenerator.Options p = getValueGeneratorOptions();
        if(p != null) {
            p.removePropertyChangeListener(this);
        }
        valueGeneratorOptions = incrementer;
        if(incrementer != null) {
            notifyTableNameChanged(null, this.getTableName());
            incrementer.addPropertyChangeListener(this);
        }
        // Fires only when the options object changes, while status is always recomputed.
        if(p != incrementer) {
            firePropertyChange(PROP_VALUE_GENERATOR_OPTIONS, p, incrementer);
        }
        updateStatus();
    }

    /**
     * Check flag that entity was created during data import.
     * @return Boolean result of checking.
     */
    public boolean isCreatedByImport() {
        return createdByImport;
    }

    /**
     * Set flag that entity was created during data import.
     * @param createdByImport the flag to set
     */
    public void setCreatedByImport(boolean createdByImport) {
        this.createdByImport = createdByImport;
    }
    
    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        // Revalidates whenever the generator options report a change of their validity.
        if("valid".equals(evt.getPropertyName())) updateStatus();
    }

    private DBNameUtils.Validator getDBNameValidator(String schemaName) {
        // A new validator on each call, so it sees the schema's current table list.
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.TABLE, getDBSchema().getAllTableNames(schemaName), maxLen);
    }
}
