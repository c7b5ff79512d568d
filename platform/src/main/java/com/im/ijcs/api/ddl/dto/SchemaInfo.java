/*
 * Holds a schema's id, name, implementation type, description, the extra database schemas it uses
 * and its extended attributes as a serializable, JAXB-bound value; getAsXml gives the stored XML
 * form. The update methods return this when the new value equals the current one, and otherwise a
 * copy made by the copy constructor with that single field replaced. Identity therefore tells
 * callers whether anything changed, and DDLServiceImpl.updateSchema chains these methods to apply
 * the edits of one operation before storing the result.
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
 * The stored form of a schema: its name, the extra database schemas it uses and its extended
 * attributes. The update methods return a changed copy, or this same instance when unchanged.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "schema")
public final class SchemaInfo implements ItemPersistentInfo, XAttributesInfo, ImplTypeInfo, Serializable {

    private static final long serialVersionUID = 1L;

    /** How much of the schema is loaded on opening, and whether entity rows are cached. */
    public enum PerformanceMode {
        LAZY, EAGER, CACHING
    }

    private String id;
    private String name;
    private String type;
    private String description;
    /**
     * Written as one dbSchema element per entry; when there are no such elements the field stays
     * null, which the getter and updateDbSchemas read as an empty list.
     */
    @XmlElement(name = "dbSchema")
    private List<String> dbSchemas;
    @XmlElement(name = "prop")
    private List<PropInfo> xAttributes;

    private SchemaInfo() {
    }

    /**
     * Leaves dbSchemas and xAttributes null, so a schema built here reads as having neither.
     */
    public SchemaInfo(String id, String name, String type, String description) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.description = description;
    }

    /**
     * Shares orig's dbSchemas and xAttributes lists rather than copying them, so a copy made by an
     * update method differs from the original only in the field it then sets.
     */
    public SchemaInfo(SchemaInfo orig) {
        this(orig.id, orig.name, orig.type, orig.description);
        this.dbSchemas = orig.dbSchemas;
        this.xAttributes = orig.xAttributes;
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
        return type;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /** The extra database schemas (those other than the default one). */
    public List<String> getDbSchemas() {
        return dbSchemas == null ? Collections.<String>emptyList() : dbSchemas;
    }

    @Override
    public List<PropInfo> getXAttributes() {
        return xAttributes == null ? Collections.<PropInfo>emptyList() : xAttributes;
    }

    /**
     * Marshals this instance through InfoUtils, the same form that DDLServiceImpl writes to the
     * metadata tables.
     */
    public String getAsXml() {
        return InfoUtils.marshall(this);
    }

    public SchemaInfo updateName(String newName) {
        if (Objects.equals(name, newName)) {
            return this;
        }
        SchemaInfo copy = new SchemaInfo(this);
        copy.name = newName;
        return copy;
    }

    public SchemaInfo updateDescription(String newDescription) {
        if (Objects.equals(description, newDescription)) {
            return this;
        }
        SchemaInfo copy = new SchemaInfo(this);
        copy.description = newDescription;
        return copy;
    }

    /** Replaces the extra database schemas (those other than the default one). */
    public SchemaInfo updateDbSchemas(List<String> newDbSchemas) {
        // Null and empty compare equal, so a schema with no stored dbSchema elements that is given
        // an empty list returns this; a real change stores newDbSchemas exactly as given.
        List<String> current = dbSchemas == null ? Collections.<String>emptyList() : dbSchemas;
        if (current.equals(newDbSchemas == null ? Collections.emptyList() : newDbSchemas)) {
            return this;
        }
        SchemaInfo copy = new SchemaInfo(this);
        copy.dbSchemas = newDbSchemas;
        return copy;
    }

    public SchemaInfo updateXAttributes(List<PropInfo> newXAttributes) {
        // Uses the same rule that null equals empty; a copy keeps newXAttributes exactly as given,
        // null included.
        if (getXAttributes().equals(newXAttributes == null ? Collections.emptyList() : newXAttributes)) {
            return this;
        }
        SchemaInfo copy = new SchemaInfo(this);
        copy.xAttributes = newXAttributes;
        return copy;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("name", name).add("type", type)
                .add("description", description).add("dbSchemas", dbSchemas)
                .add("xAttributes", PropInfo.toStringHelper(xAttributes)).toString();
    }
}
