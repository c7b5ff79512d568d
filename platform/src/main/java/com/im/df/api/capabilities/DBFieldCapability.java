package com.im.df.api.capabilities;

import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLJoin;
import com.im.df.api.ddl.DFCapability;

import java.util.List;

/** A field stored in database columns of one of its entity's tables. */
public interface DBFieldCapability extends DFCapability {

    List<DBColumn> getColumns();

    /**
     * One of the entity's tables; getJoin is null when it is the primary one.
     */
    DBTableInfo getTableInfo();

    /** The join from the entity's primary table to the field's table, or null for the primary table. */
    SQLJoin getJoin();

    String[] getSortColumnNames(boolean isAscending);

    /**
     * Read together with getSortColumnNames for the same direction: one flag per column name.
     */
    boolean[] getSortColumnsAscDesc(boolean isAscending);

    /** Reads and writes the field's values in its columns. */
    DBValueHandler<?> getValueHandler();

    /** One database column of a field. */
    interface DBColumn {

        String getColumnName();

        int getJdbcType();

        DBDatabaseInfo.ColumnSQLType getColumnType();

        int getLength();

        String getDefaultValue();

        /** True or false when known whether an Oracle Text index is on the column, else null. */
        Boolean isOracleTextIndex();

        /** The column's type definition, e.g. VARCHAR(200), or null when no pattern is known. */
        String columnDefinition();

        boolean isColumnValid();

        boolean isColumnInitialized();

        /** Takes the column's new state from the catalogue; a null newInfo means the column is gone. */
        void handleUpdateColInfo(DBColInfo oldInfo, DBColInfo newInfo);
    }
}
