package com.im.ijcs.api.ddl.dto;

import java.io.Serializable;

/**
 * Tells, as a model change, that the pick list values of a field have changed.
 */
public final class FieldPickListDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityId;
    private final String fieldId;

    /**
     * Only the ids are carried, not the values themselves. Neither id is checked for null.
     */
    public FieldPickListDto(String entityId, String fieldId) {
        this.entityId = entityId;
        this.fieldId = fieldId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getFieldId() {
        return fieldId;
    }

    @Override
    public String toString() {
        return "FieldPickList{entityId=" + entityId + ", fieldId=" + fieldId + "}";
    }
}
