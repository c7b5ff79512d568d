package com.im.ijcs.api.ddl.dto;

import java.io.Serializable;

/**
 * An edge of a data tree, as a model change tells of it: the relationship it follows and the
 * entity it starts from; the data tree is the change's parent.
 */
public final class EdgeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityId;
    private final String relationshipId;

    /**
     * Neither id is checked, and both may be null. The data tree itself is not held here; it comes
     * as the change's parent id.
     */
    public EdgeDto(String entityId, String relationshipId) {
        this.entityId = entityId;
        this.relationshipId = relationshipId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getRelationshipId() {
        return relationshipId;
    }

    @Override
    public String toString() {
        return "Edge{entityId=" + entityId + ", relationshipId=" + relationshipId + "}";
    }
}
