/*
 * Holds the values every user item shares and moves them between DTO and builder. A subclass
 * builder extends AbstractBuilder with itself as B, so each setter returns the concrete builder
 * for chaining. The DTO constructor copies every value out of a builder, and the builder
 * constructor copies them back in from an existing DTO. Together these let a caller change a
 * stored item by loading it into a builder, setting some values and building a new DTO, while the
 * old one stays as it was.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.Date;

/**
 * The stored form of a user item (list, query, view, script...): identity, owner, sharing, the
 * parent item and the audit data. Instances are made by the builders of the subclasses.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractItemInfo implements OwnablePersistentInfo, ImplTypeInfo, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No field has a setter; the values come from a builder or, through field access, from JAXB.
     */
    protected String schemaId;
    protected String id;
    protected String name;
    protected String implType;
    protected String description;
    protected int sharing;
    protected String owner;
    protected String parentItemId;
    protected Date createdOn;
    protected Date changedOn;
    protected String createdBy;
    protected String changedBy;

    protected AbstractItemInfo() {
    }

    /**
     * Copies references, not contents. The Date objects are shared with the builder, so changing
     * one through either side shows in both.
     */
    protected AbstractItemInfo(AbstractBuilder<?> b) {
        schemaId = b.schemaId;
        id = b.id;
        name = b.name;
        implType = b.implType;
        description = b.description;
        sharing = b.sharing;
        owner = b.owner;
        parentItemId = b.parentItemId;
        createdOn = b.createdOn;
        changedOn = b.changedOn;
        createdBy = b.createdBy;
        changedBy = b.changedBy;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getImplType() {
        return implType;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    /** The simple sharing code of the item. */
    public int getSharing() {
        return sharing;
    }

    /** The id of the item holding this one: an entity's field for a list, a data tree, the schema. */
    public String getParentItemId() {
        return parentItemId;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public Date getChangedOn() {
        return changedOn;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getChangedBy() {
        return changedBy;
    }

    @Override
    public String toString() {
        // schemaId, description and the audit values are left out of the text.
        return getClass().getSimpleName() + "{id=" + id + ", name=" + name + ", type=" + implType
                + ", parent=" + parentItemId + ", owner=" + owner + ", sharing=" + sharing + "}";
    }

    /**
     * Collects the common values of an item DTO.
     *
     * @param <B> the concrete builder
     */
    public abstract static class AbstractBuilder<B extends AbstractBuilder<B>> {

        private String schemaId;
        private String id;
        private String name;
        private String implType;
        private String description;
        /**
         * A builder whose setters were never called passes 0 for sharing and null for every other
         * value.
         */
        private int sharing;
        private String owner;
        private String parentItemId;
        private Date createdOn;
        private Date changedOn;
        private String createdBy;
        private String changedBy;

        protected AbstractBuilder() {
        }

        /** A builder holding the values of info. */
        protected AbstractBuilder(AbstractItemInfo info) {
            // Reads the fields of info directly, which the nesting allows. A subclass builder's
            // constructor reaches this through super before copying its own values.
            schemaId = info.schemaId;
            id = info.id;
            name = info.name;
            implType = info.implType;
            description = info.description;
            sharing = info.sharing;
            owner = info.owner;
            parentItemId = info.parentItemId;
            createdOn = info.createdOn;
            changedOn = info.changedOn;
            createdBy = info.createdBy;
            changedBy = info.changedBy;
        }

        public B setSchemaId(String schemaId) {
            this.schemaId = schemaId;
            return self();
        }

        public B setId(String id) {
            this.id = id;
            return self();
        }

        public B setName(String name) {
            this.name = name;
            return self();
        }

        public B setImplType(String implType) {
            this.implType = implType;
            return self();
        }

        public B setDescription(String description) {
            this.description = description;
            return self();
        }

        public B setSharing(int sharing) {
            this.sharing = sharing;
            return self();
        }

        public B setOwner(String owner) {
            this.owner = owner;
            return self();
        }

        /**
         * Sets parentItemId; the setter's name differs from the field's.
         */
        public B setParentId(String parentItemId) {
            this.parentItemId = parentItemId;
            return self();
        }

        /** The audit data, as the DDL service reads it from the stored item. */
        public B setAudit(Date createdOn, Date changedOn, String createdBy, String changedBy) {
            this.createdOn = createdOn;
            this.changedOn = changedOn;
            this.createdBy = createdBy;
            this.changedBy = changedBy;
            return self();
        }

        /**
         * Valid only while each concrete builder names itself as B. This cast is what lets the
         * base-class setters return the subclass type.
         */
        @SuppressWarnings("unchecked")
        protected final B self() {
            return (B) this;
        }
    }
}
