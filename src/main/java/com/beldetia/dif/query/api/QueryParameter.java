package com.beldetia.dif.query.api;

import java.io.Serializable;
import java.sql.Types;

/**
 * A named parameter of an SQL query, with its SQL type (java.sql.Types) and value.
 */
public final class QueryParameter {

    private final String name;
    /**
     * Value and SQL type can change after construction; the name cannot.
     */
    private Serializable value;
    /**
     * A java.sql.Types constant. It is not validated, so any int is accepted.
     */
    private int sqlType;

    /**
     * A parameter without value; its type is {@link Types#OTHER} until set.
     */
    public QueryParameter(String name) {
        this(name, null, Types.OTHER);
    }

    public QueryParameter(String name, Serializable value, int sqlType) {
        this.name = name;
        this.value = value;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public Serializable getValue() {
        return value;
    }

    public void setValue(Serializable value) {
        this.value = value;
    }

    public int getSqlType() {
        return sqlType;
    }

    public void setSqlType(int sqlType) {
        this.sqlType = sqlType;
    }

    @Override
    public String toString() {
        // A null value prints as "null".
        return "QueryParameter[" + name + " = " + value + ", type " + sqlType + "]";
    }
}
