/*
 * Holds one relationship between two entities as a serializable, XML-bound value. It records the
 * kind of its forward direction, the ids of its source and destination entity and field, and
 * either a foreign key name or, for a many-to-many relationship, a join table with two keys, plus
 * a description and extended attributes. JAXB fills the fields through the private no-argument
 * constructors; code builds instances with the full or the copy constructor. The update methods
 * never change the receiver: they return this when the value is equal, and otherwise a copy with
 * one field replaced, so callers can test identity to learn whether anything changed.
 */
package com.im.ijcs.api.ddl.dto;

import com.google.common.base.MoreObjects;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The stored form of a relationship, described by its forward direction: source and destination
 * entity and field, the foreign key, and for many-to-many the join table. The update methods
 * return a changed copy, or this same instance when unchanged.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "relationship")
public final class RelationshipInfo implements ItemPersistentInfo, XAttributesInfo, ImplTypeInfo, Serializable {

    private static final long serialVersionUID = 1L;

    /** The kind of the forward direction. */
    public enum RelationshipType {
        /**
         * JAXB writes these constants by their names, so renaming one makes stored relationships
         * of that kind unreadable.
         */
        ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY
    }

    /** The join table of a many-to-many relationship, with its columns and its two foreign keys. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class JoinTableDTO implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The join table's columns that reference the source entity; when DDLServiceImpl creates
         * the table it reads only the first entry of this list and of dstColumns.
         */
        @XmlElement(name = "srcColumn")
        private List<String> srcColumns;
        @XmlElement(name = "dstColumn")
        private List<String> dstColumns;
        /**
         * The schema and name of the join table itself, combined into one qualified name when the
         * table is created and read back.
         */
        private String schema;
        private String table;
        /**
         * This key goes from the join table to the source table, and the reverse key pair below
         * goes to the destination table; only the name part reaches the CONSTRAINT clause that
         * DDLServiceImpl writes.
         */
        private String fkSchema;
        private String fkName;
        private String reverseFkSchema;
        private String reverseFkName;

        /**
         * Needed by JAXB, which sets the fields directly because of the FIELD access type.
         */
        private JoinTableDTO() {
        }

        /**
         * Keeps the given lists themselves rather than copies, so later changes to them show
         * through the getters.
         */
        public JoinTableDTO(List<String> srcColumns, List<String> dstColumns, String schema, String table,
                String fkSchema, String fkName, String reverseFkSchema, String reverseFkName) {
            this.srcColumns = srcColumns;
            this.dstColumns = dstColumns;
            this.schema = schema;
            this.table = table;
            this.fkSchema = fkSchema;
            this.fkName = fkName;
            this.reverseFkSchema = reverseFkSchema;
            this.reverseFkName = reverseFkName;
        }

        public List<String> getSrcColumns() {
            return srcColumns;
        }

        public List<String> getDstColumns() {
            return dstColumns;
        }

        public String getSchema() {
            return schema;
        }

        public String getTable() {
            return table;
        }

        public String getFkSchema() {
            return fkSchema;
        }

        public String getFkName() {
            return fkName;
        }

        public String getReverseFkSchema() {
            return reverseFkSchema;
        }

        public String getReverseFkName() {
            return reverseFkName;
        }

