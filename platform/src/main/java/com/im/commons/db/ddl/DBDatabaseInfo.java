package com.im.commons.db.ddl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.im.commons.db.DBType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the back end must know about one database: its type, identifier limits, unsupported
 * operations and the native column types it offers.
 */
public class DBDatabaseInfo {

    /** Operations that some databases lack. */
    public enum DatabaseOperation {
        /**
         * These are reported by getUnsupportedDatabaseOperations.
         */
        SEQUENCES, AUTOINCREMENT, REBUILD_INDEX, RENAME_COLUMN,
        SELECT_DISTINCT_WITH_ORDER_BY_WHEN_COLUMN_NOT_AMONG_SELECT_COLS
    }

    /** Kind of entity id a column type can hold. */
    public enum PKType {
        INTEGER, TEXT, UNSUPPORTED
    }

    /** Whether the length of a column of a type may be changed. */
    public enum ResizingSupported {
        /**
         * UNKNOWN is given to types found in no list of this database.
         */
        NOT_ALLOWED, INCREASE_ONLY, UNKNOWN
    }

    /** Native column type names of the supported databases. */
    public enum ColumnSQLType {
        INT, INT_UNSIGNED, INTEGER, INT2, INT4, INT8, SMALLINT, SMALLINT_UNSIGNED, TINYINT,
        TINYINT_UNSIGNED, MEDIUMINT, MEDIUMINT_UNSIGNED, BIGINT, BIGINT_UNSIGNED, SERIAL,
        NUMBER, NUMERIC, DECIMAL, DECIMAL_UNSIGNED, DOUBLE, DOUBLE_UNSIGNED, FLOAT, FLOAT_UNSIGNED,
        REAL, REAL_UNSIGNED, BINARY_DOUBLE, BINARY_FLOAT, FLOAT4, FLOAT8, BIT, BOOL, BOOLEAN,
        CHAR, NCHAR, VARCHAR, VARCHAR2, NVARCHAR, NVARCHAR2, BPCHAR, LONGVARCHAR, CLOB, TEXT,
        TINYTEXT, MEDIUMTEXT, LONGTEXT, ROWID, BINARY, VARBINARY, LONGVARBINARY, RAW, BLOB,
        TINYBLOB, MEDIUMBLOB, LONGBLOB, BYTEA, DATE, DATETIME, TIME, TIMESTAMP;

        /**
         * Integer and decimal types hold integer ids, character types text ids.
         */
        public PKType getPrimaryKeyType() {
            // Decimal types count as integer ids too, so NUMBER(10) can hold a numeric key.
            // Floating, binary, LOB and date types cannot be keys.
            switch (this) {
                case INT: case INT_UNSIGNED: case INTEGER: case INT2: case INT4: case INT8:
                case SMALLINT: case SMALLINT_UNSIGNED: case TINYINT: case TINYINT_UNSIGNED:
                case MEDIUMINT: case MEDIUMINT_UNSIGNED: case BIGINT: case BIGINT_UNSIGNED:
                case SERIAL: case NUMBER: case NUMERIC: case DECIMAL: case DECIMAL_UNSIGNED:
                    return PKType.INTEGER;
                case CHAR: case NCHAR: case VARCHAR: case VARCHAR2: case NVARCHAR: case NVARCHAR2:
                case BPCHAR: case ROWID:
                    return PKType.TEXT;
                default:
                    return PKType.UNSUPPORTED;
            }
        }

