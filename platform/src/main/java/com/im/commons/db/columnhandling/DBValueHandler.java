package com.im.commons.db.columnhandling;

import com.im.commons.db.ddl.DBDatabaseInfo;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Reads and writes the value of a field that is stored in one or more columns.
 *
 * @param <T> the class of the field value
 */
public interface DBValueHandler<T> {

    String[] getColumnNames();

    /**
     * Each entry is a java.sql.Types constant.
     */
    int[] getColumnJdbcTypes();

    DBDatabaseInfo.ColumnSQLType[] getColumnTypes();

    /** Maps a row holding the columns (by name) to the field value. */
    RowMapper<T> createRowMapper();

    /** Binds the column values of the value to the statement parameters at the indexes. */
    void bindVariable(PreparedStatement stmt, T value, int[] indexes) throws SQLException;

    /** The field value of the column values. */
    T assembleValue(Object[] columnValues);

    /** The column values of the field value. */
    Object[] dissasembleValue(T value);

    Class<?> getAssembledValueClass();

    Class<?>[] getDisassembledValuesClasses();
}
