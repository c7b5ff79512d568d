/*
 * Maps a data type id to a factory for its single-column data type and to the definitions a new
 * column of it may use. Each instance holds a localized name, the Java class of field values and a
 * convertor. ColumnHandler reads and writes the one column: it calls fromColumn on each non-null
 * value read, and toColumn on each converted value written. Subclasses override those two hooks
 * where the JDBC value differs from the field value, as for CLOBs, BLOBs, booleans in number
 * columns, dates and text arrays.
 */
package com.beldetia.dif.db.api.field;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.impl.db.convert.Convertors;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.openide.util.NbBundle;
import org.springframework.jdbc.core.RowMapper;

/**
 * The data types of standard database fields, one column each, named by the part after '#' of
 * the field type: IJC_Default_Implementation_v1_DBIntegerImpl and the others below. A text array
 * is stored as its items, one a line.
 */
public abstract class DBStandardDataType extends DBFieldDataTypeAbstractImpl {

    /**
     * Each id is PREFIX plus a short name, and both maps use the same ids as keys.
     */
    private static final String PREFIX = "IJC_Default_Implementation_v1_";
    /** The data types by their id, each with the column definitions a new column may take. */
    private static final Map<String, Function<String[], DBStandardDataType>> TYPES =
            ImmutableMap.<String, Function<String[], DBStandardDataType>>builder()
            .put(PREFIX + "DBIntegerImpl", DBIntegerImpl::new)
            .put(PREFIX + "DBFloatField", DBFloatField::new)
            .put(PREFIX + "DBTextImpl", c -> new DBTextImpl(c, "DBTextImpl"))
            .put(PREFIX + "DBURLImpl", c -> new DBTextImpl(c, "DBURLImpl"))
            .put(PREFIX + "DBDynamicURLField", c -> new DBTextImpl(c, "DBDynamicURLField"))
            .put(PREFIX + "DBBooleanImpl", DBBooleanImpl::new)
            .put(PREFIX + "DBDateImpl", DBDateImpl::new)
            .put(PREFIX + "DBBinaryImpl", DBBinaryImpl::new)
            .put(PREFIX + "DBTextArrayImpl", DBTextArrayImpl::new)
            .build();
    /**
     * The keys match TYPES; the first definition in each array is the default for a new column,
     * and getNativeTypes resolves each string against the database.
     */
    private static final Map<String, String[]> COLUMN_DEFINITIONS = ImmutableMap.<String, String[]>builder()
            .put(PREFIX + "DBIntegerImpl", new String[]{"INTEGER", "BIGINT", "SMALLINT"})
            .put(PREFIX + "DBFloatField", new String[]{"DOUBLE", "REAL", "DECIMAL(20,6)"})
            .put(PREFIX + "DBTextImpl", new String[]{"VARCHAR(200)", "CLOB(1048576)", "LONG VARCHAR"})
            .put(PREFIX + "DBURLImpl", new String[]{"VARCHAR(1000)"})
            .put(PREFIX + "DBDynamicURLField", new String[]{"VARCHAR(1000)"})
            .put(PREFIX + "DBBooleanImpl", new String[]{"BOOLEAN", "SMALLINT"})
            .put(PREFIX + "DBDateImpl", new String[]{"DATE", "TIMESTAMP"})
            .put(PREFIX + "DBBinaryImpl", new String[]{"BLOB(16777216)"})
            .put(PREFIX + "DBTextArrayImpl", new String[]{"CLOB(1048576)", "VARCHAR(4000)"})
            .build();

    private final String dataTypeName;
    private final Class<?> fieldClass;

    DBStandardDataType(String[] columnNames, String nameKey, Class<?> fieldClass, DFDataConvertor convertor) {
        super(columnNames);
        // The name is looked up in this class's bundle by nameKey, so the three text ids share
        // DBTextImpl but show different names.
        this.dataTypeName = NbBundle.getMessage(DBStandardDataType.class, nameKey);
        this.fieldClass = fieldClass;
        setConvertor(convertor);
    }

    /** The data type of the id after '#' in a field type, or null for an id not known here. */
    public static DBStandardDataType create(String dataType, String[] columnNames) {
        Function<String[], DBStandardDataType> factory = TYPES.get(dataType);
        // An unknown id gives null rather than an exception; DBFieldImpl turns that null into an
        // IllegalArgumentException.
        return factory == null ? null : factory.apply(columnNames);
    }

