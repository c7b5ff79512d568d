package com.im.ijcs.api;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One DDL operation: a kind plus its named arguments, run by the DDL service. The id lets later
 * operations of the same batch refer to this one.
 */
public final class OperationDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The kinds of operation, one per factory method of {@link OperationDefinitionFactory}. */
    public enum Kind {
        ADD_TABLE_SET_STD, ADD_COLUMN, DROP_TABLE_SET, DROP_COLUMN, DROP_FOREIGN_KEY,
        UPDATE_COLUMN_NAME, UPDATE_COLUMN_DEFINITION, UPDATE_COLUMN_NOT_NULL, UPDATE_COLUMN_DEFAULT,
        DROP_SEQUENCE, ADD_INDEX, DROP_INDEX, REBUILD_INDEX, REBUILD_CARTRIDGE_INDEX,
        UPDATE_SCHEMA, ADD_ENTITY, UPDATE_ENTITY, DELETE_ENTITY, PROMOTE_FIELD, UPDATE_FIELD, DELETE_FIELD,
        ADD_RELATIONSHIP, UPDATE_RELATIONSHIP, DELETE_RELATIONSHIP,
        UPDATE_DATA_TREE, DELETE_DATA_TREE, ADD_EDGE, REMOVE_EDGE,
        UPDATE_VIEW, DELETE_VIEW, UPDATE_QUERY, DELETE_QUERY, UPDATE_LIST, DELETE_LIST,
        UPDATE_SCRIPT, DELETE_SCRIPT, UPDATE_PYTHON_SCRIPT, DELETE_PYTHON_SCRIPT,
        UPDATE_EXPORT_TEMPLATE, UPDATE_ITEMS_ORDER, SET_SHARING, ADD_ITEM,
        ADD_TABLE_SET_JCHEM
    }

    /**
     * New for each instance and serialized with it, so references by id still hold after transfer.
     */
    private final String id = UUID.randomUUID().toString();
    private final Kind kind;
    private final Map<String, Object> arguments;

    OperationDefinition(Kind kind, Map<String, Object> arguments) {
        this.kind = kind;
        // Copied into an unmodifiable map, so later changes to the caller's map do not reach the
        // operation; insertion order and null values are kept.
        this.arguments = Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
    }

    public String getID() {
        return id;
    }

    public Kind getKind() {
        return kind;
    }

    /** The arguments by name, in the order the factory method takes them; values may be null. */
    public Map<String, Object> getArguments() {
        return arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T getArgument(String name) {
        // The cast is unchecked: a wrong T fails with ClassCastException where the caller assigns
        // the result, and a missing name gives null.
        return (T) arguments.get(name);
    }

    @Override
    public String toString() {
        return "OperationDefinition{" + kind + ", id=" + id + ", " + arguments + "}";
    }
}
