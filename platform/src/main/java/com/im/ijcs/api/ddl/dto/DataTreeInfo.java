/*
 * Holds a data tree as written to and read from XML through JAXB field access: the tree's ids,
 * name, type and description, its extended attributes, and nested ChildVertexDTO records that each
 * name a relationship and hold their own children. Getters turn absent lists into empty ones, so
 * an instance read from XML without child or prop elements behaves like one with empty lists. The
 * update methods never change this instance; they copy it through the copy constructor, which
 * shares the list references, and replace one field.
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
 * The stored form of a data tree: its root entity and, below it, the child vertices reached
 * through relationships. The update methods return a changed copy, or this same instance when
 * unchanged.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "dataTree")
public final class DataTreeInfo implements ItemPersistentInfo, XAttributesInfo, ImplTypeInfo, Serializable {

    private static final long serialVersionUID = 1L;

    /** A vertex below the root: the relationship leading to it and its own children. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class ChildVertexDTO implements Serializable {

        private static final long serialVersionUID = 1L;

        private String relationshipId;
        @XmlElement(name = "child")
        private List<ChildVertexDTO> children;

        /**
         * Needed by JAXB, which builds the vertex with this constructor and then sets its fields.
         */
        private ChildVertexDTO() {
        }

        public ChildVertexDTO(String relationshipId, List<ChildVertexDTO> children) {
            this.relationshipId = relationshipId;
            this.children = children;
        }

        public String getRelationshipId() {
            return relationshipId;
        }

        public List<ChildVertexDTO> getChildren() {
            return children == null ? Collections.<ChildVertexDTO>emptyList() : children;
        }

        @Override
        public String toString() {
            // Prints the relationship id followed by the children only when there are some, e.g. a
            // vertex r1 with leaf children r2 and r3 gives r1[r2, r3].
            return relationshipId + (children == null || children.isEmpty() ? "" : children.toString());
        }
    }

    private String id;
    private String name;
    private String type;
    private String rootEntityId;
    @XmlElement(name = "child")
    private List<ChildVertexDTO> children;
    private String description;
    @XmlElement(name = "prop")
    private List<PropInfo> xAttributes;

    private DataTreeInfo() {
    }

    public DataTreeInfo(String id, String name, String type, String rootEntityId, List<ChildVertexDTO> children,
            String description, List<PropInfo> xAttributes) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.rootEntityId = rootEntityId;
        this.children = children;
        this.description = description;
        this.xAttributes = xAttributes;
    }

    public DataTreeInfo(DataTreeInfo o) {
        // Only references are copied, so the copy and o share the children and attribute lists.
        this(o.id, o.name, o.type, o.rootEntityId, o.children, o.description, o.xAttributes);
    }

    @Override
    public String getId() {
        return id;
    }

    public String getRootEntityId() {
        return rootEntityId;
    }

    /** The vertices under the root. */
    public List<ChildVertexDTO> getChildren() {
        return children == null ? Collections.<ChildVertexDTO>emptyList() : children;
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

    @Override
    public List<PropInfo> getXAttributes() {
        return xAttributes == null ? Collections.<PropInfo>emptyList() : xAttributes;
    }

    public DataTreeInfo updateName(String newName) {
        // An unchanged name, null included, returns this, so comparing the result with the
        // original by identity tells whether anything changed.
        if (Objects.equals(name, newName)) {
            return this;
        }
        DataTreeInfo copy = new DataTreeInfo(this);
        copy.name = newName;
        return copy;
    }

    public DataTreeInfo updateDescription(String newDescription) {
        if (Objects.equals(description, newDescription)) {
            return this;
        }
        DataTreeInfo copy = new DataTreeInfo(this);
        copy.description = newDescription;
        return copy;
    }

    public DataTreeInfo updateXAttributes(List<PropInfo> newXAttributes) {
        // Null and an empty list count as equal here; otherwise the new list is stored as given,
        // so with stored [a=1] and null the copy holds null, which getXAttributes reports as
        // empty.
        if (getXAttributes().equals(newXAttributes == null ? Collections.emptyList() : newXAttributes)) {
            return this;
        }
        DataTreeInfo copy = new DataTreeInfo(this);
        copy.xAttributes = newXAttributes;
        return copy;
    }

    @Override
    public String toString() {
        // Attributes print as a map, so of two props with the same name only the later value
        // shows.
        return MoreObjects.toStringHelper(this).add("id", id).add("name", name).add("type", type)
                .add("rootEntityId", rootEntityId).add("children", children)
                .add("xAttributes", PropInfo.toStringHelper(xAttributes)).toString();
    }
}
