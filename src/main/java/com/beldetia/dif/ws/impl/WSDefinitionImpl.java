/*
 * Holds one web service's metadata and its operations, keyed by operation id. addOperation
 * registers each operation once, and getOperation looks one up, failing instead of returning null.
 */
package com.beldetia.dif.ws.impl;

import com.beldetia.dif.ws.api.WSDefinition;
import com.beldetia.dif.ws.api.WSOperation;
import com.beldetia.dif.ws.api.dto.WSDefinitionInfo;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of {@link WSDefinition}. Provides basic access to
 * metadata.
 */
public final class WSDefinitionImpl implements WSDefinition {

    private final WSDefinitionInfo wsInfo;
    /**
     * Keyed by the id taken from each operation's own info, and filled only through addOperation.
     */
    private final Map<String, WSOperation> operations = new HashMap<>();
    
    public WSDefinitionImpl(WSDefinitionInfo wsInfo) {
        this.wsInfo = wsInfo;
    }

    @Override
    public WSDefinitionInfo getInfo() {
        return wsInfo;
    }

    public void addOperation(WSOperation operation) {
        String operId = operation.getInfo().getId();
        boolean operExists = operations.keySet().contains(operId);
        // A second operation with the same id throws IllegalArgumentException, and the first one
        // stays registered.
        Preconditions.checkArgument(!operExists, "Operation already exists");
        operations.put(operId, operation);
    }

    @Override
    public WSOperation getOperation(String operationId) {
        WSOperation oper = operations.get(operationId);
        // An unknown id throws IllegalStateException naming the service description and the id, so
        // callers never receive null.
        Preconditions.checkState(oper != null,
                "Web service " + wsInfo.getDescription() + " has no " + operationId + " operation");
        return oper;
    }

}
