package com.im.ijcs.api.ddl.dto;

import java.io.Serializable;

/**
 * One change that an operation made: created, updated or deleted item, with the id of its parent
 * and its old and new DTO (null where there is none). The item is a schema item DTO, or a
 * database catalogue info ({@link com.im.commons.db.ddl.AbstractInfo}).
 */
public final class ModelChangeDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * For the enums here: Java serialization stores constants by name, so renaming or removing one
     * breaks reading changes already serialized, while reordering does not.
     */
    public enum ChangeType {
        CREATE, UPDATE, DELETE
    }

    /** Whether the item belongs to the schema's metadata or to the database catalogue. */
    public enum MetaDataType {
        SCHEMA_ITEM, DATABASE_ITEM
    }

    /** The kind of the changed item. */
    public enum PhysicalType {
        SCHEMA, ENTITY, FIELD, RELATIONSHIP, DATA_TREE, EDGE, VIEW, QUERY, LIST, SCRIPT, PYTHON_SCRIPT,
        EXPORT_TEMPLATE, SHARING, TABLE, COLUMN, INDEX, FOREIGN_KEY, SEQUENCE
    }

    private final String operationId;
    private final ChangeType changeType;
    private final MetaDataType metaDataType;
    private final PhysicalType physicalType;
    private final String parentID;
    /**
     * Declared as Object, so serializing the change fails at run time unless both items are
     * serializable.
     */
    private final Object oldItem;
    private final Object newItem;

    /**
     * Nothing is checked, and the DTOs are kept as given.
     */
    public ModelChangeDescription(String operationId, ChangeType changeType, MetaDataType metaDataType,
            PhysicalType physicalType, String parentID, Object oldItem, Object newItem) {
        this.operationId = operationId;
        this.changeType = changeType;
        this.metaDataType = metaDataType;
        this.physicalType = physicalType;
        this.parentID = parentID;
        this.oldItem = oldItem;
        this.newItem = newItem;
    }

    public String getOperationId() {
        return operationId;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public MetaDataType getMetaDataType() {
        return metaDataType;
    }

    public PhysicalType getPhysicalType() {
        return physicalType;
    }

    public String getParentID() {
        return parentID;
    }

    public Object getOldItem() {
        return oldItem;
    }

    public Object getNewItem() {
        return newItem;
    }

    @Override
    public String toString() {
        return "ModelChange{" + changeType + " " + metaDataType + "/" + physicalType + ", parent=" + parentID
                + ", old=" + oldItem + ", new=" + newItem + "}";
    }
}
