package com.im.ijcs.api.ddl.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one call of the DDL service did: the model changes of each operation, by operation id in
 * the order the operations ran, and the user who asked for them.
 */
public final class InvocationDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String userName;
    /**
     * A linked map keeps operations in the order of their first addition.
     */
    private final Map<String, List<ModelChangeDescription>> results = new LinkedHashMap<>();

    public InvocationDescription(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    /** Adds the changes of one operation; a second call for the same id adds to its changes. */
    public void addOperationResults(String operationId, List<ModelChangeDescription> changes) {
        // changes must not be null. An empty list still records the operation id.
        results.computeIfAbsent(operationId, k -> new ArrayList<>()).addAll(changes);
    }

    public Map<String, List<ModelChangeDescription>> getResults() {
        // This is a read-only view of the map. The lists inside it are not wrapped.
        return Collections.unmodifiableMap(results);
    }

    @Override
    public String toString() {
        return "InvocationDescription{user=" + userName + ", results=" + results + "}";
    }
}
