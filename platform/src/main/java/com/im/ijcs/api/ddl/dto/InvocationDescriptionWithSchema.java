package com.im.ijcs.api.ddl.dto;

import java.io.Serializable;

/**
 * An {@link InvocationDescription} with the server's id of the schema it changed, as sent to the
 * schema-refresh server.
 */
public final class InvocationDescriptionWithSchema implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Java serialization writes the whole description, so every old and new item in its changes
     * must be serializable too.
     */
    private final InvocationDescription invocationDescription;
    private final String schemaId;

    public InvocationDescriptionWithSchema(InvocationDescription invocationDescription, String schemaId) {
        this.invocationDescription = invocationDescription;
        this.schemaId = schemaId;
    }

    public InvocationDescription getInvocationDescription() {
        return invocationDescription;
    }

    public String getSchemaId() {
        return schemaId;
    }
}
