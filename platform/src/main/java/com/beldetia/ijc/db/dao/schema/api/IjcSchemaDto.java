package com.beldetia.ijc.db.dao.schema.api;

/**
 * A stored schema item: its id, the item holding it, its schema, its kind, its implementation
 * type and its XML data.
 */
public final class IjcSchemaDto {

    private final String id;
    private final String parentId;
    private final String schemaId;
    private final String type;
    private final String implType;
    private final String data;

    /**
     * No checks are made, so fields may be null, although the table requires id, schema id and
     * type.
     */
    public IjcSchemaDto(String id, String parentId, String schemaId, String type, String implType, String data) {
        this.id = id;
        this.parentId = parentId;
        this.schemaId = schemaId;
        this.type = type;
        this.implType = implType;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    /** The id of the item holding this one; null for a schema. */
    public String getParentId() {
        return parentId;
    }

    public String getSchemaId() {
        return schemaId;
    }

    /** The kind of the item, such as SCHEMA or ENTITY. */
    public String getType() {
        return type;
    }

    public String getImplType() {
        return implType;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        // Leaves out implType and data, which may hold long XML.
        return "IjcSchemaDto{" + type + " " + id + ", parent=" + parentId + ", schema=" + schemaId + "}";
    }
}
