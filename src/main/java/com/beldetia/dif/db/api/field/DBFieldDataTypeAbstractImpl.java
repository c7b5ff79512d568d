/*
 * Maps a field's data type onto one or more database columns, one DBColumnImpl per constructor
 * name, each watched by a weak property-change listener. initPropsFromDB copies column metadata
 * from a table description into each column and decides whether its name can be edited and whether
 * it can be dropped. It then rebuilds the field's default value from the columns' database
 * defaults. getValueHandler builds its value handler lazily through the subclass hook
 * createValueHandler, and the listener clears it when a column's name or validity changes. If any
 * initialized column is invalid, a handler that exposes no columns and maps every row to null is
 * used instead.
 */
package com.beldetia.dif.db.api.field;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.capabilities.JChemCartridgeStandardCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.support.DefaultValue;
import com.im.df.api.util.DIFUtilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.WeakListeners;
import org.springframework.jdbc.core.RowMapper;

public abstract class DBFieldDataTypeAbstractImpl extends ColumnlessFieldDataTypeAbstractImpl implements DFFieldDataTypeCapability {
    
    private static final Logger LOG = Logger.getLogger(DBFieldDataTypeAbstractImpl.class.getName());

    /**
     * One entry per constructor name, in the same order. getColumns exposes it read-only, and
     * getColumnNames and createValueHandler walk it by index, so its order fixes the column order
     * everywhere.
     */
    private final List<DBFieldCapability.DBColumn> columns;
    