        @Override
        public String toString() {
            // Prints only the table and the column lists; the key names are left out.
            return "JoinTable{" + schema + "." + table + ", src=" + srcColumns + ", dst=" + dstColumns + "}";
        }
    }

    /**
     * The implementation type, returned by getImplType; DDLServiceImpl stores it beside the XML
     * and later uses it to pick the DTO class when reading.
     */
    private String type;
    private String name;
    private String id;
    private RelationshipType relationshipType;
    private String srcEntityId;
    private String srcFieldId;
    private String dstEntityId;
    private String dstFieldId;
    private String fkSchema;
    private String fkName;
    private JoinTableDTO joinTable;
    private String description;
    @XmlElement(name = "prop")
    private List<PropInfo> xAttributes;

    private RelationshipInfo() {
    }

    public RelationshipInfo(String type, String name, String id, RelationshipType relationshipType,
            String srcEntityId, String srcFieldId, String dstEntityId, String dstFieldId, String fkSchema,
            String fkName, JoinTableDTO joinTable, String description, List<PropInfo> xAttributes) {
        this.type = type;
        this.name = name;
        this.id = id;
        this.relationshipType = relationshipType;
        this.srcEntityId = srcEntityId;
        this.srcFieldId = srcFieldId;
        this.dstEntityId = dstEntityId;
        this.dstFieldId = dstFieldId;
        this.fkSchema = fkSchema;
        this.fkName = fkName;
        this.joinTable = joinTable;
        this.description = description;
        this.xAttributes = xAttributes;
    }

    /**
     * The copy that the update methods start from; it shares the join table object and the
     * xAttributes list with o instead of copying them.
     */
    public RelationshipInfo(RelationshipInfo o) {
        this(o.type, o.name, o.id, o.relationshipType, o.srcEntityId, o.srcFieldId, o.dstEntityId, o.dstFieldId,
                o.fkSchema, o.fkName, o.joinTable, o.description, o.xAttributes);
    }

    @Override
    public String getImplType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public RelationshipType getRelationshipType() {
        return relationshipType;
    }

    public String getSrcEntityId() {
        return srcEntityId;
    }

    public String getSrcFieldId() {
        return srcFieldId;
    }

    public String getDstEntityId() {
        return dstEntityId;
    }

    /** The foreign key of a relationship on one; for many-to-many the join table holds the keys. */
    public String getFkSchema() {
        return fkSchema;
    }

    public String getFkName() {
        return fkName;
    }

    public JoinTableDTO getJoinTable() {
        return joinTable;
    }

    public String getDstFieldId() {
        return dstFieldId;
    }

    @Override
    public List<PropInfo> getXAttributes() {
        // A relationship read without prop elements has a null field, so callers get an empty list
        // instead, and updateXAttributes treats null and empty as equal.
        return xAttributes == null ? Collections.<PropInfo>emptyList() : xAttributes;
    }

    /**
     * Example: a relationship named orders given orders again returns this; given items, it
     * returns a copy named items that shares every other field.
     */
    public RelationshipInfo updateName(String newName) {
        if (Objects.equals(name, newName)) {
            return this;
        }
        RelationshipInfo copy = new RelationshipInfo(this);
        copy.name = newName;
        return copy;
    }

    public RelationshipInfo updateDescription(String newDescription) {
        if (Objects.equals(description, newDescription)) {
            return this;
        }
        RelationshipInfo copy = new RelationshipInfo(this);
        copy.description = newDescription;
        return copy;
    }

    public RelationshipInfo updateXAttributes(List<PropInfo> newXAttributes) {
        // Null and an empty list count as equal, so passing null to a relationship with no
        // attributes returns this; on a real change the copy keeps newXAttributes exactly as
        // given, null included.
        if (getXAttributes().equals(newXAttributes == null ? Collections.emptyList() : newXAttributes)) {
            return this;
        }
        RelationshipInfo copy = new RelationshipInfo(this);
        copy.xAttributes = newXAttributes;
        return copy;
    }

    @Override
    public String toString() {
        // Joins the ids with a slash and the key with a dot, so a relationship with no foreign key
        // prints fk=null.null.
        return MoreObjects.toStringHelper(this).add("id", id).add("name", name).add("type", type)
                .add("relationshipType", relationshipType).add("src", srcEntityId + "/" + srcFieldId)
                .add("dst", dstEntityId + "/" + dstFieldId).add("fk", fkSchema + "." + fkName)
                .add("joinTable", joinTable).add("xAttributes", PropInfo.toStringHelper(xAttributes)).toString();
    }
}
