/*
 * Describes one table column, delegating every type question (column type, JDBC type, length,
 * scale, definition, resizing) to its native type. As a catalogue item it keeps the cached table's
 * column list current: adding replaces any column of the same name, ignoring case, and both add
 * and remove do nothing when the table is not cached.
 */
package com.im.commons.db.ddl;

import com.google.common.base.Preconditions;

/**
 * A column of a table or view.
 */
public class DBColInfo extends AbstractInfo {

    /** A real column, or one the database computes (such as Oracle's ROWID). */
    public enum ImplementationType {
        COLUMN, PSEUDO_COLUMN
    }

    private final String columnName;
    private final DBDatabaseInfo.NativeType nativeType;
    private final boolean required;
    private final String defaultValue;
    /**
     * May be null; the constructor does not check it.
     */
    private final ImplementationType implementationType;
    private final boolean oracleTextIndexPresent;

    public DBColInfo(String columnName, DBDatabaseInfo.NativeType nativeType, boolean required,
            String defaultValue, ImplementationType implementationType, boolean oracleTextIndexPresent) {
        // Name and native type are required; a null throws NullPointerException at construction.
        this.columnName = Preconditions.checkNotNull(columnName, "columnName");
        this.nativeType = Preconditions.checkNotNull(nativeType, "nativeType");
        this.required = required;
        this.defaultValue = defaultValue;
        this.implementationType = implementationType;
        this.oracleTextIndexPresent = oracleTextIndexPresent;
    }

    public String getColumnName() {
        return columnName;
    }

    public DBDatabaseInfo.NativeType getNativeType() {
        return nativeType;
    }

    public DBDatabaseInfo.ColumnSQLType getColumnType() {
        // Resolved from the native type name on each call; null when the name is not a known type.
        return nativeType.getColumnType();
    }

    public int getJdbcType() {
        return nativeType.getJdbcType();
    }

    public int getLength() {
        return nativeType.getLength();
    }

    public int getScale() {
        return nativeType.getScale();
    }

    /** The column definition, e.g. "VARCHAR(100)". */
    public String getColumnDefinition() {
        // Formats the pattern with length and scale, so VARCHAR with length 100 gives
        // "VARCHAR(100)"; a length never set is written as 0.
        return nativeType.columnDefinition();
    }

    /** The definition pattern, {0} standing for the length and {1} for the scale. */
    public String getColumnDefinitionMesageFormat() {
        return nativeType.getDefinitionFormat();
    }

    public DBDatabaseInfo.ResizingSupported getResizingSupported() {
        return nativeType.getResizingSupported();
    }

    /** NOT NULL. */
    public boolean isRequired() {
        return required;
    }

    /** The default as SQL text, null for none. */
    public String getDefaultValue() {
        return defaultValue;
    }

    public ImplementationType getImplementationType() {
        return implementationType;
    }

    public boolean isOracleTextIndexPresent() {
        return oracleTextIndexPresent;
    }

    /** Puts the column into the cached table named by parentID. */
    @Override
    public void addToModel(String parentID, DBItemsCache cache) {
        // Removing first keeps names unique: re-adding VALUE over value swaps the old entry for
        // this one instead of adding a second.
        removeFromModel(parentID, cache);
        DBTableInfo table = cache.getTableInfo(parentID);
        if (table != null) {
            table.getColumns().add(this);
        }
    }

    @Override
    public void removeFromModel(String parentID, DBItemsCache cache) {
        DBTableInfo table = cache.getTableInfo(parentID);
        if (table != null) {
            // Every column of this name, ignoring case, is removed.
            table.getColumns().removeIf(c -> c.columnName.equalsIgnoreCase(columnName));
        }
    }

    @Override
    public String toString() {
        return columnName + " " + getColumnDefinition();
    }
}
