package com.im.commons.db;

/**
 * The database products the back end knows, with their identifier limits and preferred fetch size.
 */
public enum DBType {

    /**
     * Oracle allows only 30-character identifiers and gets a smaller fetch size than the others.
     */
    ORACLE("Oracle", 30, 100),
    MYSQL("MySQL", 64, 1000),
    SQLSERVER("SQLServer", 128, 1000),
    POSTGRESQL("PostgreSQL", 63, 1000),
    DERBY("Derby", 128, 1000);

    private final String type;
    private final int maxTableNameLength;
    private final int preferedFetchSize;

    DBType(String type, int maxTableNameLength, int preferedFetchSize) {
        this.type = type;
        this.maxTableNameLength = maxTableNameLength;
        this.preferedFetchSize = preferedFetchSize;
    }

    /**
     * The product name as used in JDBC URLs (compared lower case there).
     */
    public String getType() {
        return type;
    }

    /**
     * Longest table name the database accepts; column and index names share this limit.
     */
    public int getMaxTableNameLength() {
        return maxTableNameLength;
    }

    /**
     * Rows a statement should fetch per round trip.
     */
    public int getPreferedFetchSize() {
        return preferedFetchSize;
    }
}