    /** The data type ids of the standard fields. */
    public static Iterable<String> getDataTypes() {
        // ImmutableMap keeps insertion order, so the ids come integer first and text array last,
        // which is the order in which the new types are offered.
        return TYPES.keySet();
    }

    /** The native types a new column of the data type may take in the database, the default first. */
    public static DBDatabaseInfo.NativeType[] getNativeTypes(String dataType, DBDatabaseInfo dbInfo) {
        // The id must be a key of COLUMN_DEFINITIONS; for any other id the lookup is null and
        // reading its length throws NullPointerException.
        String[] definitions = COLUMN_DEFINITIONS.get(dataType);
        DBDatabaseInfo.NativeType[] types = new DBDatabaseInfo.NativeType[definitions.length];
        for (int i = 0; i < types.length; i++) {
            // Order is kept, so types[0] is the default; for example, DBFloatField resolves
            // DOUBLE, REAL and DECIMAL(20,6) in that order.
            types[i] = dbInfo.nativeType(definitions[i]);
        }
        return types;
    }

    @Override
    public String getDataTypeName() {
        return dataTypeName;
    }

    @Override
    public Class getFieldClass() {
        return fieldClass;
    }

    /** The field value of the value read from the column, not null. */
    Object fromColumn(Object value) throws SQLException {
        // By default, the convertor set in the constructor turns the JDBC value into the field
        // class.
        return convert(value);
    }

    /** The text of a text column's value. */
    static String text(Object value) throws SQLException {
        // Clob positions start at 1, so this reads the whole content; any other value gives its
        // toString.
        return value instanceof Clob c ? c.getSubString(1, (int) c.length()) : value.toString();
    }

    /** The value to write into the column, not null. */
    Object toColumn(Object value) {
        return value;
    }

    @Override
    protected DBValueHandler createValueHandler(String[] names, int[] jdbcTypes,
            DBDatabaseInfo.ColumnSQLType[] sqlTypes, Class fieldClass, Class[] columnClasses, DBDatabaseInfo dbInfo) {
        // Only the first column's name and types are used, since every standard type has exactly
        // one column.
        return new ColumnHandler(names[0], jdbcTypes[0], sqlTypes[0]);
    }

    /** Reads and writes the value of the field's single column, converted to the field's class. */
    private final class ColumnHandler implements DBValueHandler<Object> {

        private final String name;
        private final int jdbcType;
        private final DBDatabaseInfo.ColumnSQLType sqlType;

        ColumnHandler(String name, int jdbcType, DBDatabaseInfo.ColumnSQLType sqlType) {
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
                // The column is read by name, and SQL NULL stays null without reaching fromColumn,
                // so overrides may assume a non-null value.
                Object value = rs.getObject(name);
                return value == null ? null : fromColumn(value);
            };
        }

        @Override
        public void bindVariable(PreparedStatement stmt, Object value, int[] indexes) throws SQLException {
            if (value == null) {
                // A null value is bound as SQL NULL of the column's JDBC type.
                stmt.setNull(indexes[0], jdbcType);
            } else {
                // with the column's scale, which a DECIMAL value keeps (without it JDBC takes 0)
                stmt.setObject(indexes[0], toColumn(convert(value)), jdbcType,
                        ((DBColumnImpl) getColumns().get(0)).getScale());
            }
        }

        @Override
        public Object assembleValue(Object[] columnValues) {
            // Unlike the row mapper, this applies only the convertor and never calls fromColumn.
            return convert(columnValues[0]);
        }

        @Override
        public Object[] dissasembleValue(Object value) {
            // The value is first converted to the field class and then to its column form; null
            // stays null.
            return new Object[]{value == null ? null : toColumn(convert(value))};
        }

        @Override
        public Class<?> getAssembledValueClass() {
            return fieldClass;
        }

