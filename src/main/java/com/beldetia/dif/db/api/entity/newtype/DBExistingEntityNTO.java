/*
 * Holds the options for turning an existing table or view into an entity. These are the chosen
 * table, the table info derived from it, the candidate ID columns, the chosen ID column and its
 * field type, and the value generator options. Choosing a table resets and re-derives the ID
 * column, picks a fitting generator and derives the entity name. `init` loads the lists of free
 * and already-used tables, assigns a default generator and computes the status. The status stays
 * untouched until the table lists are loaded, and then a chain of checks reports the first failing
 * one. The object listens to its generator options and recomputes the status when their validity
 * changes.
 */
package com.beldetia.dif.db.api.entity.newtype;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.field.newtype.DBNewFieldNTO;
import com.beldetia.dif.db.util.DBNameUtils;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.DerivedNames;
import com.im.df.api.util.DIFUtilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * The options for an entity built on an existing table of connected db schema.
 */
public class DBExistingEntityNTO extends DBEntityAbstractNTO 
        implements
        DFNewTypeWellKnownOptions.ExistingDBEntity,
        PropertyChangeListener {

    private static final Logger LOG = Logger.getLogger(DBExistingEntityNTO.class.getName());
    /**
     * Name of the property event fired by `setValueGeneratorOptions` when the options object is
     * replaced.
     */
    public static final String PROP_VALUE_GENERATOR_OPTIONS = "valueGeneratorOptions";
    /**
     * Name of table containing record identifiers (DFEntity ID's).
     */
    private SchemaQualifiedName tableName;
    /**
     * Type of entities added by this assistant.
     */
    private String etyType;
    /**
     * Info about the table choosen in tableName.
     * Can be null if table with requested name doesn't exist.
     */
    private DBTableInfo tableInfo;
    /**
     * Info about the column choosen as idField.
     */
    private DFNewTypeWellKnownOptions.DBColumnInfo idFieldColumn;
    /**
     * Field type for the column choosen as idField.
     */
    private String idFieldType;
    /**
     * Tables available for adding as entity.
     */
    protected Set<DBTableInfo> availableTables;
    /**
     * Tables already used by entities.
     */
    protected Set<DBTableInfo> knownTables;
    /**
     * Columns which can be possible idFields of
     * selected table.
     */
    private final Collection<DBColInfo> idFieldPotentialColumns;
    /**
     * Options for value generator used for updating column from selected table.
     */
    private DFValueGenerator.Options valueGeneratorOptions;

    /**
     * Maps the primary-key type of the chosen ID column to the field type kept in `idFieldType`.
     * Any key type outside the two entries gives a null field type.
     */
    private static final Map<DBDatabaseInfo.PKType, String> PRIMARY_KEY_COLUMN_TYPES;
    static {
        Map<DBDatabaseInfo.PKType, String> map = new HashMap<DBDatabaseInfo.PKType, String>();
        map.put(DBDatabaseInfo.PKType.INTEGER, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl");
        map.put(DBDatabaseInfo.PKType.TEXT, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl");
        PRIMARY_KEY_COLUMN_TYPES = Collections.unmodifiableMap(map);        
    }
    

    /**
     * `availableTables` stays null here, so status updates are no-ops until `init` or
     * `getAvailableTables` loads the table lists.
     */
    public DBExistingEntityNTO(DBEntitiesContainer dBEntitiesContainer,String defaultEntityName, String eType) {
        super(dBEntitiesContainer,defaultEntityName);
        this.etyType = eType;
        this.tableInfo = null;
        this.idFieldColumn = null;
        this.idFieldType = null;        
        idFieldPotentialColumns = new ArrayList<DBColInfo>();
        notifyNewDFItemNameChanged(null, getNewDFItemName());
    }
    
    @Override
    public DFValueGenerator.Factory[] getValueGeneratorFactories(){
        if (tableInfo==null){
            return new DFValueGenerator.Factory[0];
        }
        return getSchemaImpl().getStandardValueGeneratorFactories(tableInfo.getType());
    }

    /**
     * @return the valueGeneratorOptions
     */
    public final DFValueGenerator.Options getValueGeneratorOptions() {
        return valueGeneratorOptions;
    }

    /**
     * Set valueGeneratorOptions.
     * Removes itself as a {@link PropertyChangeListener} from old
     * {@link #getValueGeneratorOptions()} and add itself as listener
     * to newOptions as listener.
     * @param newOptions the valueGeneratorOptions to set
     */
    public final void setValueGeneratorOptions(DFValueGenerator.Options newOptions) {        
        // The listener is removed from the old options first, so a replaced options object no
        // longer triggers status updates.
        DFValueGenerator.Options oldOptions = this.valueGeneratorOptions;
        if (oldOptions != null) {
            oldOptions.removePropertyChangeListener(this);
        }
        this.valueGeneratorOptions = newOptions;
        // The base name is set and the listener added only while a table is chosen; options set
        // before that are not listened to.
        if (valueGeneratorOptions != null && getTableName() != null) {
            // apply default basename
            getValueGeneratorOptions().setBaseName(getTableName());
            newOptions.addPropertyChangeListener(this);
        }
        // The event fires only when the reference changes, but the status is recomputed in every
        // case.
        if (oldOptions != newOptions) {
            firePropertyChange(PROP_VALUE_GENERATOR_OPTIONS, oldOptions, newOptions);
        }
        updateStatus();
    }
    

    /**
     * @param table the table to test
     * @return true if table is applicable to current vault implementation
     */
    public boolean acceptsTable(DBTableInfo table) {
        // Delegates to the schema's standard-table test on the table's schema and name.
        return getSchemaImpl().isStandardTable(table.getSchema(), table.getName());
    }

    /**
     * @return recommended column info for new ID column or null if
     *         none
     */
    public final DFNewTypeWellKnownOptions.DBColumnInfo getIdFieldColumnInfo() {
        return idFieldColumn;
    }

    /**
     * @return the field type for column selected as idField for the
     * choosen table.
     */
    public final String getIdFieldType() {
        return idFieldType;
    }


    /**
     * `loadTableNames` must come first, because `updateStatus` does nothing while
     * `availableTables` is null. The default generator is assigned before the status check so the
     * generator checks can see it.
     */
    public final void init() {
        loadTableNames();
        assignDefaultValueGenerator();
        updateStatus();
    }

    /**
     * @param tableName  the new table name
     */
    public void setTableName(SchemaQualifiedName tableName) {
        // An equal but distinct name object returns early, so no event fires and no state is
        // re-derived.
        if (this.tableName != tableName) {
            if (this.tableName != null && this.tableName.equals(tableName)) {
                return;
            }
            SchemaQualifiedName old = this.tableName;
            this.tableName = tableName;
            // The table info and ID column are refreshed before the event and before the generator
            // choice, which depends on the new ID column.
            updateTableInfo();
            firePropertyChange("tableName", old, tableName);
            findSuitableValueGeneratorForSelectedIdField();
            updateStatus();
            // A non-empty name yields an entity name derived from its table part; null or an empty
            // name clears the entity name.
            if (tableName != null && tableName.toString().length() > 0) {
                DerivedNames dn = DerivedNames.getInstance(getSchema());
                setNewDFItemNameSafe(dn.createEntityName(tableName.getTable()));
            } else {
                setNewDFItemName("");
            }
        }
    }

    /**
     * With no factories nothing changes. With no ID column the first factory is used with empty
     * properties. Otherwise the first factory that accepts the ID column's SQL type is used, for
     * example B from [A, B] when A rejects the type. If no factory accepts the type, the current
     * options stay.
     */
    private void findSuitableValueGeneratorForSelectedIdField() {
        DFValueGenerator.Factory[] factories = getValueGeneratorFactories();
        if (factories.length > 0) {
            if (idFieldColumn == null){
                setValueGeneratorOptions(factories[0].createOptions(new Properties()));
                return;
            }
            for (DFValueGenerator.Factory factory : factories) {
                if (factory.isSuitableForColumn(idFieldColumn.getNativeTypeDefinition().getColumnType())) {                    
                    Properties props=new Properties();
                    // The table's schema is passed to the factory under `SCHEMA_NAME_OPTION` only
                    // when the name has a schema part.
                    if (tableName!=null && tableName.getSchema()!=null){
                        props.put("SCHEMA_NAME_OPTION", tableName.getSchema());
                    }
                    setValueGeneratorOptions(factory.createOptions(props));
                    break;
                }
            }
        }
    }
    
    
    /**
     * Linear, case-sensitive exact match on the column name; returns null when no column matches.
     */
    private static DBColInfo findColumn(DBTableInfo tableInfo, String name) {        
        for (DBColInfo ci : tableInfo.getColumns()) {
            if (ci.getColumnName().equals(name)) {
                return ci;
            }
        }
        return null;
    }

    private void updateTableInfo() {
        // The ID state is cleared before anything else, so a column chosen for the previous table
        // never survives a table change.
        this.idFieldColumn = null;
        this.idFieldType = null;
        this.idFieldPotentialColumns.clear();
        if (tableName == null) {
            return;
        }       
        tableInfo = getDBSchema().getTableInfo(tableName);
        // The generator's base name follows the new table name even when no table info is found
        // for it.
        if (getValueGeneratorOptions() != null) {
            getValueGeneratorOptions().setBaseName(tableName);
        }
        if (tableInfo == null) {
            return;
        }
        // find out allowed id fields
        for (DBColInfo ci : tableInfo.getColumns()) {
            if (isAcceptableID(etyType, ci)) {
                idFieldPotentialColumns.add(ci);
            }
        }
        // A single-column primary key decides the ID column. A composite key or no key falls back
        // to the first candidate. For example, with key (A, B) and candidates [B, C], B is chosen.
        List<String> pkColsNames = tableInfo.getPrimaryKeyColumns();
        DBColInfo ci = null;
        if (pkColsNames.size() == 1) {
            ci = findColumn(tableInfo, pkColsNames.get(0));
        } else {
            // take any
            if (!idFieldPotentialColumns.isEmpty()) {
                ci = idFieldPotentialColumns.iterator().next();
            }
        }
        if (ci == null) {
            return;
        }
        // A single key column of an unsupported type is rejected here even if other candidates
        // exist. The ID column then stays null and the status reports the ID field as unspecified.
        if (isAcceptableID(etyType, ci)) {
            setIdFieldImpl(ci);
        }
    }

    private void setIdFieldImpl(DBColInfo ci) {
        // The native type is rebuilt from the column's JDBC type, native type name, length and
        // scale, and becomes the only type definition of the new column info.
        DBDatabaseInfo.NativeType nt = getSchemaImpl().getDBInfo().nativeType(ci.getJdbcType(), ci.getNativeType().getNativeType(), ci.getLength(), ci.getScale());        
        DBNewFieldNTO.DBColumnInfoImpl idF = new DBNewFieldNTO.DBColumnInfoImpl(createColumnNameValidator(),
                getSchemaImpl().getDBInfo());
        idF.setColumnName(ci.getColumnName());
        idF.setAllNativeTypeDefinitions(new DBDatabaseInfo.NativeType[]{nt});
        DBDatabaseInfo.ColumnSQLType colType = getSchemaImpl().getDBInfo().nativeType(ci.getNativeType().getNativeType()).getColumnType();
        idFieldColumn = idF;
        idFieldType = PRIMARY_KEY_COLUMN_TYPES.get(colType.getPrimaryKeyType());
        // Both event values are null, so listeners must re-read the ID column instead of comparing
        // old and new values.
        firePropertyChange("idFieldColumn", null, null);
    }

    /**
     * @return the name of the id field column or null if none
     */
    public final String getIdFieldColumn() {
        return idFieldColumn == null ? null : idFieldColumn.getColumnName();
    }

    /**
     * Set new value for idFieldCombo.
     * @param name non null, the name of column to be recommanded for new ID.
     * Should correspond to idFieldColumnsCombomodel
     */
    public final void setIdFieldColumn(String name) {
        // Setting null over null, or the name already chosen, does nothing. Any other name,
        // including null over a chosen column, must be among the candidate columns or an
        // `IllegalArgumentException` is thrown.
        if (idFieldColumn == null && name == null) {
            return;
        }
        if (idFieldColumn != null && idFieldColumn.getColumnName().equals(name)) {
            return;
        }
        boolean found = false;
        for (DBColInfo ci : this.idFieldPotentialColumns) {
            if (ci.getColumnName().equals(name)) {                
                setIdFieldImpl(ci);
                found = true;
                break;
            }
        }
        if (!found) {
            throw new IllegalArgumentException(
                    "ID Column " + name + " not found in table");
        }
        // Requires value generator options to be set. The generator is re-chosen only when the
        // current factory does not accept the new column's SQL type.
        if (!getValueGeneratorOptions().getFactory().isSuitableForColumn(idFieldColumn.getNativeTypeDefinition().getColumnType())) {
            findSuitableValueGeneratorForSelectedIdField();
        }
        updateStatus();
    }

    /**
     * @return all possible columns for id field.
     */
    public final Collection<DBColInfo> getAvailableIdColumns() {
        // A read-only view of the live candidate list, so it reflects later table changes.
        return Collections.unmodifiableCollection(idFieldPotentialColumns);
    }

    /**
     * @param entityType the entity type
     * @param column  the column to test
     * @return user can ask for new ID of this type for entities of given type
     */
    protected boolean isAcceptableID(String entityType, DBColInfo column) {
        // A column qualifies when its native type maps to an SQL type whose primary-key type is
        // not `UNSUPPORTED`.
        DBDatabaseInfo dbInfo = getSchemaImpl().getDBInfo();
        String nativeType = column.getNativeType().getNativeType();
        DBDatabaseInfo.ColumnSQLType colType = dbInfo.nativeType(nativeType).getColumnType();
        return (colType != null) && colType.getPrimaryKeyType() != DBDatabaseInfo.PKType.UNSUPPORTED;
    }

    public final DBNameUtils.Validator createColumnNameValidator() {
        // With no table info the validator knows no column names, so `setMustExist` makes every
        // name fail.
        String[] colNames = tableInfo == null ? new String[0]
                : DBNameUtils.getColumnNamesFor(tableInfo, new String[0]);
        DBNameUtils.DefaultValidator v = new DBNameUtils.DefaultValidator(DBNameUtils.VType.COLUMN, colNames, Integer.MAX_VALUE);
        v.setMustExist(true);
        v.setMaxLength(Integer.MAX_VALUE);
        return v;
    }

    public final SchemaQualifiedName getTableName() {
        return tableName;
    }
    
    
    /**
     * Runs once; later calls return at once. Free tables are all tables and views, minus the
     * managed tables, minus any claimed by an existing entity, and claimed ones move to the known
     * set. For example, tables T1 and T2 and view V1, with T1 managed and V1 claimed, give free
     * {T2} and known {T1, V1}.
     */
    protected final void  loadTableNames() {
        if (availableTables != null) {
            return;
        }
        Set<DBTableInfo> knownTables2 = new HashSet<DBTableInfo>(getDBSchema().getAllManagedTableInfos());
        Set<DBTableInfo> allTables = new HashSet<DBTableInfo>();
        DBTableInfo[] tables = getDBSchema().getAllTableInfos();
        DBTableInfo[] views = getDBSchema().getAllViewInfos();
        allTables.addAll(Arrays.<DBTableInfo>asList(tables));
        allTables.addAll(Arrays.<DBTableInfo>asList(views));
        allTables.removeAll(knownTables2);
        for (DFEntity en : getSchema().getEntities().getItems()) {
            DBEntityCapability dbEn = DIFUtilities.findCapability(en,
                    DBEntityCapability.class);
            for (Iterator<DBTableInfo> it = allTables.iterator(); it.hasNext();) {
                DBTableInfo s = it.next();
                if (dbEn.claimTableOwnership(s.getSchema(), s.getName()) != null) {
                    it.remove();
                    knownTables2.add(s);
                }
            }
        }
        availableTables = allTables;
        knownTables = knownTables2;
    }

    /**
     * @return tables available for entity creation of given type.
     */
    public final Collection<DBTableInfo> getAvailableTables() {
        // Triggers the lazy load, so the result is never based on a null set.
        loadTableNames();
        return Collections.unmodifiableCollection(availableTables);
    }

    /**
     * Updates the status of this options.
     */
    @Override
    protected void updateStatus() {
        // Silent until the table lists are loaded. The superclass checks run next, then the local
        // checks run in a fixed order, and the first failure sets the message and invalid state.
        // The last check, generator suitability for the ID column type, falls through because
        // nothing follows it.
        if (availableTables == null) {
            return;
        }
        super.updateStatus();
        if (!isValid()) {
            return;
        }
        if (availableTables.isEmpty()) {
            setErrorMessage(NbBundle.getMessage(DBExistingEntityNTO.class,
                    "MSG_EntityNoAvailableTables"));
            setValid(false);
            return;
        }
        if (tableName == null || tableName.toString().length() == 0) {            
            setValid(false);
            setErrorMessage(NbBundle.getMessage(DBExistingEntityNTO.class,
                    "MSG_TableMustBeSet"));
            return;
        }
        // A table that is neither free nor known fails here with the does-not-exist message before
        // the already-used check runs.
        if (!matchTable(availableTables, tableName)) {
            setValid(false);
            setErrorMessage(NbBundle.getMessage(DBExistingEntityNTO.class,
                    "MSG_TableNameDoesntExist", tableName));
            return;
        }
        if (matchTable(knownTables, tableName)) {
            setValid(false);
            setErrorMessage(NbBundle.getMessage(DBExistingEntityNTO.class,
                    "MSG_TableIsAlreadyUsed", tableName));
            return;
        }
        if (this.idFieldPotentialColumns.isEmpty()) {
            setValid(false);
            setErrorMessage(NbBundle.getMessage(DBExistingEntityNTO.class,
                    "MSG_NoSuitableColumnForIdField", tableName));
            return;
        }
        if (this.idFieldColumn == null) {
            setValid(false);
            setErrorMessage(NbBundle.getMessage(DBExistingEntityNTO.class,
                    "MSG_IdFieldNotSpecified", tableName));
            return;
        }

        if (!this.idFieldColumn.isValid()) {
            setValid(false);
            setErrorMessage(idFieldColumn.getErrorMessage());
            return;
        }
        
        DFValueGenerator.Options vgOptions = getValueGeneratorOptions();
        if (vgOptions == null) {
            setValid(false);
            setErrorMessage(NbBundle.getMessage(DBExistingEntityNTO.class,
                    "ERR_ExistingEntity_IncrementerRequired"));     
            return;
        } 
        if (!vgOptions.isValid()) {
            setValid(false);
            setErrorMessage(vgOptions.getErrorMessage());
            return;
        } 
        if (!vgOptions.getFactory().isSuitableForColumn(this.idFieldColumn.getNativeTypeDefinition().getColumnType())) {
            setValid(false);
            setErrorMessage(
                    NbBundle.getMessage(DBExistingEntityNTO.class,
                    "ERR_WrongValueGeneratorForPKColumnType"));           
        }
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        // Only `valid` events, such as those from the generator options, cause the status to be
        // recomputed.
        if ("valid".equals(evt.getPropertyName())) {
            updateStatus();
        }
    }
        
    /**
     * When no table info is loaded, the factory list is empty and nothing is assigned. Unlike
     * `findSuitableValueGeneratorForSelectedIdField`, this takes the first factory without
     * checking the ID column type, and it sets create-new to false.
     */
    private void assignDefaultValueGenerator() {
        DFValueGenerator.Factory[] factories = getValueGeneratorFactories();
        if (factories == null || 0 == factories.length) {
            return;
        }
        Properties props=new Properties();
        if (tableName!=null && tableName.getSchema()!=null){
            props.put("SCHEMA_NAME_OPTION", tableName.getSchema());
        }
        DFValueGenerator.Options options = factories[0].createOptions(props);
        options.setCreateNew(false);        
        if (getTableName() != null && !"".equals(getTableName().getTable())) {
            options.setBaseName(getTableName());
        }
        setValueGeneratorOptions(options);
    }    

    /**
     * The parameters shadow the fields of the same names, and only the parameters are used. Each
     * table's schema-plus-table text is parsed into a qualified name and compared by `equals`. A
     * null name never matches.
     */
    private boolean matchTable(Set<DBTableInfo> knownTables, SchemaQualifiedName tableName) {
        if (tableName != null) {
            for (DBTableInfo table : knownTables) {
                if (SchemaQualifiedName.valueOf(table.schemaPlusTable()).equals(tableName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
