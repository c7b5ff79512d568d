package com.im.commons.db.dml;

import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;
import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Writes identifiers, table and column references, literals and parameter references in the
 * SQL of one database. Plain identifiers stay unquoted (so the database folds their case), others
 * are quoted.
 */
public final class TermEncoder {

    /** Most values one IN list holds; longer lists are split. */
    private static final int MAX_ELEMENTS_IN_LIST = 1000;
    /**
     * A letter followed by letters, digits or underscores. Anything else, e.g. "my col" or "1x",
     * is quoted.
     */
    private static final Pattern PLAIN_IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

    private final DBDatabaseInfo dbInfo;

    public TermEncoder(DBDatabaseInfo dbInfo) {
        this.dbInfo = Preconditions.checkNotNull(dbInfo, "dbInfo");
    }

    public String encodeIdentifier(String identifier) {
        if (PLAIN_IDENTIFIER.matcher(identifier).matches()) {
            return identifier;
        }
        // Embedded quotes are doubled: my"col becomes "my""col".
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    public String encodeTableRef(SchemaQualifiedName table) {
        String ref = encodeIdentifier(table.getTable());
        // Without a schema this gives just T; otherwise S.T, with each part encoded separately.
        return table.getSchema() == null ? ref : encodeIdentifier(table.getSchema()) + '.' + ref;
    }

    public String encodeTableColumnRef(SchemaQualifiedName table, String column) {
        return encodeTableRef(table) + '.' + encodeIdentifier(column);
    }

    /** A named parameter reference, bound later by name. */
    public String encodeParamReference(String name, int sqlType) {
        // Writes e.g. ":id"; the type does not change the text.
        return ':' + name;
    }

    /**
     * A value as an SQL literal for a column of the JDBC type: numbers plain, booleans as
     * TRUE/FALSE or 1/0, dates in JDBC escape syntax, bytes as X'..', other values as quoted text.
     */
    public String encodeLiteral(Object value, int sqlType) {
        if (value == null) {
            // Checked first, so null becomes NULL for every type.
            return "NULL";
        }
        // Checked before the numeric case. So true for an INTEGER column gives "1", and the text
        // "true" for a BOOLEAN column gives "TRUE". Any other text parses as false.
        if (value instanceof Boolean || sqlType == Types.BOOLEAN) {
            boolean b = value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString());
            return sqlType == Types.BOOLEAN ? String.valueOf(b).toUpperCase() : (b ? "1" : "0");
        }
        if (value instanceof Number || isNumeric(sqlType)) {
            // Goes through BigDecimal, so 1.0E10 becomes "10000000000". Text that is not a number
            // throws NumberFormatException.
            return new BigDecimal(value.toString().trim()).toPlainString();
        }
        if (value instanceof Date date) {
            // SimpleDateFormat is not thread-safe, so a new one is made per call. It formats in
            // the JVM's default time zone.
            switch (sqlType) {
                case Types.DATE:
                    return "{d '" + new SimpleDateFormat("yyyy-MM-dd").format(date) + "'}";
                case Types.TIME:
                    return "{t '" + new SimpleDateFormat("HH:mm:ss").format(date) + "'}";
                default:
                    return "{ts '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date) + "'}";
            }
        }
        if (value instanceof byte[] bytes) {
            // Upper-case hex: bytes 0x01, 0xAB give X'01AB'.
            return "X'" + BaseEncoding.base16().encode(bytes) + "'";
        }
        // Single quotes are doubled, so it's becomes 'it''s'.
        return "'" + value.toString().replace("'", "''") + "'";
    }

    private static boolean isNumeric(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            case Types.DECIMAL: case Types.NUMERIC: case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
                return true;
            default:
                return false;
        }
    }

    public int getMaxElementsInList() {
        // IN lists are split at this size.
        return MAX_ELEMENTS_IN_LIST;
    }

    /**
     * True if the driver reads LOB values with the row, so no special select is needed for them;
     * Oracle's driver does not.
     */
    public boolean isLobPrefetched() {
        // Only Oracle's driver is treated as not prefetching LOBs.
        return dbInfo.getDBType() != DBType.ORACLE;
    }
}
