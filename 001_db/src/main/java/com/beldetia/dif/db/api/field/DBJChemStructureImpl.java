package com.beldetia.dif.db.api.field;

import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.df.impl.db.convert.Convertors;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * The data type of a structure field: a structure as text (SMILES or molfile) in one text column,
 * the structure column of a structure table; its values are {@link MarvinStructure}s.
 */
public final class DBJChemStructureImpl extends DBFieldDataTypeAbstractImpl {

    /** The id of the data type, after '#' in the field type. */
    public static final String TYPE = "IJC_Default_Implementation_v1_DBJChemStructureImpl";

    DBJChemStructureImpl(String[] columnNames) {
        super(columnNames);
        setConvertor(Convertors.STRUCTURE);
    }

    @Override
    public String getDataTypeName() {
        return DBImplPrivateConstants.getFieldTypeDisplayName(TYPE);
    }

    @Override
    public Class getFieldClass() {
        return MarvinStructure.class;
    }

    /** Structures have no order. */
    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    protected DBValueHandler createValueHandler(String[] names, int[] jdbcTypes,
            DBDatabaseInfo.ColumnSQLType[] sqlTypes, Class fieldClass, Class[] columnClasses, DBDatabaseInfo dbInfo) {
        return new StructureHandler(names[0], jdbcTypes[0], sqlTypes[0]);
    }

    /** Reads the text of the column as a structure, and writes a structure's text. */
    private final class StructureHandler implements DBValueHandler<Object> {

        private final String name;
        private final int jdbcType;
        private final DBDatabaseInfo.ColumnSQLType sqlType;

        StructureHandler(String name, int jdbcType, DBDatabaseInfo.ColumnSQLType sqlType) {
            this.name = name;
            this.jdbcType = jdbcType;
            this.sqlType = sqlType;
        }

        @Override
        public String[] getColumnNames() {
            return new String[]{name};
        }

        @Override
        public int[] getColumnJdbcTypes() {
            return new int[]{jdbcType};
        }

        @Override
        public DBDatabaseInfo.ColumnSQLType[] getColumnTypes() {
            return new DBDatabaseInfo.ColumnSQLType[]{sqlType};
        }

        @Override
        public RowMapper<Object> createRowMapper() {
            return (rs, row) -> {
                Object value = rs.getObject(name);
                return value == null ? null
                        : (Object) new MarvinStructure(value instanceof Clob c ? c.getSubString(1, (int) c.length()) : value.toString());
            };
        }

        @Override
        public void bindVariable(PreparedStatement stmt, Object value, int[] indexes) throws SQLException {
            if (value == null) {
                stmt.setNull(indexes[0], jdbcType);
            } else {
                stmt.setString(indexes[0], ((MarvinStructure) convert(value)).getSource());
            }
        }

        @Override
        public Object assembleValue(Object[] columnValues) {
            return convert(columnValues[0]);
        }

        @Override
        public Object[] dissasembleValue(Object value) {
            return new Object[]{value == null ? null : ((MarvinStructure) convert(value)).getSource()};
        }

        @Override
        public Class<?> getAssembledValueClass() {
            return MarvinStructure.class;
        }

        @Override
        public Class<?>[] getDisassembledValuesClasses() {
            return new Class<?>[]{String.class};
        }
    }
}