    /**
     * Drops the cached value handler whenever a column reports a change of validity or of name, or an
     * unnamed change, so the next getValueHandler call rebuilds it from the current column state.
     */
    private final PropertyChangeListener columnsTracker = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String name = evt.getPropertyName();
            if (name == null || "columnValid".equals(name) || "columnName".equals(name)) {
                valueHandler = null;
            }
        }
    };
    /**
     * Optional sort overrides, null when unset. Only setSortColumns assigns them; the getters
     * below fall back to defaults when the matching one is null.
     */
    private String[] sortColumnNamesAsc = null;
    private boolean[] sortColumnsBoolAsc = null;

    private String[] sortColumnNamesDesc = null;
    private boolean[] sortColumnsBoolDesc = null;
    /**
     * Volatile because getValueHandler reads it without a lock while the tracker may reset it from
     * whichever thread fires the column event. Two racing callers may each build a handler, and
     * the last write wins.
     */
    private volatile DBValueHandler valueHandler;
    
    /**
     * The number of names fixes the number of columns and the width of the initial all-null
     * default, e.g. two names give DefaultValue.createNull(2). initPropsFromDB later replaces that
     * default.
     */
    protected DBFieldDataTypeAbstractImpl(String[] columnNames) {
        columns = new ArrayList<DBFieldCapability.DBColumn>(columnNames.length);
        
        for (int i = 0; i < columnNames.length; i++) {
            DBColumnImpl col = new DBColumnImpl(columnNames[i]);
            columns.add(col);
            // The column keeps only a weak reference to the tracker. The tracker stays reachable
            // through this object's own field, so events keep arriving while this object lives.
            col.addPropertyChangeListener(WeakListeners.propertyChange(columnsTracker, col));
        }
        
        setDefaultValue(DefaultValue.createNull(columnNames.length));
    }

    /**
     * Requires a non-null table info, and a field that is a DBFieldAbstractImpl inside an entity
     * with a DBSchemaImpl; the casts fail otherwise. Columns are handled in list order.
     */
    public final void initPropsFromDB(DBTableInfo ti, DFEnvironmentRW env) {
        Preconditions.checkNotNull(ti, "TableInfo must not be null");

        DBFieldAbstractImpl fld = (DBFieldAbstractImpl) getField();
        DBEntityAbstractImpl entity = fld.getEntityImpl();
        DBSchemaImpl schema = entity.getSchemaImpl();
        Set<DBDatabaseInfo.DatabaseOperation> usupportedOps = schema.getUnsupportedDatabaseOperations();
        
        List<String> defaultValues = Lists.newArrayList();
        
        for (DBFieldCapability.DBColumn column : columns) {
            DBColumnImpl col = (DBColumnImpl) column;
            String columnName = col.getColumnName();
            
            LOG.log(Level.FINE, "Initializing column data from db {0}", columnName);
            
            // A null result means the table has no such column. The else branch below then fills
            // neutral values, jdbcType Types.OTHER and valid false, so createValueHandler later
            // switches to the void handler.
            DBColInfo dbcol = ti.getColumn(columnName);
            
            final int scale;
            final int length;
            final boolean required;
            final boolean oracleTextIndex;
            final String defaultValue;
            final int jdbcType;
            final String nativeType;
            final String formatString;
            final DBDatabaseInfo.ResizingSupported resizingSupported;
            final boolean valid;
            if (dbcol != null) {
                scale = dbcol.getScale();
                length = dbcol.getLength();
                required = dbcol.isRequired();
                oracleTextIndex = dbcol.isOracleTextIndexPresent();
                defaultValue = dbcol.getDefaultValue();
                jdbcType = dbcol.getJdbcType();
                nativeType = dbcol.getNativeType().getNativeType();
                formatString = dbcol.getColumnDefinitionMesageFormat();
                resizingSupported = dbcol.getResizingSupported();
                valid = true;
            } else {
                scale = 0;
                length = 0;
                required = false;
                oracleTextIndex = false;
                defaultValue = null;
                jdbcType = Types.OTHER;
                nativeType = null;
                formatString = null;
                resizingSupported = DBDatabaseInfo.ResizingSupported.UNKNOWN;
                valid = false;
            }
            
            // Collected in column order, with null for a missing column, so the array later passed
            // to determineDefaultValue lines up with the columns.
            defaultValues.add(defaultValue);
            
            LOG.log(Level.FINE, "Init column {0}: scale = {1} length={2} required={3} default={4} jdbcType={5} nativeType={6} formatString={7} resizingSupported={8} valid={9} oraText={10}",
                    new Object[]{columnName, scale, length, required, defaultValue, jdbcType, nativeType, formatString, resizingSupported, valid, oracleTextIndex});
            
            // When the table info knows the column, the name it reports is stored; otherwise the
            // configured name is kept.
            col.init(fld,
                     dbcol != null ? dbcol.getColumnName() : columnName,
                     scale,
                     length,
                     required,
                     oracleTextIndex,
                     defaultValue,
                     jdbcType,
                     nativeType,
                     resizingSupported,
                     formatString,
                     valid);
           
            // The four checks below only ever lock the column name. Any one of them makes it
            // uneditable, and none makes it editable again.
            if (usupportedOps != null) {
                if (usupportedOps.contains(DBDatabaseInfo.DatabaseOperation.RENAME_COLUMN)) {
                    col.setPropertyEditable("columnName", false, env);
                }
            }
            
            // On MySQL the column of the entity's id field is never renamable.
            if (entity.getIdFieldId().equals(fld.getId()) && getDatabasePlatform().getDBInfo().getDBType() == DBType.MYSQL) {
                col.setPropertyEditable("columnName", false, env);
            }
            
            if (DIFUtilities.findCapability(fld, DFFieldChemicalTermsCapability.class) != null
                    && DIFUtilities.findCapability(entity, JChemCartridgeStandardCapability.class) != null) { // cartridge field
                col.setPropertyEditable("columnName", false, env);
            }
            
            if (ti.isReadOnly() || dbcol == null) { // read only table or missing column cannot be edited
                col.setPropertyEditable("columnName", false, env);
            }
            
            // A column can be dropped only when the table is writable and the column really
            // exists.
            col.setCanDrop(!ti.isReadOnly() && dbcol != null);
        }
        
        String[] colDefaultValues = defaultValues.toArray(new String[defaultValues.size()]);
        setDefaultValue(determineDefaultValue(colDefaultValues));
    }
    
    private DatabasePlatform getDatabasePlatform() {
        return ((DBSchemaImpl) getField().getEntity().getSchema()).getDBSchemaManager().getDatabasePlatform();
    }

    @Override
    public boolean isSortable() {
        return DFFields.isSortable(getField());
    }

    /**
     * One column converts its single string, and several columns convert the whole array. If
     * convert throws IllegalArgumentException, the parsed value stays null, but the raw strings
     * are still kept. For example, {"abc"} with a failing conversion gives
     * DefaultValue.create({"abc"}, null).
     */
    protected DefaultValue determineDefaultValue(String[] colDefaultValues) {
        Object val = null;
        try {
            val = colDefaultValues.length == 1
                    ? convert(colDefaultValues[0])
                    : convert(colDefaultValues);
        } catch (IllegalArgumentException iae) {
            LOG.log(Level.FINE, null, iae); // wrong default value, not a problem
        }
        return DefaultValue.create(colDefaultValues, val);
    }

    public final List<DBFieldCapability.DBColumn> getColumns() {
        return Collections.unmodifiableList(columns);
    }
    
    /**
     * Picks the override for the requested direction and otherwise returns all column names. For
     * example, with only an ascending override set, a call with false returns getColumnNames().
     */
    protected final String[] getSortColumnNames(boolean isAscending) {
        String[] names = null;

        if (isAscending && sortColumnNamesAsc != null) {
            names = sortColumnNamesAsc;
        } else if (!isAscending && sortColumnNamesDesc != null) {
            names = sortColumnNamesDesc;
        }

        if (names == null) {
            names = getColumnNames();
        }

        return names;
    }

    protected final String[] getColumnNames() {
        String[] colNames = new String[columns.size()];

        for (int i = 0; i < columns.size(); i++) {
            colNames[i] = columns.get(i).getColumnName();
        }

        return colNames;
    }

    /**
     * Without an override for the requested direction, it returns a one-element array holding that
     * direction, whatever the column count. For example, false gives {false}.
     */
    protected final boolean[] getSortColumnsAscDesc(boolean isAscending) {
        boolean[] bools = null;

        if (isAscending && sortColumnsBoolAsc != null) {
            bools = sortColumnsBoolAsc;
        } else if (!isAscending && sortColumnsBoolDesc != null) {
            bools = sortColumnsBoolDesc;
        }

        if (bools == null) {
            bools = new boolean[]{isAscending};
        }

        return bools;
    }

    /**
     * Stores copies, so later changes to the caller's arrays have no effect. A null argument
     * clears that override.
     */
    protected final void setSortColumns(String[] namesAsc, String[] namesDesc, boolean[] asc, boolean[] desc) {
        sortColumnNamesAsc = namesAsc == null ? null : Arrays.copyOf(namesAsc, namesAsc.length);
        sortColumnNamesDesc = namesDesc == null ? null : Arrays.copyOf(namesDesc, namesDesc.length);
        sortColumnsBoolAsc = asc == null ? null : Arrays.copyOf(asc, asc.length);
        sortColumnsBoolDesc = desc == null ? null: Arrays.copyOf(desc, desc.length);
    }

    
    /**
     * The default is a single column whose Java class is the field class. createValueHandler and
     * VoidValueHandler both take their column classes from here.
     */
    public Class[] getColumnClasses() {
        return new Class[] {getFieldClass()};
    }
    
    @Override
    public final List<DFCapability> getCapabilities() {
        return getField().getCapabilities();
    }
    
    @Override
    protected final void addCapability(DFCapability capability) {
        ((DBItemAbstractImpl) getField()).addCapability(capability);
    }
    
    @Override
    protected final void removeCapability(DFCapability capability) {
        ((DBItemAbstractImpl) getField()).removeCapability(capability);
    }

    @Override
    public final void setDefaultValue(DefaultValue defaultValue) {
        // The null check only runs when assertions are enabled.
        assert defaultValue != null;
        
        super.setDefaultValue(defaultValue);
    }

    /**
     * Reads the volatile field once into a local, so a reset by the tracker between the null check
     * and the return cannot make this method return null.
     */
    public final DBValueHandler getValueHandler() {
        DBValueHandler vh = valueHandler;
        if (vh == null) {
            vh = createValueHandler();
            valueHandler = vh;
        }
        return vh;
    }
    
    private DBValueHandler createValueHandler() {
        List<? extends DBFieldCapability.DBColumn> cols = getColumns();
        String[] names = new String[cols.size()];
        int[] jdbcTypes = new int[cols.size()];
        DBDatabaseInfo.ColumnSQLType[] sqlTypes = new DBDatabaseInfo.ColumnSQLType[cols.size()];
        boolean valid = true;
        for (int i = 0; i < cols.size(); i++) {
            DBFieldCapability.DBColumn col = cols.get(i);
            
            // A column that is not yet initialized counts as usable. Only an initialized, invalid
            // column forces the void handler. Its array slots stay unset, but the arrays are then
            // discarded.
            if (col.isColumnInitialized() && !col.isColumnValid()) {
                valid = false;
            } else {
                names[i] = col.getColumnName();
                jdbcTypes[i] = col.getJdbcType();
                sqlTypes[i] = col.getColumnType();
            }
        }
        if (valid) {
            DBDatabaseInfo dbInfo = getDatabasePlatform().getDBInfo();
            return createValueHandler(names, jdbcTypes, sqlTypes, getFieldClass(), getColumnClasses(), dbInfo);
        } else {
            return new VoidValueHandler();
        }
    }
    
    /**
     * Subclass hook; names, jdbcTypes and sqlTypes are parallel arrays, with one entry per column
     * in list order.
     */
    protected abstract DBValueHandler createValueHandler(String[] names, int[] jdbcTypes, DBDatabaseInfo.ColumnSQLType[] sqlTypes, Class fieldClass, Class[] columnClasses, DBDatabaseInfo dbInfo);

    /**
     * Used when a column is invalid. It reports zero columns, so nothing is selected, and it reads
     * every row and any assembled value as null. Disassembly gives one null per column class.
     */
    private final class VoidValueHandler implements DBValueHandler<Object> {

        public String[] getColumnNames() {
            return new String[0];
        }

        public int[] getColumnJdbcTypes() {
            return new int[0];
        }

        public DBDatabaseInfo.ColumnSQLType[] getColumnTypes() {
            return new DBDatabaseInfo.ColumnSQLType[0];
        }

        public RowMapper createRowMapper() {
            return new RowMapper() {
                @Override
                public Object mapRow(ResultSet resultSet, int i) throws SQLException {
                    return null;
                }
            };
        }

        public void bindVariable(PreparedStatement stmt, Object value, int[] indexes) throws SQLException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public Object assembleValue(Object[] v) {
            return null;
        }

        public Object[] dissasembleValue(Object v) {
            // With the default getColumnClasses this gives a one-element array holding null.
            return new Object[getDisassembledValuesClasses().length];
        }

        public Class getAssembledValueClass() {
            return getFieldClass();
        }

        public Class[] getDisassembledValuesClasses() {
            return getColumnClasses();
        }
    }
}