        @Override
        public Class<?>[] getDisassembledValuesClasses() {
            // Overrides of getColumnClasses apply here too, such as String for the structure type.
            return getColumnClasses();
        }
    }

    private static final class DBIntegerImpl extends DBStandardDataType implements DFFieldIntegerCapability {

        DBIntegerImpl(String[] columnNames) {
            super(columnNames, "DBIntegerImpl", Integer.class, Convertors.INTEGER);
        }
    }

    /** Float or Double values, as {@link DFFieldFloatCapability#SINGLE_PRECISION} says. */
    private static final class DBFloatField extends DBStandardDataType implements DFFieldFloatCapability {

        DBFloatField(String[] columnNames) {
            // SINGLE_PRECISION, from DFFieldFloatCapability, picks the class and the convertor
            // together: Float with FLOAT, or Double with DOUBLE.
            super(columnNames, "DBFloatField", SINGLE_PRECISION ? Float.class : Double.class,
                    SINGLE_PRECISION ? Convertors.FLOAT : Convertors.DOUBLE);
        }
    }

    private static final class DBTextImpl extends DBStandardDataType implements DFFieldTextCapability {

        DBTextImpl(String[] columnNames, String nameKey) {
            super(columnNames, nameKey, String.class, Convertors.TO_STRING);
        }

        @Override
        Object fromColumn(Object value) throws SQLException {
            // Both CLOB and VARCHAR values become a String through text, without the convertor.
            return text(value);
        }
    }

    /** Booleans, in a boolean or in a number column (1 and 0). */
    private static final class DBBooleanImpl extends DBStandardDataType implements DFFieldBooleanCapability {

        DBBooleanImpl(String[] columnNames) {
            super(columnNames, "DBBooleanImpl", Boolean.class, Convertors.BOOLEAN);
        }

        @Override
        Object toColumn(Object value) {
            // This groups as cond ? value : ((Boolean) value ? 1 : 0), so a BOOLEAN column gets
            // the Boolean itself and any other column gets 1 for true and 0 for false.
            return getColumns().get(0).getColumnType() == DBDatabaseInfo.ColumnSQLType.BOOLEAN
                    ? value : (Boolean) value ? 1 : 0;
        }
    }

    /** Dates, with the time of day when the column holds one. */
    private static final class DBDateImpl extends DBStandardDataType implements DFFieldDateCapability {

        DBDateImpl(String[] columnNames) {
            super(columnNames, "DBDateImpl", Date.class, Convertors.DATE);
        }

        @Override
        public boolean isDateTime() {
            // Only TIMESTAMP columns keep the time of day; DATE and any other JDBC type count as
            // date only.
            return getColumns().get(0).getJdbcType() == Types.TIMESTAMP;
        }

        @Override
        Object toColumn(Object value) {
            // Both keep the Date's milliseconds; a Timestamp goes to a TIMESTAMP column and a
            // java.sql.Date to any other column.
            return isDateTime() ? new Timestamp(((Date) value).getTime()) : new java.sql.Date(((Date) value).getTime());
        }
    }

    private static final class DBBinaryImpl extends DBStandardDataType implements DFFieldBinaryCapability {

        DBBinaryImpl(String[] columnNames) {
            super(columnNames, "DBBinaryImpl", byte[].class, Convertors.BINARY);
        }

        @Override
        Object fromColumn(Object value) throws SQLException {
            // A BLOB is read whole from position 1; any other value, such as a byte array, passes
            // through unchanged.
            return value instanceof Blob b ? b.getBytes(1, (int) b.length()) : value;
        }
    }

    private static final class DBTextArrayImpl extends DBStandardDataType implements DFFieldTextArrayCapability {

        DBTextArrayImpl(String[] columnNames) {
            super(columnNames, "DBTextArrayImpl", String[].class, Convertors.TEXT_ARRAY);
        }

        @Override
        Object fromColumn(Object value) throws SQLException {
            String text = text(value);
            // Empty text gives no items; for example, "a\nb" gives {"a", "b"}.
            List<String> items = text.isEmpty() ? List.of() : Splitter.on('\n').splitToList(text);
            return items.toArray(new String[items.size()]);
        }

        @Override
        Object toColumn(Object value) {
            // Null items become empty lines: {"a", null, "b"} is written as "a\n\nb" and read back
            // as {"a", "", "b"}, while an empty array is written as "".
            return Joiner.on('\n').useForNull("").join((String[]) value);
        }
    }
}