        /**
         * Finds the type of a native type name such as "VARCHAR(20)", "LONG VARCHAR",
         * "INT UNSIGNED" or "VARCHAR () FOR BIT DATA"; null when the name is null or unknown.
         */
        public static ColumnSQLType findByName(String nativeType) {
            if (nativeType == null) {
                return null;
            }
            // Lengths in parentheses become spaces and runs of spaces are collapsed: "varchar(20)"
            // becomes "VARCHAR", "DOUBLE PRECISION" becomes "DOUBLE".
            String n = nativeType.toUpperCase(Locale.ROOT).replaceAll("\\([^)]*\\)", " ").trim()
                    .replaceAll("\\s+", " ").replace("DOUBLE PRECISION", "DOUBLE");
            // This is Derby's binary spelling. "CHAR FOR BIT DATA" maps to BINARY, "VARCHAR FOR
            // BIT DATA" to VARBINARY and "LONG VARCHAR FOR BIT DATA" to LONGVARBINARY. The CHAR
            // check cannot catch VARCHAR, which starts with V.
            if (n.endsWith(" FOR BIT DATA")) {
                n = n.startsWith("CHAR") ? "BINARY" : n.startsWith("VARCHAR") ? "VARBINARY" : "LONGVARBINARY";
            }
            // " UNSIGNED" must be turned into "_UNSIGNED" before spaces are dropped: "INT
            // UNSIGNED" becomes INT_UNSIGNED, "LONG VARCHAR" becomes LONGVARCHAR.
            n = n.replace(" UNSIGNED", "_UNSIGNED").replace(" ", "");
            try {
                return valueOf(n);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /**
     * A native column type with its length and scale: the name the database reports, a
     * MessageFormat pattern for its definition ({0} length, {1} scale) and the allowed ranges.
     * Instances are immutable.
     */
    public static final class NativeType implements Serializable {

        /**
         * Name compared ignoring case; may be any text for types found in no list.
         */
        private final String nativeType;
        private final int jdbcType;
        private final String format;
        private final Integer minLength, maxLength, minScale, maxScale;
        private final ResizingSupported resizing;
        private final int length, scale;
        /**
         * These flags tell an explicit length or scale from the zero default; they take part in
         * equals.
         */
        private final boolean lengthSpecified, scaleSpecified;

        NativeType(String nativeType, int jdbcType, String format, Integer minLength, Integer maxLength,
                Integer minScale, Integer maxScale, ResizingSupported resizing) {
            // Length and scale start at 0 and unspecified.
            this(nativeType, jdbcType, format, minLength, maxLength, minScale, maxScale, resizing, 0, 0, false, false);
        }

        private NativeType(String nativeType, int jdbcType, String format, Integer minLength, Integer maxLength,
                Integer minScale, Integer maxScale, ResizingSupported resizing,
                int length, int scale, boolean lengthSpecified, boolean scaleSpecified) {
            this.nativeType = nativeType;
            this.jdbcType = jdbcType;
            this.format = format;
            this.minLength = minLength;
            this.maxLength = maxLength;
            this.minScale = minScale;
            this.maxScale = maxScale;
            this.resizing = resizing;
            this.length = length;
            this.scale = scale;
            this.lengthSpecified = lengthSpecified;
            this.scaleSpecified = scaleSpecified;
        }

        /** The type name as the database reports it. */
        public String getNativeType() {
            return nativeType;
        }

        public ColumnSQLType getColumnType() {
            return ColumnSQLType.findByName(nativeType);
        }

        public int getJdbcType() {
            return jdbcType;
        }

        /** The definition pattern, {0} standing for the length and {1} for the scale. */
        public String getDefinitionFormat() {
            return format;
        }

        /** The column definition, e.g. "VARCHAR(100)". */
        public String columnDefinition() {
            // The numbers are passed as strings because MessageFormat would group an Integer
            // argument, writing 32672 as "32,672" in many locales.
            return MessageFormat.format(format, "" + length, "" + scale);
        }

        /** True if the type takes a length. */
        public boolean hasLength() {
            // A type whose format is just its name, as for simple and unknown types, takes no
            // length.
            return format.contains("{0}");
        }

        /** True if the type takes a scale. */
        public boolean hasScale() {
            return format.contains("{1}");
        }

        /** True if a length was given explicitly. */
        public boolean isLengthSpecified() {
            return lengthSpecified;
        }

        /** True if a scale was given explicitly. */
        public boolean isScaleSpecified() {
            return scaleSpecified;
        }

        public int getLength() {
            return length;
        }

        public int getScale() {
            return scale;
        }

        public Integer getMinAllowedLength() {
            return minLength;
        }

        public Integer getMaxAllowedLength() {
            return maxLength;
        }

        public Integer getMinAllowedScale() {
            return minScale;
        }

        public Integer getMaxAllowedScale() {
            return maxScale;
        }

        public ResizingSupported getResizingSupported() {
            return resizing;
        }

        /** This type with the given length. */
        public NativeType reSize(int newLength) {
            // Returns a copy, since instances are immutable. The new length is not checked against
            // the allowed range.
            return new NativeType(nativeType, jdbcType, format, minLength, maxLength, minScale, maxScale,
                    resizing, newLength, scale, true, scaleSpecified);
        }

        /** This type with the given scale. */
        public NativeType reScale(int newScale) {
            return new NativeType(nativeType, jdbcType, format, minLength, maxLength, minScale, maxScale,
                    resizing, length, newScale, lengthSpecified, true);
        }

        @Override
        public boolean equals(Object o) {
            // Two types differing only in whether a length was specified are not equal, even with
            // the same numbers.
            return o instanceof NativeType n && nativeType.equalsIgnoreCase(n.nativeType)
                    && length == n.length && scale == n.scale
                    && lengthSpecified == n.lengthSpecified && scaleSpecified == n.scaleSpecified;
        }

        @Override
        public int hashCode() {
            // The name is upper-cased to stay consistent with the case-insensitive equals. The
            // flags are left out, which only makes the hash coarser.
            return Objects.hash(nativeType.toUpperCase(Locale.ROOT), length, scale);
        }

        @Override
        public String toString() {
            return columnDefinition();
        }
    }

    /**
     * This matches "(10,2)", "( 16 )" and "()". Group 1 is the length and may be empty; group 2 is
     * the optional scale.
     */
    private static final Pattern DEFINITION = Pattern.compile("\\(\\s*(\\d*)\\s*(?:,\\s*(\\d+)\\s*)?\\)");
    /**
     * The largest length a LOB column may declare, 2147483647.
     */
    private static final int MAX_LOB = Integer.MAX_VALUE;
    /**
     * Only Derby has a list; for other databases every type comes from the fallback in find.
     */
    private static final List<NativeType> DERBY_TYPES = ImmutableList.of(
            simple("SMALLINT", Types.SMALLINT), simple("INTEGER", Types.INTEGER), simple("BIGINT", Types.BIGINT),
            new NativeType("DECIMAL", Types.DECIMAL, "DECIMAL({0},{1})", 1, 31, 0, 31, ResizingSupported.NOT_ALLOWED),
            new NativeType("NUMERIC", Types.NUMERIC, "NUMERIC({0},{1})", 1, 31, 0, 31, ResizingSupported.NOT_ALLOWED),
            simple("REAL", Types.REAL), simple("DOUBLE", Types.DOUBLE),
            new NativeType("VARCHAR", Types.VARCHAR, "VARCHAR({0})", 1, 32672, null, null, ResizingSupported.INCREASE_ONLY),
            new NativeType("CHAR", Types.CHAR, "CHAR({0})", 1, 254, null, null, ResizingSupported.NOT_ALLOWED),
            simple("LONG VARCHAR", Types.LONGVARCHAR),
            new NativeType("CLOB", Types.CLOB, "CLOB({0})", 1, MAX_LOB, null, null, ResizingSupported.INCREASE_ONLY),
            new NativeType("VARCHAR () FOR BIT DATA", Types.VARBINARY, "VARCHAR ({0}) FOR BIT DATA", 1, 32672, null, null,
                    ResizingSupported.INCREASE_ONLY),
            new NativeType("CHAR () FOR BIT DATA", Types.BINARY, "CHAR ({0}) FOR BIT DATA", 1, 254, null, null,
                    ResizingSupported.NOT_ALLOWED),
            simple("LONG VARCHAR FOR BIT DATA", Types.LONGVARBINARY),
            new NativeType("BLOB", Types.BLOB, "BLOB({0})", 1, MAX_LOB, null, null, ResizingSupported.INCREASE_ONLY),
            simple("DATE", Types.DATE), simple("TIME", Types.TIME), simple("TIMESTAMP", Types.TIMESTAMP),
            simple("BOOLEAN", Types.BOOLEAN));

    private final DBType dbType;
    /**
     * Stored as given; may be null.
     */
    private final String jchemCartServerJChemVersion;

    /**
     * @param dbType the database type
     * @param jchemCartServerJChemVersion version of the JChem cartridge server, null if there is none
     */
    public DBDatabaseInfo(DBType dbType, String jchemCartServerJChemVersion) {
        this.dbType = Preconditions.checkNotNull(dbType, "dbType");
        this.jchemCartServerJChemVersion = jchemCartServerJChemVersion;
    }

    private static NativeType simple(String name, int jdbcType) {
        return new NativeType(name, jdbcType, name, null, null, null, null, ResizingSupported.NOT_ALLOWED);
    }

    public DBType getDBType() {
        return dbType;
    }

    public String getJChemCartServerJChemVersion() {
        return jchemCartServerJChemVersion;
    }

    public int getMaxTableNameLength() {
        return dbType.getMaxTableNameLength();
    }

    public int getMaxColumnNameLength() {
        // Column and index names share the table name limit of the type.
        return dbType.getMaxTableNameLength();
    }

    public int getMaxIndexNameLength() {
        return dbType.getMaxTableNameLength();
    }

    /** MySQL has databases instead of schemas. */
    public boolean isSupportsSchemas() {
        return dbType != DBType.MYSQL;
    }

    /** Derby adds a NOT NULL column only with a non-null default. */
    public boolean requiresNotNullDefault() {
        return dbType == DBType.DERBY;
    }

    public Set<DatabaseOperation> getUnsupportedDatabaseOperations() {
        // SQL Server and PostgreSQL fall to the default. Every returned set is unmodifiable.
        switch (dbType) {
            case ORACLE:
                return Collections.unmodifiableSet(EnumSet.of(DatabaseOperation.AUTOINCREMENT,
                        DatabaseOperation.SELECT_DISTINCT_WITH_ORDER_BY_WHEN_COLUMN_NOT_AMONG_SELECT_COLS));
            case MYSQL:
                return Collections.unmodifiableSet(EnumSet.of(DatabaseOperation.SEQUENCES, DatabaseOperation.REBUILD_INDEX));
            case DERBY:
                return Collections.unmodifiableSet(EnumSet.of(
                        DatabaseOperation.SELECT_DISTINCT_WITH_ORDER_BY_WHEN_COLUMN_NOT_AMONG_SELECT_COLS));
            default:
                return Collections.unmodifiableSet(EnumSet.of(
                        DatabaseOperation.SELECT_DISTINCT_WITH_ORDER_BY_WHEN_COLUMN_NOT_AMONG_SELECT_COLS));
        }
    }

    private List<NativeType> nativeTypes() {
        // This is the same immutable list on each call, and empty for every database but Derby.
        return dbType == DBType.DERBY ? DERBY_TYPES : Collections.<NativeType>emptyList();
    }

    /**
     * The native types for a JDBC type name (such as "VARCHAR" or "INTEGER") or a native type
     * name, without length or scale; the array is new on each call.
     */
    public NativeType[] availableNativeTypesForColumnType(String columnType) {
        Integer jdbcType = null;
        try {
            // "INTEGER" gives Types.INTEGER. A name JDBCType does not know, such as "VARCHAR2",
            // leaves jdbcType null, so only the name test can match.
            jdbcType = JDBCType.valueOf(columnType.toUpperCase(Locale.ROOT)).getVendorTypeNumber();
        } catch (IllegalArgumentException e) {
            // not a JDBC type name, matched by native name only
        }
        List<NativeType> result = new ArrayList<>();
        for (NativeType nt : nativeTypes()) {
            // One test per type, so a type matching both by JDBC code and by name is added once.
            if (Objects.equals(jdbcType, nt.getJdbcType()) || nt.getNativeType().equalsIgnoreCase(columnType)) {
                result.add(nt);
            }
        }
        return result.toArray(new NativeType[result.size()]);
    }

    /**
     * The native type of a definition such as "DECIMAL(10,2)", "INTEGER" or "VARCHAR (16) FOR
     * BIT DATA"; a length or scale in the definition counts as specified. A type this database
     * does not list is still returned, with a null column type if its name is unknown.
     */
    public NativeType nativeType(String definition) {
        Matcher m = DEFINITION.matcher(definition);
        // The first length group is replaced with "()". "DECIMAL(10,2)" becomes "DECIMAL()", which
        // is trimmed to "DECIMAL". "VARCHAR (16) FOR BIT DATA" becomes "VARCHAR () FOR BIT DATA",
        // the name in the Derby list.
        String name = m.replaceFirst("()").trim();
        if (name.endsWith("()")) {
            name = name.substring(0, name.length() - 2).trim();
        }
        // Unknown names get Types.OTHER here, as no JDBC type is given.
        NativeType nt = find(name, Types.OTHER);
        // replaceFirst used the matcher, so it is reset before the groups are read again.
        if (m.reset().find()) {
            // With "()" the length stays unspecified; "DECIMAL(10,2)" gives length 10 and scale 2,
            // both specified.
            if (!m.group(1).isEmpty()) {
                nt = nt.reSize(Integer.parseInt(m.group(1)));
            }
            if (m.group(2) != null) {
                nt = nt.reScale(Integer.parseInt(m.group(2)));
            }
        }
        return nt;
    }

    /**
     * The native type of a column as the JDBC metadata describes it; the length counts as
     * specified when the type takes one and it is positive, the scale whenever the type takes one.
     */
    public NativeType nativeType(int jdbcType, String nativeTypeName, int length, int scale) {
        NativeType nt = find(nativeTypeName, jdbcType);
        // A zero or negative length from the metadata leaves the length unspecified.
        if (nt.hasLength() && length > 0) {
            nt = nt.reSize(length);
        }
        // The scale is always marked specified when the type takes one, even when it is 0.
        return nt.hasScale() ? nt.reScale(scale) : nt;
    }

    /**
     * The name is matched ignoring case; the jdbcType argument is used only for the fallback.
     */
    private NativeType find(String name, int jdbcType) {
        for (NativeType nt : nativeTypes()) {
            if (nt.getNativeType().equalsIgnoreCase(name)) {
                return nt;
            }
        }
        // The fallback keeps the name as its format, so it takes no length or scale, and its
        // resizing is UNKNOWN.
        return new NativeType(name, jdbcType, name, null, null, null, null, ResizingSupported.UNKNOWN);
    }

    /**
     * Writes a value, given as text, as an SQL literal for a column default: text and dates
     * quoted, numbers checked and written plainly, booleans as TRUE/FALSE or 1/0 by the column
     * type. Null stays null (no default).
     */
    public String convertAndWriteVariable(String className, ColumnSQLType columnType, String value) {
        if (value == null) {
            return null;
        }
        if (Boolean.class.getName().equals(className)) {
            // Only "true" in any case or "1" is true: "yes" gives false.
            boolean b = Boolean.parseBoolean(value.trim()) || "1".equals(value.trim());
            // Only BOOLEAN and BOOL columns get TRUE/FALSE; any other column type gets 1/0.
            if (columnType == ColumnSQLType.BOOLEAN || columnType == ColumnSQLType.BOOL) {
                return b ? "TRUE" : "FALSE";
            }
            return b ? "1" : "0";
        }
        try {
            // Class.forName needs the fully qualified name, such as "java.lang.Integer".
            if (Number.class.isAssignableFrom(Class.forName(className))) {
                // Text that is not a number throws NumberFormatException here. Exponents are
                // expanded, so "1E+3" is written as "1000".
                return new BigDecimal(value.trim()).toPlainString();
            }
        } catch (ClassNotFoundException e) {
            // not a known class: written as text
        }
        // Quotes are doubled: O'Neil is written as 'O''Neil'.
        return "'" + value.replace("'", "''") + "'";
    }
}
